/*
 * Connects a radio-list screen to the application's TMSManager. attach() subscribes to the
 * manager's text-message-added, text-message-deleted and radio-deleted streams, moves each event
 * onto the Android main thread and hands it to the View, and detach() unsubscribes them along with
 * any pending radio-list load. Loading, inserting, updating and deleting radios go straight to the
 * manager, and asynchronous results and errors come back through the View. attach() and detach()
 * are meant to be paired. attach() can run again after detach() because each subscription handle
 * is reset to null.
 */
package com.ralsaren.bluetooth.messenger.presenter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.model.TMSManager;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;

import java.util.List;

import org.slf4j.LoggerFactory;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TMSRadioListPresenter {

    private final TMSManager mTMSManager;

    /**
     * Every callback below reads this field only when an event arrives, so the field initializer
     * mShowThrowable can refer to it even though the constructor assigns it afterwards.
     */
    @NonNull
    private final View mView;

    /**
     * Each handle is non-null only while its stream is subscribed: attach() checks for null to
     * avoid subscribing twice, and detach() unsubscribes and clears it.
     */
    private Subscription mTextMessageAddedSubscription;
    private Subscription mTextMessageDeletedSubscription;
    private Subscription mRadioDeletedSubscription;
    private Subscription mRadioListSubscription;

    public TMSRadioListPresenter(@NonNull Activity activity, @NonNull View view) {

        // The Activity's Application must be this app's Application class, or the cast throws
        // ClassCastException; the manager is fetched once and kept for the presenter's lifetime.
        mTMSManager = ((Application) activity.getApplication()).getTMSManager();
        mView = view;
    }

    public void attach() {

        // Calling attach() twice without detach() does nothing the second time for each stream,
        // since every branch runs only while its handle is null.
        if (mTextMessageAddedSubscription == null && mTMSManager != null) {
            // observeOn delivers every event on the main thread, so View methods may touch the UI;
            // without it they would run on whatever thread the manager emits on.
            mTextMessageAddedSubscription = mTMSManager.getTextMessageAddedObservable()
                                                       .observeOn(AndroidSchedulers.mainThread())
                                                       .subscribe(new Action1<TextMessage>() {
                                                           @Override
                                                           public void call(TextMessage textMessage) {
                                                               mView.onTextMessageAdded(textMessage);
                                                           }
                                                       }, new Action1<Throwable>() {
                                                           // The throwable is logged at debug level, printed to
                                                           // stderr and shown by the View; an RxJava error ends
                                                           // the subscription, yet the handle stays non-null
                                                           // until detach(), so calling attach() again will not
                                                           // resubscribe this stream.
                                                           @Override
                                                           public void call(Throwable throwable) {
                                                               LoggerFactory.getLogger(TMSRadioListPresenter.class).debug("", throwable);
                                                               throwable.printStackTrace();
                                                               mView.showThrowable(throwable);
                                                           }
                                                       });
        }

        if (mTextMessageDeletedSubscription == null) {
            mTextMessageDeletedSubscription = mTMSManager.getTextMessageDeletedObservable()
                                                         .observeOn(AndroidSchedulers.mainThread())
                                                         .subscribe(new Action1<TextMessage>() {
                                                             @Override
                                                             public void call(TextMessage textMessage) {
                                                                 mView.onTextMessageDeleted(textMessage);
                                                             }
                                                         }, new Action1<Throwable>() {
                                                             @Override
                                                             public void call(Throwable throwable) {
                                                                 LoggerFactory.getLogger(TMSChatListPresenter.class).debug("", throwable);
                                                                 throwable.printStackTrace();
                                                                 mView.showThrowable(throwable);
                                                             }
                                                         });
        }

        if (mRadioDeletedSubscription == null) {
            // onRadioDeleted is also called from deleteRadio() below, so the View can receive it
            // through either path.
            mRadioDeletedSubscription = mTMSManager.getRadioDeletedObservable()
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Action1<Radio>() {
                                                    @Override
                                                    public void call(Radio radio) {
                                                        mView.onRadioDeleted(radio);
                                                    }
                                                }, new Action1<Throwable>() {
                                                    @Override
                                                    public void call(Throwable throwable) {
                                                        LoggerFactory.getLogger(TMSChatListPresenter.class).debug("", throwable);
                                                        throwable.printStackTrace();
                                                        mView.showThrowable(throwable);
                                                    }
                                                });
        }
    }

    public void detach() {

        if (mTextMessageAddedSubscription != null) {
            mTextMessageAddedSubscription.unsubscribe();
            mTextMessageAddedSubscription = null;
        }

        if (mTextMessageDeletedSubscription != null) {
            mTextMessageDeletedSubscription.unsubscribe();
            mTextMessageDeletedSubscription = null;
        }

        if (mRadioDeletedSubscription != null) {
            mRadioDeletedSubscription.unsubscribe();
            mRadioDeletedSubscription = null;
        }

        if (mRadioListSubscription != null) {
            mRadioListSubscription.unsubscribe();
            mRadioListSubscription = null;
        }
    }

    /**
     * Joins the message's ids, sender fields, dialog fields and text into one bracketed string;
     * the value labelled "radioId=" comes from getDialogName().
     */
    private String readMessage(TextMessage msg) {
        return "[id=" + msg.getId() + " senderName=" + msg.getSenderName() + " senderId= " + msg.getSenderId() + " radioId=" + msg.getDialogName() + " dialogId=" + msg.getDialogId() + " msg=" + msg.getText() + " requestId=" + msg.getRequestId() + " dialogSystemId=" + msg.getDialogSystemId() + "dialogSystemName=" + msg.getDialogSystemName() + "]";
    }

    /**
     * The latest load is stored, so detach() cancels it; an error reaches showThrowable.
     */
    public void loadRadiosList() {

        // The list reaches showRadioList() on the main thread; errors go to the shared
        // mShowThrowable handler.
        mRadioListSubscription = mTMSManager.loadRadioList().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<Radio>>() {
            @Override
            public void call(List<Radio> data) {
                mView.showRadioList(data);
            }
        }, mShowThrowable);
    }

    public void insertRadio(Radio radio) {

        // Delegates directly; this method reports nothing back to the View.
        mTMSManager.insertRadio(radio);
    }

    public void updateRadio(Radio radio) {

        mTMSManager.updateRadio(radio);
    }

    public void deleteRadio(Radio radio) {

        // The subscription is not stored, so detach() does not cancel an in-flight delete; when
        // the manager emits the deleted radio, the View gets onRadioDeleted on the main thread.
        mTMSManager.deleteAllByRadio(radio).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Radio>() {
            @Override
            public void call(Radio deletedRadio) {
                mView.onRadioDeleted(deletedRadio);
            }
        }, mShowThrowable);
    }

    /**
     * Shared error handler for one-off calls: it logs at debug level and shows the error, but
     * unlike the attach() handlers it does not print the stack trace.
     */
    private final Action1<Throwable> mShowThrowable = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            LoggerFactory.getLogger(TMSRadioListPresenter.class).debug("", throwable);
            mView.showThrowable(throwable);
        }
    };

    @Nullable
    public Radio getRadioById(int id) {

        // Runs synchronously on the caller's thread and may return null.
        return mTMSManager.getRadioById(id);
    }

    public void detachRadio() {

        mTMSManager.detachRadio();
    }

    /**
     * Adds the radio-list callbacks to the chat View; attach() relies on the inherited
     * onTextMessageAdded, onTextMessageDeleted and showThrowable.
     */
    public interface View extends TMSChatPresenter.View {
        void showRadioList(List<Radio> radios);
        void onRadioDeleted(Radio radio);
    }
}
