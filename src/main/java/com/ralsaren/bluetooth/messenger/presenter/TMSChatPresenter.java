/*
 * Drives a single conversation view identified by mRadioId. attach() subscribes to the
 * TMSManager's added, deleted and delivered message streams, keeps only messages whose dialog id
 * equals mRadioId, and passes them to the View on the Android main thread. Delivered messages are
 * also pushed to the manager's delivered-sound observable before the view updates their status.
 * Sending and deleting start manager operations whose subscriptions are not kept and report errors
 * through mShowThrowable. loadTextMessageList tells the view that loading began, then shows the
 * list. detach() cancels the three stream subscriptions and lets attach() subscribe again.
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

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;

public class TMSChatPresenter {

    private final TMSManager mTMSManager;

    /**
     * Dialog id used by the three attach() filters; it is fixed for the presenter's lifetime.
     */
    private final int mRadioId;

    @NonNull
    private final View mView;

    @Nullable
    private Subscription mTextMessageAddedSubscription;

    @Nullable
    private Subscription mTextMessageDeletedSubscription;

    @Nullable
    private Subscription mTextMessageStatusSubscription;

    /**
     * As in the list presenter, the Application cast must succeed; radioId selects which dialog's
     * events reach this view.
     */
    public TMSChatPresenter(@NonNull Activity activity, @NonNull View view, int radioId) {
        mTMSManager = ((Application) activity.getApplication()).getTMSManager();
        mView = view;
        mRadioId = radioId;
    }

    public void attach() {

        // A non-null field means the stream is already subscribed, so repeated attach() calls add
        // no second subscription.
        if (mTextMessageAddedSubscription == null && mTMSManager != null) {
            mTextMessageAddedSubscription = mTMSManager.getTextMessageAddedObservable()
                    .filter(new Func1<TextMessage, Boolean>() {
                        @Override
                        public Boolean call(TextMessage textMessage) {
                            // Only messages for this dialog pass. With mRadioId 7, a message with
                            // dialog id 7 reaches onTextMessageAdded, while one with id 3, or a
                            // null message, is dropped.
                            return textMessage == null ? false :
                                     textMessage.getDialogId() == mRadioId;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<TextMessage>() {
                                   @Override
                                   public void call(TextMessage textMessage) {
                                       mView.onTextMessageAdded(textMessage);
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
        if (mTextMessageDeletedSubscription == null) {
            mTextMessageDeletedSubscription = mTMSManager.getTextMessageDeletedObservable()
                    .filter(new Func1<TextMessage, Boolean>() {
                        @Override
                        public Boolean call(TextMessage textMessage) {
                            // Deleted events are matched by dialog id the same way, so another
                            // conversation's deletions never reach this view.
                            return textMessage.getDialogId() == mRadioId;
                        }
                    })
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

        // Delivery updates go through the same dialog filter as added messages, including the null
        // check.
        if (mTextMessageStatusSubscription == null) {
            mTextMessageStatusSubscription = mTMSManager.getTextMessageDeliveredObservable()
                    .filter(new Func1<TextMessage, Boolean>() {
                        @Override
                        public Boolean call(@Nullable TextMessage textMessage) {
                            return textMessage == null ? false :
                                     textMessage.getDialogId() == mRadioId;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<TextMessage>() {
                                   @Override
                                   public void call(TextMessage textMessage) {
                                       // For each delivered message in this dialog, forwarding to
                                       // getDeliveredSoundObservable() happens on the main thread,
                                       // before the view's status update.
                                       LoggerFactory.getLogger(TMSChatPresenter.class).debug("mTextMessageStatusSubscription");
                                       mTMSManager.getDeliveredSoundObservable().onNext(textMessage);
                                       mView.onTextStatusUpdate(textMessage);
                                   }
                               }, new Action1<Throwable>() {
                                   @Override
                                   public void call(Throwable throwable) {
                                       // Unlike the other two error handlers, this one does not
                                       // log before showing the error.
                                       mView.showThrowable(throwable);
                                   }
                               }
                    );
        }

    }

    /**
     * Cancels and clears all three stream subscriptions; send, delete and list loads started
     * earlier are not cancelled, because their subscriptions are not stored.
     */
    public void detach() {

        if (mTextMessageAddedSubscription != null) {
            mTextMessageAddedSubscription.unsubscribe();
            mTextMessageAddedSubscription = null;
        }
        if (mTextMessageDeletedSubscription != null) {
            mTextMessageDeletedSubscription.unsubscribe();
            mTextMessageDeletedSubscription = null;
        }
        if (mTextMessageStatusSubscription != null) {
            mTextMessageStatusSubscription.unsubscribe();
            mTextMessageStatusSubscription = null;
        }

    }

    public void sendTextMessage(Radio radio, String title, String message) {

        // Fire-and-forget: the subscription is not kept, so detach() does not cancel it; an error
        // is shown on the main thread.
        mTMSManager.sendTextMessage(radio, title, message)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Actions.empty(), mShowThrowable);
    }

    public void deleteTextMessage(TextMessage textMessage) {

        // Uses the same fire-and-forget pattern as sendTextMessage: detach() does not stop it, and
        // failures reach the view through mShowThrowable.
        mTMSManager.deleteTextMessage(textMessage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Actions.empty(), mShowThrowable);
    }

    /**
     * One handler instance shared by sendTextMessage and deleteTextMessage; it is created with the
     * presenter and reads mView only when an error arrives.
     */
    private final Action1<Throwable> mShowThrowable = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            LoggerFactory.getLogger(TMSChatPresenter.class).debug("", throwable);
            mView.showThrowable(throwable);
        }
    };

    public void updateMessage(TextMessage msg){

        // Calls the manager directly on the caller's thread; no scheduler or error handler is
        // added here.
        mTMSManager.updateTextMessage(msg);
    }

    public void loadTextMessageList(int radioId) {

        // Takes its own radioId argument rather than using mRadioId, so the caller chooses which
        // dialog to load.
        mTMSManager.loadTextMessageListAsync(radioId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<TextMessage>>() {
                    @Override
                    public void onStart() {
                        // In RxJava 1, onStart runs during subscribe() on the calling thread,
                        // before observeOn takes effect, so onTextMesagesLoading is called on the
                        // thread that called loadTextMessageList.
                        super.onStart();
                        mView.onTextMesagesLoading();
                    }
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mView.showThrowable(e);

                    }

                    @Override
                    public void onNext(List<TextMessage> textMessages) {
                        mView.showTextMessageList(textMessages);
                    }
                });
    }

    private String readMessage(TextMessage message){
        // Builds a one-line debug description of a message, like the method of the same name in
        // TMSChatListPresenter.
        return "[id=" + message.getId() + " senderName=" + message.getSenderName() + " senderId= " +
                message.getSenderId() + " radioId=" + message.getDialogName() + " dialogId=" +
                message.getDialogId() + " msg=" + message.getText() +
                " requestId=" + message.getRequestId() + " dialogSystemId="
                + message.getDialogSystemId() + "dialogSystemName=" + message.getDialogSystemName() +
                "]";
    }
    /**
     * Callbacks the presenters use to update the UI. Stream results arrive on the main thread,
     * while onTextMesagesLoading comes on the thread that called loadTextMessageList.
     */
    public interface View {



        void showThrowable(Throwable throwable);

        void showTextMessageList(List<TextMessage> textMessageList);

        void onTextMessageAdded(TextMessage textMessage);

        void onTextMessageDeleted(TextMessage textMessage);

        /**
         * Called when a delivery update arrives for a message in this dialog, after the message
         * has been pushed to the delivered-sound observable.
         */
        void onTextStatusUpdate(TextMessage textMessage);

        void onTextMesagesLoading();

    }

}
