/*
 * Bridges two TMS clients, a Bluetooth PAN link and the message database for the UI. open() binds
 * the PAN manager and merges both clients' message streams into one published stream. That stream
 * feeds an incoming transformer, whose results go to the added subject and the receive sound, and
 * an outgoing transformer, whose results go to the updated subject; then the stream is connected
 * and the clients started, and close() releases all of this. The load, delete and send methods
 * return cold observables that touch the database only when subscribed, and they push changes into
 * the same subjects so listeners see local and received messages alike.
 */
package com.ralsaren.bluetooth.messenger.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ns.android.shared.ConnectionState;
import com.ns.android.shared.bt.BluetoothPanNetworkManager;
import com.ns.android.shared.media.SoundPlayerObserver;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.BluetoothPanNetworkDisconnectEvent;
import com.ralsaren.bluetooth.messenger.model.dao.QuickTextMessage;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.rxoperators.IncomingMessageTransformer;
import com.ralsaren.bluetooth.messenger.model.rxoperators.OutgoingMessageTransformer;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseHelper;
import com.ralsaren.enginee.mototrbo.tms.TMSClient;
import com.ralsaren.enginee.mototrbo.tms.TMSDmrClient;
import com.ralsaren.enginee.mototrbo.tms.TMSMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSSimpleTextMessage;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.rx.RxQuery;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Application layer for working with Text Messaging services. Provides preparation
 * for following DAO operation in a user UI scope. Also responsible for opening/closing underlining
 * TMS client services and getting push events from them.
 */
public class TMSManager {

    @NonNull
    private final Context mContext;
    @NonNull
    private final TMSClient mTMSClient;
    @NonNull
    private final TMSDmrClient mTMSDmrClient;
    @NonNull
    private final DatabaseHelper mDatabaseHelper;
    /**
     * PublishSubjects hand each item only to observers subscribed at that moment and replay
     * nothing, so a screen that subscribes late misses earlier messages.
     */
    @NonNull
    private final PublishSubject<TextMessage> mTextMessageAddedSubject;
    @NonNull
    private final PublishSubject<TextMessage> mTextMessageUpdatedSubject;
    @NonNull
    private final PublishSubject<TextMessage> mTextMessageDeletedSubject;
    /**
     * Non-null only from the connect() call in open() until close(); isOpened() reads it as the
     * opened flag.
     */
    @Nullable
    private Subscription mClientsSubscription;
    @Nullable
    private SoundPlayerObserver mReceivedSoundPlayer;
    /**
     * Package-private, unlike the received player; both players exist only between open() and
     * close().
     */
    @Nullable
    SoundPlayerObserver mDeliveredSoundPlayer;
    /**
     * Package-private so classes in the same package can emit into it; here it is only exposed
     * through getRadioDeletedObservable.
     */
    @NonNull
    final PublishSubject<Radio> mRadioDeletedSubject;

    /**
     * Created in open() and destroyed and nulled in close(); the methods that delegate to it check
     * for null, so before open() they do nothing or return null.
     */
    @Nullable
    private BluetoothPanNetworkManager mBluetoothPanManager;

    /**
     * Only builds objects: both clients share the CAI network value and differ by port, and
     * neither is started until open().
     */
    public TMSManager(@NonNull Context context, int caiNetwork, int tmsPort, int tmsDmrPort) {
        mContext = context;
        mTMSClient = new TMSClient(caiNetwork, tmsPort);
        mTMSDmrClient = new TMSDmrClient(caiNetwork, tmsDmrPort);
        mDatabaseHelper = DatabaseHelper.get(context);
        mTextMessageAddedSubject = PublishSubject.create();
        mTextMessageUpdatedSubject = PublishSubject.create();
        mTextMessageDeletedSubject = PublishSubject.create();
        mRadioDeletedSubject = PublishSubject.create();
    }

    /**
     * Manager should be manually opened to start receiving any TMS messages or sounds
     * Use {@link TMSManager#isOpened()} to check the state
     *
     * @throws IOException TMS manager was not able to open any TMS services.
     */
    public void open() throws IOException {
        // A fresh PAN manager is made on each call; if bind() fails it is destroyed and open()
        // throws before any stream is wired, so isOpened() stays false.
        mBluetoothPanManager = new BluetoothPanNetworkManager(mContext);

        if (!mBluetoothPanManager.bind()) {
            mBluetoothPanManager.destroy();
            throw new IOException(mContext.getString(R.string.unable_to_start_tms_service));
        }


        LoggerFactory.getLogger(TMSManager.class).debug("");
        // apply already existed Pan Profile
        getConnectedDeviceInfo();

        // Every disconnect state reported by the PAN manager becomes a new
        // BluetoothPanNetworkDisconnectEvent on the app-wide RxBus; the ConnectionState value
        // itself is not passed on.
        mBluetoothPanManager.getBluetoothPanDisconnectObservable().subscribe(new Action1<ConnectionState>() {
            @Override
            public void call(ConnectionState connectionState) {
                RxBus.get().getObserver().onNext(new BluetoothPanNetworkDisconnectEvent());
            }
        });


        // The players are created before the streams are wired because they are subscribed as
        // observers below.
        mReceivedSoundPlayer = new SoundPlayerObserver(mContext, R.raw.moto_incoming_message);
        mDeliveredSoundPlayer = new SoundPlayerObserver(mContext, R.raw.moto_message_delivery);

        // publish() gives the two clients one shared upstream subscription that both transformers
        // read, instead of each compose subscribing to the clients separately.
        ConnectableObservable<TMSMessage> merged = Observable.merge(
                mTMSClient.getObservable(),
                mTMSDmrClient.getObservable())
                .publish(); // shared by both transformers, emits after connect()

        Observable<TextMessage> textMessageReceiveObservable = merged.compose(new IncomingMessageTransformer(mDatabaseHelper));
        // a repeat comes out as null and is not announced as added
        textMessageReceiveObservable.filter(textMessage -> textMessage != null).subscribe(mTextMessageAddedSubject);
        // The sound player is subscribed to the unfiltered stream, so it also receives the null
        // items that the filter above drops.
        textMessageReceiveObservable.subscribe(mReceivedSoundPlayer);

        // The outgoing transformer reads the same merged stream; its results go to the updated
        // subject that getTextMessageDeliveredObservable exposes.
        Observable<TextMessage> textMessageOutgoingObservable = merged.compose(new OutgoingMessageTransformer(mDatabaseHelper));
        textMessageOutgoingObservable.subscribeOn(AndroidSchedulers.mainThread());
        textMessageOutgoingObservable.subscribe(mTextMessageUpdatedSubject);

        // A published stream emits nothing until connect(), so connecting only after all three
        // subscribers are attached lets each of them see the first messages; the returned
        // subscription is what close() cancels.
        mClientsSubscription = merged.connect();

        // The clients are started only after the pipeline is connected.
        mTMSClient.start();
        mTMSDmrClient.start();
    }

    /**
     * Asks the PAN manager to refresh its connected device info; does nothing before open() or
     * after close().
     */
    public void getConnectedDeviceInfo() {
        if (mBluetoothPanManager != null) {
            mBluetoothPanManager.getConnectedDevicesInfo();
        }
    }

    public BluetoothDevice getConnectedDevice() {
        return mBluetoothPanManager != null ?  mBluetoothPanManager.getConnectedDevice() : null;
    }

    /**
     * Unlike disconnectFromDevice, this refreshes the connected device info before disconnecting;
     * the declared reflection exceptions propagate from the PAN manager calls.
     */
    public void disconnectPan() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (mBluetoothPanManager != null) {
            mBluetoothPanManager.getConnectedDevicesInfo();
            mBluetoothPanManager.disconnectPan();
        }
    }


    /**
     * TMS manager should ALWAYS be closed to free all required system resources
     */
    public void close() throws IOException {

        LoggerFactory.getLogger(TMSManager.class).debug("");


        // The clients are stopped unconditionally; each other resource is released only if set and
        // then nulled, so a second close() skips what is already gone.
        mTMSClient.stop();
        mTMSDmrClient.stop();

        if (mClientsSubscription != null) {
            mClientsSubscription.unsubscribe();
            mClientsSubscription = null;
        }
        if (mReceivedSoundPlayer != null) {
            mReceivedSoundPlayer.destroy();
            mReceivedSoundPlayer = null;
        }
        if (mDeliveredSoundPlayer != null) {
            mDeliveredSoundPlayer.destroy();
            mDeliveredSoundPlayer = null;
        }

        if (mBluetoothPanManager != null) {
            mBluetoothPanManager.destroy();
            mBluetoothPanManager = null;
        }
    }

    /**
     * Turns true at connect() inside open(), just before the clients are started, and false again
     * in close().
     */
    public boolean isOpened() {
        return mClientsSubscription != null;
    }

    /**
     * @return Pushes {@link TextMessage} that was added to database
     */
    public Observable<TextMessage> getTextMessageAddedObservable() {
        // Fed by received messages that are not repeats and by both sendTextMessage overloads.
        return mTextMessageAddedSubject;
    }

    /**
     * @return Pushes {@link TextMessage} that was deleted from the database
     */
    public Observable<TextMessage> getTextMessageDeletedObservable() {
        // Only deleteTextMessage emits here; the bulk delete methods do not.
        return mTextMessageDeletedSubject;
    }

    /**
     * @return Emits {@link TextMessage} that was delivered to hardware
     */
    public Observable<TextMessage> getTextMessageDeliveredObservable() {
        // Backed by the updated subject, which carries whatever the outgoing transformer emits.
        return mTextMessageUpdatedSubject;
    }

    /**
     * @return Delivered sound
     */
    public SoundPlayerObserver getDeliveredSoundObservable() {
        // Null before open() and after close().
        return mDeliveredSoundPlayer;
    }

    /**
     * @return Pushes {@link Radio} that was deleted from the database
     */
    public Observable<Radio> getRadioDeletedObservable() {
        return mRadioDeletedSubject;
    }

    /**
     * Deletes {@link TextMessage} from DB.
     */
    public Observable<TextMessage> deleteTextMessage(@NonNull final TextMessage textMessage) {
        // Cold: nothing is deleted until subscription, and each subscription deletes again on its
        // own new thread. The caller receives the message before the app-wide deleted subject
        // does.
        return Observable.create(new Observable.OnSubscribe<TextMessage>() {
            @Override
            public void call(Subscriber<? super TextMessage> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    mDatabaseHelper.delete(textMessage);
                    subscriber.onNext(textMessage);
                    mTextMessageDeletedSubject.onNext(textMessage);

                }
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Emits the radio id it was given, not a count of deleted rows.
     */
    public Observable<Integer> deleteAllByDialogId(final int radioId) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    mDatabaseHelper.deleteTextMessagesByRadioId(radioId);
                    subscriber.onNext(radioId);
                }
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Removes the radio together with its text messages; mRadioDeletedSubject is not notified
     * here.
     */
    public Observable<Radio> deleteAllByRadio(final Radio radio) {
        return Observable.create(new Observable.OnSubscribe<Radio>() {
            @Override
            public void call(Subscriber<? super Radio> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    mDatabaseHelper.deleteRadioWithTextmessagesAll(radio);
                    subscriber.onNext(radio);
                }
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * No scheduler is set, so the query runs on the thread that subscribes.
     */
    public Observable<List<Radio>> loadRadioList() {
        return Observable.create(new Observable.OnSubscribe<List<Radio>>() {
            @Override
            public void call(Subscriber<? super List<Radio>> subscriber) {
                if (subscriber != null) {
                    subscriber.onNext(mDatabaseHelper.getRadioListAll());
                }
            }
        });
    }

    /**
     * The greenDAO Property is the column used as the sort key; like loadRadioList, this runs on
     * the subscribing thread.
     */
    public Observable<List<Radio>> loadRadioListSortedBy(final Property property) {
        return Observable.create(new Observable.OnSubscribe<List<Radio>>() {
            @Override
            public void call(Subscriber<? super List<Radio>> subscriber) {
                if (subscriber != null) {
                    subscriber.onNext(mDatabaseHelper.getRadioListSortedBy(property));
                }
            }
        });
    }

    public void insertRadio(Radio radio) {
        mDatabaseHelper.insertOrReplace(radio);
    }

    public void detachRadio() {
        mDatabaseHelper.detachRadio();
    }

    /**
     * A null searchQuery is passed to the helper unchanged.
     */
    public Observable<List<TextMessage>> loadTextMessageHeaders(@Nullable final String searchQuery) {
        return Observable.create(new Observable.OnSubscribe<List<TextMessage>>() {
            @Override
            public void call(Subscriber<? super List<TextMessage>> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(mDatabaseHelper.getTextMessageHeaders(searchQuery));
                }
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Loading a dialog marks it read: each unread message is set read and updated row by row
     * before the list is emitted, so the emitted list already shows every message as read.
     */
    public Observable<List<TextMessage>> loadTextMessageList(final int radioId) {
        return Observable.create(new Observable.OnSubscribe<List<TextMessage>>() {
            @Override
            public void call(Subscriber<? super List<TextMessage>> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    List<TextMessage> textMessageList = mDatabaseHelper.getTextMessageList(radioId);
                    // mark unread messages as read
                    for (TextMessage m : textMessageList) {
                        if (!m.getRead()) {
                            m.setRead(true);
                            mDatabaseHelper.update(m);
                        }
                    }
                    subscriber.onNext(textMessageList);
                }
            }
        }).subscribeOn(Schedulers.newThread());
    }


    /**
     * Unlike loadTextMessageList, this leaves read flags alone and completes after the single list
     * that greenDAO's RxQuery emits; onStart() is called by hand before the query.
     */
    public Observable<List<TextMessage>> loadTextMessageListAsync(final int radioId) {
        return Observable.create(new Observable.OnSubscribe<List<TextMessage>>() {
            @Override
            public void call(Subscriber<? super List<TextMessage>> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onStart();
                    RxQuery<TextMessage> messageRxQuery = mDatabaseHelper.getTextMessageListAsync(radioId);
                    messageRxQuery.list().subscribe(new Action1<List<TextMessage>>() {
                        @Override
                        public void call(List<TextMessage> textMessages) {
                            subscriber.onNext(textMessages);
                            subscriber.onCompleted();
                        }
                    });
                }
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Sends message to a radio known only by its id.
     */
    public Observable<TextMessage> sendTextMessage(final int radioId, final String subject, final String text) {
        // The request id starts as a random value in 0..32766, since Math.random() is below 1 and
        // the product is truncated to int.
        return Observable.create(new Observable.OnSubscribe<TextMessage>() {
            @Override
            public void call(Subscriber<? super TextMessage> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    TextMessage textMessage = new TextMessage(null, true, radioId, String.valueOf(radioId), DatabaseContstants.TYPE_RADIO, null, null,
                            null, null, DatabaseContstants.TYPE_LOCAL, subject, text, Calendar.getInstance().getTime(), true, DatabaseContstants.MSG_ATTEMPTED, null,
                            (int) (Math.random() * Short.MAX_VALUE), null, Long.valueOf(radioId));

                    // The value always fits in a short, so nothing is lost; for example 4660
                    // (0x1234) gives sequence number 0x34 and extension 0x12 below.
                    short requestId = textMessage.getRequestId().shortValue();

                    TMSSimpleTextMessage tmsTextMessage = new TMSSimpleTextMessage();
                    tmsTextMessage.setSequenceNumber((byte) (requestId & 0xFF));
                    tmsTextMessage.setSequenceNumberExt((byte) (requestId >> 8 & 0xFF));
                    // The stored request id is replaced by what tmsTextMessage.getRequestId()
                    // returns after both sequence bytes are set.
                    textMessage.setRequestId((int) tmsTextMessage.getRequestId());

                    // Stored before it is sent, so the radio's acknowledgement finds it.
                    mDatabaseHelper.insertOrReplace(textMessage);

                    // Sending is fire-and-forget on another new thread: the built TMS message goes
                    // to the client's observer, and this method emits without waiting for
                    // delivery.
                    mTMSClient.constructTMSMessage(requestId, radioId, text)
                            .subscribeOn(Schedulers.newThread())
                            .subscribe(mTMSClient.getObserver());

                    // Announcing the outgoing message on the added subject lets the listeners that
                    // show received messages show sent ones too.
                    mTextMessageAddedSubject.onNext(textMessage);

                    subscriber.onNext(textMessage);
                }
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Same as {@link TMSManager#sendTextMessage(int, String, String)} but with properly defined radio object
     *
     * @param radio   defined {@link Radio}
     */
    public Observable<TextMessage> sendTextMessage(final Radio radio, final String subject, final String text) {
        return Observable.create(new Observable.OnSubscribe<TextMessage>() {
            @Override
            public void call(Subscriber<? super TextMessage> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    // Unlike the id-only overload, the message keeps the radio's long id, and the
                    // client call below gets it cast to int together with the radio type.
                    long radioId = radio.getId();
                    int radioType = radio.getRadioType();

                    // Same layout as the id-only overload, but uses the radio's own type instead
                    // of TYPE_RADIO.
                    TextMessage textMessage = new TextMessage(null, true, radioId, String.valueOf(radioId), radioType, null, null,
                            null, null, DatabaseContstants.TYPE_LOCAL, subject, text, Calendar.getInstance().getTime(), true, DatabaseContstants.MSG_ATTEMPTED, null,
                            (int) (Math.random() * Short.MAX_VALUE), null, radioId);

                    short requestId = textMessage.getRequestId().shortValue();

                    TMSSimpleTextMessage tmsTextMessage = new TMSSimpleTextMessage();
                    tmsTextMessage.setSequenceNumber((byte) (requestId & 0xFF));
                    tmsTextMessage.setSequenceNumberExt((byte) (requestId >> 8 & 0xFF));
                    // The same two-byte split and request id replacement as in the id-only
                    // overload.
                    textMessage.setRequestId((int) tmsTextMessage.getRequestId());

                    mDatabaseHelper.insertOrReplace(textMessage);

                    mTMSClient.constructTMSMessage(requestId, (int) radioId, radioType, text)
                            .subscribeOn(Schedulers.newThread())
                            .subscribe(mTMSClient.getObserver());

                    mTextMessageAddedSubject.onNext(textMessage);

                    subscriber.onNext(textMessage);
                }
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Hands an already connected PAN profile and device to the manager; ignored before open().
     */
    public void setConnectedPanProfile(BluetoothProfile profile, BluetoothDevice device) {
        if (mBluetoothPanManager != null) {
            mBluetoothPanManager.setConnectedPanProfile(profile, device);
        }
    }

    /**
     * Disconnects without first refreshing device info, unlike disconnectPan().
     */
    public void disconnectFromDevice() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, IOException {
        if (mBluetoothPanManager != null) {
            mBluetoothPanManager.disconnectPan();
        }

    }

    public void updateTextMessage(TextMessage textMessage) {
        mDatabaseHelper.update(textMessage);
    }

    public void updateRadio(Radio radio) {
        mDatabaseHelper.update(radio);
    }

    /**
     * Null when the helper finds no radio with that id.
     */
    @Nullable
    public Radio getRadioById(int radioId) {
        return mDatabaseHelper.getRadio(radioId);
    }

    /**
     * Null before open() and after close(), so callers must check.
     */
    public BluetoothPanNetworkManager getBluetoothPanManager() {
        return mBluetoothPanManager;
    }

    /**
     * A null quick message is ignored; greenDAO's insertOrReplace overwrites a row with the same
     * key.
     */
    public void insertQuickMessage(@Nullable QuickTextMessage quickTextMessage) {
        if (quickTextMessage != null) {
            mDatabaseHelper.insertOrReplace(quickTextMessage);
        }
    }

    /**
     * A null quick message is ignored here too.
     */
    public void removeQuickMessage(@Nullable QuickTextMessage quickTextMessage) {
        if (quickTextMessage != null) {
            mDatabaseHelper.delete(quickTextMessage);
        }
    }
}
