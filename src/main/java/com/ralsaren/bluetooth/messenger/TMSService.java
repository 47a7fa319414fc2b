/*
 * Runs a foreground Android service that keeps a Bluetooth PAN link to a saved device alive,
 * reconnecting by timed polling and keeping status notifications in line with the link state.
 * onCreate builds a BluetoothPanPresenter and a TMSEvaluationTimer, subscribes to system Bluetooth
 * broadcasts, notification-action broadcasts, an evaluation timeout broadcast and the app-wide
 * RxBus, then goes foreground and attaches the presenter. Those inputs call startSearching or
 * stopSearching; startSearching arms a Handler Runnable that repeatedly asks the presenter to
 * connect, and the presenter reports back through the onPan callbacks. mConnectedDevice,
 * isTryingToConnect and _currentAttempt are the shared polling state, a manual-disconnect
 * preference decides whether disconnects trigger reconnection, and onDestroy tears every
 * subscription down.
 */
package com.ralsaren.bluetooth.messenger;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.ns.android.shared.bt.BluetoothPanNetworkManager;
import com.ralsaren.bluetooth.messenger.evaluation.SharedPreferenceEvaluationStorage;
import com.ralsaren.bluetooth.messenger.evaluation.TMSEvaluationTimer;
import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.BluetoothPanNetworkDisconnectEvent;
import com.ralsaren.bluetooth.messenger.eventbus.events.DestroyTMSServiceEvent;
import com.ralsaren.bluetooth.messenger.eventbus.events.EvaluationExpiredEvent;
import com.ralsaren.bluetooth.messenger.eventbus.events.NotificationTMSEvent;
import com.ralsaren.bluetooth.messenger.eventbus.events.TextMessageIncomeEvent;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;
import com.ralsaren.bluetooth.messenger.utils.BluetoothPanPresenter;
import com.ralsaren.bluetooth.messenger.utils.NotificationUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.LoggerFactory;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class TMSService extends Service implements BluetoothPanPresenter.View {

    /**
     * Action strings for broadcasts and start intents; ACTION_HIDE_SERCHING_INTENT is sent locally
     * by stopSearching, rejectPanConnection and checkConnection, with ACTION_PAN_CONNECTION_REJECT
     * and ACTION_ATTEMPT_LOGIN reused as boolean extra keys on it.
     */
    public static final String ACTION_TIMEOUT = "com.ralsaren.bluetooth.messenger.free.evaluation.TIMEOUT";
    public static final String ACTION_ATTEMPT_LOGIN = "start_login";
    public static final String ACTION_HIDE_SERCHING_INTENT = "com.ralsaren.bluetooth.messenger.free.HIDE_SEARCHING_INDICATOR";
    public static final String ACTION_PAN_CONNECTION_REJECT = "attempt_pan_remove";
    public static final String ACTION_START_EVALUATION = "com.ralsaren.bluetooth.messenger.free.EVALATION_START";

    /**
     * Id passed to startForeground in onCreate for the not-connected notification.
     */
    public static final int RALSAREN_NOTIFICATION_ID = 45057;

    private static final long REPEAT_TIME = 30000;
    private static final String ACTION_DESTROY_SELF = "com.ralsaren.bluetooth.messenger.free.ACTION_DESTROY_SELF";
    private static final String ACTION_PAN_DISCONNECT = "com.ralsaren.bluetooth.messenger.free.PAN_DISCONNECT";
    /**
     * Number of connect attempts one polling run makes before giving up; startSearching resets
     * _currentAttempt to this.
     */
    private static final int POLLING_ATTEMPTS = 30;
    private static final long EVALUATION_PERIOD = 10000;
    /**
     * Single binder handed to every client in onBind; it exposes this instance through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();

    private boolean isReceiverConnected = false;
    /**
     * True while a polling run is scheduled; startSearching refuses to start a second run while it
     * is set, and the Bluetooth STATE_ON and boot autoconnect paths also check it.
     */
    private boolean isTryingToConnect = false;
    /**
     * Device that polling tries to connect to; set from the saved device, onPanConnected or
     * setConnectedDevice, and cleared by disconnectFromDevice and the profile disconnect listener.
     */
    private BluetoothDevice mConnectedDevice = null;
    private BluetoothAdapter mBtAdapter;

    /**
     * Attempts left in the current polling run, counted down by runnable from POLLING_ATTEMPTS to
     * zero.
     */
    private int _currentAttempt = POLLING_ATTEMPTS;

    /**
     * Set by onActivityVisible and onActivityUnVisible; showNewMessageNotification asks
     * ActivityManager instead of reading this.
     */
    private boolean isAppForeground = false;

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the service,
     * and runnable runs on that thread.
     */
    private Handler mHandler = new android.os.Handler();

    /**
     * Each subscription is created in onCreate only when null and is unsubscribed and nulled in
     * detachAndUnsubscribeAll.
     */
    private Subscription mDestroySelfSubscription;
    private Subscription mNewMessageSubscription;
    private Subscription mNotificationSubscription;
    private Subscription mDestroyTMSServiceSubscription;
    private Subscription mBluetoothSubscription;
    private Subscription mEvualitionSubscription;


    private BluetoothPanPresenter mBluetoothPanPresenter;

    private TMSEvaluationTimer mEvaluationTimer;

    @Override
    public
    @NonNull
    IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Polling step: while attempts remain it reschedules itself 10000 ms later, tries to connect
     * and decrements; with POLLING_ATTEMPTS at 30 and the first run 5000 ms after startSearching,
     * it makes 30 attempts and the run at about 305 s finds zero and ends polling.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (_currentAttempt > 0) {
                // Rescheduling comes before the attempt, so the next run is already queued
                // whatever connectPan does; only Handler.removeCallbacks in stopSearching or
                // rejectPanConnection ends the loop early.
                mHandler.postDelayed(this, 10000);
                LoggerFactory.getLogger(TMSService.class).debug("poll " + String.valueOf(mConnectedDevice));
                // With no target device the attempt is still counted, so the run still ends after
                // POLLING_ATTEMPTS steps.
                if (mConnectedDevice != null) {
                    connectPan(TMSService.this, mConnectedDevice);
                }
                _currentAttempt--;
            } else {
                // Attempts exhausted: polling flags and the searching indicator are cleared and
                // the user is shown the not-connected notification.
                stopSearching();
                showNotConnectionNotification();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LoggerFactory.getLogger(TMSService.class).debug("onCreate");
        // The service is passed both as context and as the presenter's View, so presenter results
        // come back to onPanConnected, onPanDisconnected, onPanDataUpdated and onPanError.
        mBluetoothPanPresenter = new BluetoothPanPresenter(this, this);
        mEvaluationTimer = new TMSEvaluationTimer(this);
        // A notification id of -1 means the timer has none stored; otherwise a leftover evaluation
        // notification from an earlier run is removed.
        if (mEvaluationTimer.getNotificationID() != -1) {
            NotificationUtils.getInstance(this).clearNotificationById(mEvaluationTimer.getNotificationID());
        }

        if (mDestroyTMSServiceSubscription == null) {
            // Handles four RxBus event types on the main thread: new text messages raise a
            // notification, destroy requests drop the PAN link, PAN network disconnects restart
            // polling when Bluetooth is on, and evaluation expiry ends the service.
            mDestroyTMSServiceSubscription = RxBus.get().getObservable().observeOn(AndroidSchedulers.mainThread()).filter(new Func1<Object, Boolean>() {
                @Override
                public Boolean call(Object o) {
                    return (o instanceof DestroyTMSServiceEvent || o instanceof EvaluationExpiredEvent || o instanceof BluetoothPanNetworkDisconnectEvent || o instanceof TextMessageIncomeEvent);
                }
            }).subscribe(new Action1<Object>() {
                @Override
                public void call(Object event) {
                    if (event instanceof TextMessageIncomeEvent) {
                        TextMessageIncomeEvent textMessageIncomeEvent = (TextMessageIncomeEvent) event;
                        showNewMessageNotification(textMessageIncomeEvent.getTextMessage());
                    } else {
                        LoggerFactory.getLogger(TMSService.class).debug("disconnected by = " + event);
                        if (event instanceof DestroyTMSServiceEvent) {
                            LoggerFactory.getLogger(TMSService.class).debug(" DestroyTMSServiceEvent");
                            if (mBluetoothPanPresenter != null) {
                                mBluetoothPanPresenter.disconnectPan();
                            }
                        } else if (event instanceof BluetoothPanNetworkDisconnectEvent) {
                            LoggerFactory.getLogger(TMSService.class).debug(" BluetoothPanNetworkDisconnectEvent isEnabledBt=" + BluetoothAdapter.getDefaultAdapter().isEnabled());
                            // Polling is only restarted with the adapter on; startSearching would
                            // also refuse while it is off.
                            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                LoggerFactory.getLogger(TMSService.class).debug(" BluetoothPanNetworkDisconnectEvent isEnabledBt in check");
                                startSearching();
                            }
                        } else if (event instanceof EvaluationExpiredEvent) {
                            LoggerFactory.getLogger(TMSService.class).debug(" EvaluationExpiredEvent");
                            // Expiry order: show the expired notice, drop PAN, record a manual
                            // disconnect so later ACL and connection-state broadcasts do not start
                            // polling again, then stop the service and leave foreground.
                            showExpiredNotification(SharedPreferenceEvaluationStorage.NOTIF_ID);
                            if (mBluetoothPanPresenter != null) {
                                mBluetoothPanPresenter.disconnectPan();
                            }
                            Preferences.putDisconnectedManual(getApplicationContext(), true);
                            stopSelf();
                            stopForeground(true);
                        }

                    }
                }
            });

        }
        // Converts an ACTION_DESTROY_SELF broadcast into a DestroyTMSServiceEvent on the RxBus,
        // which the subscription above handles by dropping the PAN link; an ACTION_DESTROY_SELF
        // start intent goes through onStartCommand instead and stops the service.
        if (mDestroySelfSubscription == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_DESTROY_SELF);
            mDestroySelfSubscription = RxBroadcast.fromBroadcast(TMSService.this, intentFilter)
                    .map(new Func1<Intent, DestroyTMSServiceEvent>() {
                        @Override
                        public DestroyTMSServiceEvent call(Intent intent) {
                            return new DestroyTMSServiceEvent();
                        }
                    }).subscribe(RxBus.get().getObserver());
        }

        // Either notification action broadcast stops polling; the work happens inside map, and the
        // subscriber only logs.
        if (mNotificationSubscription == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(NotificationUtils.NOTIFICATION_FLAG_DISCONNECT_PAN);
            intentFilter.addAction(NotificationUtils.NOTIFICATION_FLAG_POLLING_CANCEL);
            mNotificationSubscription = RxBroadcast.fromBroadcast(TMSService.this, intentFilter)
                    .map(new Func1<Intent, NotificationTMSEvent>() {
                        @Override
                        public NotificationTMSEvent call(Intent intent) {
                            LoggerFactory.getLogger(TMSService.class).debug("" + intent);
                            stopSearching();
                            return new NotificationTMSEvent();
                        }
                    })
                    .subscribe(new Action1<NotificationTMSEvent>() {
                        @Override
                        public void call(NotificationTMSEvent notificationTMSEvent) {
                            LoggerFactory.getLogger(TMSService.class).debug("" + notificationTMSEvent);
                            if (notificationTMSEvent != null) {
                                LoggerFactory.getLogger(TMSService.class).debug(" notificationTMSEvent");
                            }
                        }
                    })
            ;
        }

        // Its action does nothing; TextMessageIncomeEvent notifications are raised by
        // mDestroyTMSServiceSubscription.
        if (mNewMessageSubscription == null) {
            mNewMessageSubscription = RxBus.get().getObservable().observeOn(AndroidSchedulers.mainThread()).filter(new Func1<Object, Boolean>() {
                @Override
                public Boolean call(Object o) {
                    return (o instanceof TextMessageIncomeEvent);
                }
            }).subscribe(new Action1<Object>() {
                @Override
                public void call(Object event) {
                }
            });
        }

        // Drives reconnection from system Bluetooth broadcasts: adapter on/off, ACL link up/down
        // and adapter connection state.
        if (mBluetoothSubscription == null) {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            mBluetoothSubscription = RxBroadcast.fromBroadcast(TMSService.this, intentFilter)
                    .subscribe(new Action1<Intent>() {
                        @Override
                        public void call(Intent intent) {
                            LoggerFactory.getLogger(TMSService.class).debug("mBluetoothSubscription =" + String.valueOf(mBluetoothSubscription));
                            // Skips intents that arrive after the subscription has been
                            // unsubscribed or nulled in detachAndUnsubscribeAll.
                            if (mBluetoothSubscription != null) {
                                if (!mBluetoothSubscription.isUnsubscribed()) {
                                    String action = intent.getAction();
                                    LoggerFactory.getLogger(TMSService.class).debug("mBluetoothSubscription action=" + action);
                                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                                        // A missing EXTRA_STATE is read as STATE_OFF, which stops
                                        // polling.
                                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                                        LoggerFactory.getLogger(TMSService.class).debug("mBluetoothSubscription state=" + state);
                                        switch (state) {
                                            case BluetoothAdapter.STATE_ON:
                                                // Adapter switched on: polling starts only if none
                                                // is running, the user has not disconnected manually
                                                // and a saved device exists, which then becomes the
                                                // polling target.
                                                if (!isTryingToConnect) {
                                                    boolean isAutoConnect = !Preferences.isDisconnectedManual(TMSService.this);
                                                    if (isAutoConnect) {
                                                        BluetoothDevice device = Preferences.getSavedDevice(TMSService.this);
                                                        if (device != null) {
                                                            mConnectedDevice = device;
                                                            startSearching();
                                                        }
                                                    }
                                                }
                                                break;
                                            case BluetoothAdapter.STATE_TURNING_ON:
                                                break;
                                            // While the adapter is turning off the PAN link is
                                            // dropped and the not-connected notice is shown; the
                                            // later STATE_OFF stops any polling.
                                            case BluetoothAdapter.STATE_TURNING_OFF:
                                                LoggerFactory.getLogger(TMSService.class).debug("mBluetoothSubscription action= STATE_TURNING_OFF" + action);
                                                showNotConnectionNotification();
                                                mBluetoothPanPresenter.disconnectPan();
                                                break;
                                            case BluetoothAdapter.STATE_OFF:
                                                LoggerFactory.getLogger(TMSService.class).debug("mBluetoothSubscription action= STATE OFF" + action);
                                                stopSearching();
                                                showNotConnectionNotification();
                                                break;
                                            default:
                                                break;
                                        }

                                    } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                                        // A device has been connected.
                                        BluetoothDevice connected = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                        // Any ACL connection, even with no device extra, stops
                                        // polling and shows the PAN-connected notice; when a
                                        // device is present the presenter records it and refreshes
                                        // its connection info first.
                                        if (connected != null) {
                                            if (mBluetoothPanPresenter != null) {
                                                mBluetoothPanPresenter.setConnectedDevice(connected);
                                                mBluetoothPanPresenter.getConnectedDevicesInfo();
                                            }
                                        }
                                        stopSearching();
                                        showPANConnectedNotification();
                                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                                        LoggerFactory.getLogger(TMSService.class).debug("ACTION_ACL_DISCONNECTED");
                                        // ACL link lost: reconnect polling to the saved device
                                        // unless the user disconnected manually, in which case any
                                        // polling is stopped.
                                        boolean isAutoConnect = !Preferences.isDisconnectedManual(TMSService.this);
                                        if (isAutoConnect) {
                                            BluetoothDevice device = Preferences.getSavedDevice(TMSService.this);
                                            if (device != null) {
                                                mConnectedDevice = device;
                                                startSearching();
                                            }
                                        } else {
                                            stopSearching();
                                        }
                                    } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                                        // Default of -1 matches no connection state, so an intent
                                        // without the extra causes nothing.
                                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                                        LoggerFactory.getLogger(TMSService.class).debug("ACTION_CONNECTION_STATE_CHANGED");
                                        // Same reconnect-or-stop rule as the ACL disconnect
                                        // branch, applied when the adapter reports no connected
                                        // profiles.
                                        if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                                            boolean isAutoConnect = !Preferences.isDisconnectedManual(TMSService.this);
                                            if (isAutoConnect) {
                                                BluetoothDevice device = Preferences.getSavedDevice(TMSService.this);
                                                if (device != null) {
                                                    mConnectedDevice = device;
                                                    startSearching();
                                                }
                                            } else {
                                                stopSearching();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    })
            ;
        }



        // Evaluation timeout broadcast: the timer's remaining time is set to zero and an
        // EvaluationExpiredEvent is posted, which the RxBus subscription above turns into
        // disconnect and service stop.
        if(mEvualitionSubscription==null){
            final IntentFilter filter = new IntentFilter(ACTION_TIMEOUT);
            mEvualitionSubscription = RxBroadcast.fromBroadcast(TMSService.this, filter)
                    .subscribe(new Action1<Intent>() {
                        @Override
                        public void call(Intent intent) {
                            if(mEvualitionSubscription!=null){
                                if(!mEvualitionSubscription.isUnsubscribed()){
                                    mEvaluationTimer.putRemaningToZero();
                                    LoggerFactory.getLogger(TMSService.class).debug("mEvualitionSubscription");
                                    RxBus.get().getObserver().onNext(new EvaluationExpiredEvent());
                                }
                            }
                        }
                    })
            ;
        }

        // Goes foreground with the not-connected notification, then attaches the presenter once
        // every subscription is in place.
        startForeground(RALSAREN_NOTIFICATION_ID, NotificationUtils.getInstance(TMSService.this).createNotConnectedNotification(true));
        if (mBluetoothPanPresenter != null) {
            mBluetoothPanPresenter.attach();
        }
    }

    /**
     * Used by startSearching so polling never starts while the adapter is off.
     */
    private boolean isBtDisabled() {
        return !BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LoggerFactory.getLogger(TMSService.class).debug(" " + intent);
        if (intent != null) {
            LoggerFactory.getLogger(TMSService.class).debug(" action " + intent.getAction());
            LoggerFactory.getLogger(TMSService.class).debug(" bundle " + intent.getExtras());
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(ACTION_DESTROY_SELF)) {
                    stopForeground(true);
                    this.stopSelf();
                } else if (action.equals(TMSBootCompletedIntentReceiver.ACTION_CHECK_AUTOCONNECT)) {
                    showNotConnectionNotification();
                    boolean isAutoConnect = !Preferences.isDisconnectedManual(TMSService.this) && !isTryingToConnect ;
                    if(isAutoConnect){
                        BluetoothDevice device = Preferences.getSavedDevice(TMSService.this);
                        if (device != null) {
                            mConnectedDevice = device;
                            startSearching();
                        }
                    }
                } else if (action.equals(NotificationUtils.NOTIFICATION_FLAG_DISCONNECT)) {
                    disconnectFromDevice();
                } else if (action.equals(NotificationUtils.NOTIFICATION_FLAG_DISCONNECT_PAN)) {
                    LoggerFactory.getLogger(TMSService.class).debug("NOTIFICATION_FLAG_DISCONNECT_PAN");
                    // Stops polling and tells the UI the PAN connection was rejected before the
                    // full disconnect.
                    rejectPanConnection();
                    disconnectFromDevice();
                } else if (action.equals(NotificationUtils.NOTIFICATION_FLAG_CONNECT)) {

                } else if (action.equals(ACTION_START_EVALUATION)) {
                    LoggerFactory.getLogger(TMSService.class).debug(" ACTION_START_EVALUATION");
                } else if (action.equals(NotificationUtils.NOTIFICATION_FLAG_POLLING_CANCEL)) {
                    // Recording a manual disconnect first keeps Bluetooth broadcasts from
                    // restarting polling after the service stops.
                    Preferences.putDisconnectedManual(this, true);
                    stopSearching();
                    stopSelf();
                    stopForeground(true);
                }
            }
        }
        return START_NOT_STICKY;
    }




    /**
     * Removes every notification shown through NotificationUtils, including the service's own.
     */
    public void removeAllNotification() {
        NotificationUtils.getInstance(TMSService.this).clearAllNotification();
    }

    /**
     * Full user disconnect: clears notifications, asks the application's TMS manager to
     * disconnect, with reflection and IO failures printed and skipped, then records a manual
     * disconnect, drops PAN, clears the target and stops the service.
     */
    public void disconnectFromDevice() {
        NotificationUtils.getInstance(TMSService.this).clearAllNotification();
        LoggerFactory.getLogger(TMSService.class).debug("");
        try {
            if (((Application) getApplication()).getTMSManager() != null) {
                ((Application) getApplication()).getTMSManager().disconnectFromDevice();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set before disconnectPan, so the ACL_DISCONNECTED broadcast that follows takes the
        // stopSearching branch rather than starting polling.
        Preferences.putDisconnectedManual(this, true);
        mBluetoothPanPresenter.disconnectPan();
        mConnectedDevice = null;
        stopForeground(true);
        stopSelf();
    }


    /**
     * Called by a visible activity; the pair only updates isAppForeground.
     */
    public void onActivityVisible() {
        isAppForeground = true;
    }

    public void onActivityUnVisible() {
        isAppForeground = false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LoggerFactory.getLogger(TMSService.class).debug("");
        stopSearching();
        detachAndUnsubscribeAll();
        stopForeground(true);
    }

    /**
     * Detaches the presenter, unsubscribes and nulls each subscription so onCreate would build
     * them afresh, and clears isTryingToConnect so a later startSearching is not blocked.
     */
    private void detachAndUnsubscribeAll() {
        if (mBluetoothPanPresenter != null) {
            mBluetoothPanPresenter.detach();
        }
        if (mDestroySelfSubscription != null) {
            mDestroySelfSubscription.unsubscribe();
            mDestroySelfSubscription = null;
        }
        if (mDestroyTMSServiceSubscription != null) {
            mDestroyTMSServiceSubscription.unsubscribe();
            mDestroyTMSServiceSubscription = null;
        }
        if (mNewMessageSubscription != null) {
            mNewMessageSubscription.unsubscribe();
            mNewMessageSubscription = null;
        }
        if (mNotificationSubscription != null) {
            mNotificationSubscription.unsubscribe();
            mNotificationSubscription = null;
        }
        if (mBluetoothSubscription != null) {
            mBluetoothSubscription.unsubscribe();
            mBluetoothSubscription = null;
        }
        if (mEvualitionSubscription != null) {
            mEvualitionSubscription.unsubscribe();
            mEvualitionSubscription = null;
        }
        isTryingToConnect = false;
    }

    @Override
    public void onPanConnected(BluetoothDevice device) {
        LoggerFactory.getLogger(TMSService.class).debug(" device=" + device);
        mConnectedDevice = device;
        checkConnection();
        stopSearching();
    }

    @Override
    public void onPanDisconnected(BluetoothDevice device) {
        LoggerFactory.getLogger(TMSService.class).debug(" device=" + device);
        if (isTryingToConnect()) {
            showSearchingPollingNotification();
        } else {
            if (mEvaluationTimer == null || !mEvaluationTimer.isExpiredNonNotificatable()) {
                showNotConnectionNotification();
            }

        }
    }

    @Override
    public void onPanDataUpdated(BluetoothDevice device) {
        LoggerFactory.getLogger(TMSService.class).debug(" device=" + device);
    }

    @Override
    public void onPanError(BluetoothDevice device, Throwable throwable) {
        LoggerFactory.getLogger(TMSService.class).error(" device=" + device, throwable);
    }

    /**
     * Sets the polling target and refreshes presenter info; it does not start polling by itself.
     */
    public void setConnectedDevice(BluetoothDevice model) {
        LoggerFactory.getLogger(TMSService.class).debug("saving device " + (model != null ? model.getAddress() : "null"));
        mConnectedDevice = model;
        if (mBluetoothPanPresenter != null) {
            mBluetoothPanPresenter.getConnectedDevicesInfo();
        }

    }


    /**
     * Starts a polling run only when Bluetooth is on, a target device is set and no run is active;
     * the first attempt runs 5000 ms later and the searching notice appears at once.
     */
    public void startSearching() {
        if (!isBtDisabled()) {
            if (mConnectedDevice != null) {
                if (!isTryingToConnect) {
                    //  resetting the polling attempts
                    _currentAttempt = POLLING_ATTEMPTS;
                    isTryingToConnect = true;
                    LoggerFactory.getLogger(TMSService.class).debug("starting listining " + mConnectedDevice.getAddress());
                    mHandler.postDelayed(runnable, 5000);
                    showSearchingPollingNotification();
                }
            }
        }
    }

    /**
     * Ends any polling run and hides the searching notice and UI indicator; with no run active
     * removeCallbacks has nothing to remove and the hide broadcast is still sent.
     */
    public void stopSearching() {
        NotificationUtils.getInstance(TMSService.this).clearNotificationSearching();
        LoggerFactory.getLogger(TMSService.class).debug("stopping listening");
        isTryingToConnect = false;
        mHandler.removeCallbacks(runnable);
        Intent intent = new Intent(ACTION_HIDE_SERCHING_INTENT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Asks in-process receivers, through LocalBroadcastManager, to begin a login attempt.
     */
    public void startConnecting() {
        Intent intent = new Intent(ACTION_ATTEMPT_LOGIN);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /*
    * Stops the polling and tells the UI that
    * the PAN connection was rejected.
    */

    public void rejectPanConnection() {
        // Unlike stopSearching it leaves the searching notification in place and marks the hide
        // broadcast with the reject flag.
        LoggerFactory.getLogger(TMSService.class).debug("");
        isTryingToConnect = false;
        mHandler.removeCallbacks(runnable);
        Intent intent = new Intent(ACTION_HIDE_SERCHING_INTENT);
        intent.putExtra(ACTION_PAN_CONNECTION_REJECT, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the hide intent with ACTION_ATTEMPT_LOGIN true so receivers can tell a completed
     * connection from a plain stop.
     */
    public void checkConnection() {
        Intent intent = new Intent(ACTION_HIDE_SERCHING_INTENT);
        intent.putExtra(ACTION_ATTEMPT_LOGIN, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns the string "null" when no device is set, for logging.
     */
    private String getMac() {
        return mConnectedDevice != null ? mConnectedDevice.getAddress() : "null";
    }

    /**
     * Restarts device discovery, and does nothing while mBtAdapter is null.
     */
    private void onDiscoverFinished() {
        if (mBtAdapter != null) {
            mBtAdapter.startDiscovery();
        }
    }


    /**
     * Every polling attempt goes through the presenter, which reports back through the onPan
     * callbacks.
     */
    private void connectPan(Context context, BluetoothDevice device) {
        mBluetoothPanPresenter.connectPan(context, device);
    }

    /**
     * Builds android.bluetooth.BluetoothPan through its declared constructor by reflection; the
     * actual disconnect happens later in onDisconnectProfileListener once the profile proxy
     * connects, and reflection failures are only logged.
     */
    public void disconnectPan() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        try {
            final String sClassName = "android.bluetooth.BluetoothPan";
            final Class<?> classBluetoothPan = Class.forName(sClassName);

            final Constructor<?> ConBluetoothPan = classBluetoothPan
                    .getDeclaredConstructor(Context.class,
                            BluetoothProfile.ServiceListener.class);

            ConBluetoothPan.setAccessible(true);
            ConBluetoothPan.newInstance(this, onDisconnectProfileListener);
        } catch (final Exception e) {
            LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to reflect android.bluetooth.BluetoothPan", e);
        }
    }

    /**
     * Receives the PAN profile proxy and calls its disconnect(BluetoothDevice) method by
     * reflection on mConnectedDevice, logging a false result or any reflection failure.
     */
    BluetoothProfile.ServiceListener onDisconnectProfileListener = new BluetoothProfile.ServiceListener() {

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                final Method remoteDeviceMethod = proxy.getClass().getDeclaredMethod(
                        "disconnect", new Class[]{BluetoothDevice.class});

                if (!(Boolean) remoteDeviceMethod.invoke(proxy, mConnectedDevice)) {
                    Log.e("MyApp", "Unable to drop connection");
                    LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to drop connection");
                } else {
                    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    bluetoothAdapter.closeProfileProxy(5, proxy);
                }
            } catch (final NoSuchMethodException nsme) {
                nsme.printStackTrace();
                LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to drop connection", nsme);
            } catch (final InvocationTargetException ite) {
                ite.printStackTrace();
                LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to drop connection", ite);
            } catch (final IllegalAccessException iae) {
                iae.printStackTrace();
                LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to drop connection", iae);
            }


            // Runs whatever the disconnect result, so mConnectedDevice is null afterwards and
            // polling has no target until one is set again.
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.closeProfileProxy(5, proxy);
            mConnectedDevice = null;
        }

        public void onServiceDisconnected(int profile) {
        }
    };


    /**
     * Reports whether a polling run is active; onPanDisconnected uses it to choose which notice to
     * show.
     */
    public boolean isTryingToConnect() {
        return isTryingToConnect;
    }

    /**
     * Overload with the same name that sets the flag directly; it neither schedules nor cancels
     * runnable.
     */
    public void isTryingToConnect(boolean isTryingToConnect) {
        this.isTryingToConnect = isTryingToConnect;
    }

    /**
     * New-message notices appear only when the app is judged to be in the background.
     */
    public void showNewMessageNotification(TextMessage textMessage) {
        if (isAppIsInBackground(TMSService.this)) {
            //show Notification
            NotificationUtils.getInstance(TMSService.this).createNewMessageNotification(textMessage);
        }
    }

    /**
     * Starts from "in background"; on Lollipop and later it clears that if any
     * foreground-importance process lists this package, and on older versions if the top activity
     * of the first running task belongs to this package.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for(String activeProcess : processInfo.pkgList) {
                        if(activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }
        return isInBackground;
    }

    /**
     * These show methods only log and delegate to the NotificationUtils singleton.
     */
    public void showNotConnectionNotification() {
        LoggerFactory.getLogger(TMSService.class).debug("");
        NotificationUtils.getInstance(TMSService.this).createNotConnectedNotification(true);
    }

    public void showAllConnectedNotification() {
        LoggerFactory.getLogger(TMSService.class).debug("");
        NotificationUtils.getInstance(TMSService.this).createAllConnectedNotification();
    }


    public void showPANConnectedNotification() {
        LoggerFactory.getLogger(TMSService.class).debug(" " + mBluetoothSubscription);
        NotificationUtils.getInstance(TMSService.this).createPANConnectedNotification();
    }

    public void showSearchingPollingNotification() {
        LoggerFactory.getLogger(TMSService.class).debug("");
        NotificationUtils.getInstance(TMSService.this).createSearchingPollingNotification();
    }

    /**
     * Callers pass the notice type through; the expiry path uses
     * SharedPreferenceEvaluationStorage.NOTIF_ID.
     */
    public void showExpiredNotification(int expiredNoticationType) {
        LoggerFactory.getLogger(TMSService.class).debug("");
        NotificationUtils.getInstance(TMSService.this).createTimeExpiredNotification(expiredNoticationType);
    }


    /**
     * Timer controls are null-guarded, but onCreate always creates the timer.
     */
    public void startEvaulationTimer() {
        if (mEvaluationTimer != null) {
            mEvaluationTimer.start();
        }
    }

    public void stopTimer() {
        if (mEvaluationTimer != null) {
            mEvaluationTimer.stop();
        }
    }

    /**
     * Reports false when no timer exists.
     */
    public boolean isEvaluationExpired() {
        return mEvaluationTimer != null ? mEvaluationTimer.isExpired() : false;
    }

    public void restartEvaluationExpired() {
        if (mEvaluationTimer != null) {
            mEvaluationTimer.restartExpired();
        }
    }

    /**
     * In-process binder: bound clients call getService to reach this instance and its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public TMSService getService() {
            return TMSService.this;
        }
    }
}
