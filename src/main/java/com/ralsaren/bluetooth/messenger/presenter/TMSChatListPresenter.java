/*
 * Connects a chat list view to the TMSManager's message streams. attach() subscribes to added and
 * deleted message events and forwards each one to the view on the Android main thread, and
 * loadTextMessageHeaders fetches the header list for a search query. Subscriptions are held in
 * fields, so attach() can be called repeatedly without subscribing twice. detach() cancels all of
 * them, after which attach() subscribes afresh. Stream errors are logged at debug level and shown
 * through the view's showThrowable. The view type is TMSChatPresenter.View, shared with the
 * single-chat presenter.
 */
package com.ralsaren.bluetooth.messenger.presenter;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.model.TMSManager;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;

import java.util.List;

import org.slf4j.LoggerFactory;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TMSChatListPresenter {

    @NonNull
    private final TMSChatPresenter.View mView;

    @NonNull
    private final TMSManager mTMSManager;

    private Subscription mTextMessageAddedSubscription;

    private Subscription mTextMessageDeletedSubscription;

    private Subscription mTextMessageHeadersSubscription;

    /**
     * The activity's Application must be the app's own Application class, or the cast throws
     * ClassCastException. The manager is fetched once and reused for the presenter's lifetime.
     */
    public TMSChatListPresenter(@NonNull Activity activity, @NonNull TMSChatPresenter.View view) {
        mTMSManager = ((Application) activity.getApplication()).getTMSManager();
        mView = view;
    }

    public void attach() {

        // The null checks make attach() idempotent: a second call while attached keeps the
        // existing subscriptions.
        if (mTextMessageAddedSubscription == null) {
            mTextMessageAddedSubscription = mTMSManager.getTextMessageAddedObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<TextMessage>() {
                                   @Override
                                   public void call(TextMessage textMessage) {
                                       // Logs every field of the added message at debug level
                                       // before the view is updated.
                                       LoggerFactory.getLogger(TMSChatListPresenter.class).debug("message = " + readMessage(textMessage));
                                       mView.onTextMessageAdded(textMessage);
                                   }
                               }, new Action1<Throwable>() {
                                   @Override
                                   public void call(Throwable throwable) {
                                       // In RxJava an error ends this subscription, but the field
                                       // stays non-null, so attach() will not resubscribe until
                                       // detach() clears it.
                                       LoggerFactory.getLogger(TMSChatListPresenter.class).debug("", throwable);
                                       throwable.printStackTrace();
                                       mView.showThrowable(throwable);
                                   }
                               }
                    );
        }
        // Unlike the single-chat presenter, neither stream here is filtered by dialog, so the list
        // sees messages from every dialog.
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
                               }
                    );
        }

    }

    public void detach() {

        // Each subscription is cancelled and nulled, which stops view callbacks after detach and
        // lets the next attach() subscribe again.
        if (mTextMessageAddedSubscription != null) {
            mTextMessageAddedSubscription.unsubscribe();
            mTextMessageAddedSubscription = null;
        }
        if (mTextMessageDeletedSubscription != null) {
            mTextMessageDeletedSubscription.unsubscribe();
            mTextMessageDeletedSubscription = null;
        }
        if (mTextMessageHeadersSubscription != null) {
            mTextMessageHeadersSubscription.unsubscribe();
            mTextMessageHeadersSubscription = null;
        }

    }

    public void loadTextMessageHeaders(String searchQuery) {

        // An error from this load is shown; the latest load is kept, so detach() cancels it.
        mTextMessageHeadersSubscription = mTMSManager.loadTextMessageHeaders(searchQuery)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<TextMessage>>() {
                    @Override
                    public void call(List<TextMessage> textMessages) {
                        // Runs on the main thread because of observeOn above, so the view can
                        // update its widgets here.
                        mView.showTextMessageList(textMessages);
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LoggerFactory.getLogger(TMSChatListPresenter.class).debug("", throwable);
                        mView.showThrowable(throwable);
                    }
                });
    }

    private String readMessage(TextMessage message){
        // Builds a one-line description of the message for debug logging only; it is not shown to
        // the user.
        return "[id=" + message.getId() + " senderName=" + message.getSenderName() + " senderId= " +
                message.getSenderId() + " radioId=" + message.getDialogName() + " dialogId=" +
                message.getDialogId() + " msg=" + message.getText() +
                " requestId=" + message.getRequestId() + " dialogSystemId=" + message.getDialogSystemId()
                + "dialogSystemName=" + message.getDialogSystemName() +
                "]";
    }

}
