/*
 * Holds the process-wide TMS manager and ties its lifetime to the evaluation timer.
 * createTMSManager opens a manager on a new thread. It publishes the manager into mTMSManager and
 * starts the timer under a lock on the Application, then delivers the manager on the main thread.
 * In onCreate, a main-thread RxBus subscription uses the same lock to close and clear the manager
 * and stop the timer when a destroy-service, evaluation-expired or PAN-disconnect event arrives.
 * Other code reads the manager through getTMSManager and isTMSClientStarted.
 */
package com.ralsaren.bluetooth.messenger;

import android.os.Build;
import android.support.annotation.Nullable;

import com.github.anrwatchdog.ANRWatchDog;
import com.ns.android.logger.Log;
import com.ns.android.logger.mint.MintHelper;
import com.ralsaren.bluetooth.messenger.evaluation.TMSEvaluationTimer;
import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.BluetoothPanNetworkDisconnectEvent;
import com.ralsaren.bluetooth.messenger.eventbus.events.DestroyTMSServiceEvent;
import com.ralsaren.bluetooth.messenger.eventbus.events.EvaluationExpiredEvent;
import com.ralsaren.bluetooth.messenger.model.TMSManager;

import java.io.IOException;

import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Application extends android.app.Application {
    private static final long EVALUATION_PERIOD = 10l * 1000l;
    public static final String SPLUNK_MINT_API_KEY = "YOUR_SPLUNK_MINT_API_KEY";

    /**
     * Written on the worker thread in createTMSManager, then read and cleared from other threads;
     * it is volatile so getTMSManager and isTMSClientStarted see the latest reference without
     * taking the lock.
     */
    private volatile TMSManager mTMSManager;

    /**
     * Created once in onCreate; started when a manager is published and stopped when the bus
     * handler closes that manager.
     */
    private TMSEvaluationTimer mEvaluationTimer;

    Observable.OnSubscribe<TMSManager> creatingTMSManagerSubscriber = new Observable.OnSubscribe<TMSManager>() {
        @Override
        public void call(Subscriber<? super TMSManager> subscriber) {
            if (!subscriber.isUnsubscribed() && BuildConfig.EVALUATION) {

            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        new ANRWatchDog().start();

        MintHelper mintHelper = new MintHelper(SPLUNK_MINT_API_KEY);
        // The helper is built either way, but it is attached to the application only when
        // MINT_ENABLED is set in the build config.
        if (BuildConfig.MINT_ENABLED) {
            mintHelper.attach(this);
        }
        Log.setupMintAppender();
        mEvaluationTimer = new TMSEvaluationTimer(this);
        // This subscription lasts for the whole process, because its result is never kept or
        // unsubscribed; events are handled on the main thread, and the filter passes only the
        // three stop events.
        RxBus.get().getObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<Object, Boolean>() {
                    @Override
                    public Boolean call(Object o) {
                        return o instanceof DestroyTMSServiceEvent
                                || o instanceof EvaluationExpiredEvent
                                || o instanceof BluetoothPanNetworkDisconnectEvent;
                    }
                })
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Locked with the worker thread's publish in createTMSManager, so the
                        // manager and the timer are seen as that thread left them.
                        synchronized (Application.this) {
                            try {
                                // The null check makes duplicate events harmless: after the first
                                // event clears the field, later ones do nothing, so the timer is
                                // stopped once per published manager.
                                if (mTMSManager != null) {
                                    mTMSManager.close();
                                    mTMSManager = null;
                                    mEvaluationTimer.stop();
                                }
                            } catch (IOException e) {
                                // If close throws, mTMSManager stays set and the timer keeps
                                // running, so a later stop event tries the close again.
                                LoggerFactory.getLogger(Application.class).debug("",e);
                            }
                        }
                    }
                });
        // Called here only for its log line with the device model; the result is discarded.
        isNexus();
    }

    /**
     * Returns a cold observable: nothing is opened until someone subscribes, and each subscription
     * builds and opens its own manager on a fresh thread, with results delivered on the main
     * thread.
     */
    public Observable<TMSManager> createTMSManager(final int caiNetwork, final int tmsPort,
                                                   final int tmsDmrPort) {
        return Observable.create(new Observable.OnSubscribe<TMSManager>() {
            @Override
            public void call(Subscriber<? super TMSManager> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    TMSManager manager = new TMSManager(Application.this, caiNetwork, tmsPort, tmsDmrPort);
                    try {
                        // If open throws, the manager is never published and the timer is not
                        // started; the IOException goes to the subscriber's onError.
                        manager.open();
                        // Publishing the manager and starting the timer together under the same
                        // lock as the bus handler means the handler never sees a published manager
                        // whose timer has not been started.
                        synchronized (Application.this) {
                            mTMSManager = manager;
                            mEvaluationTimer.start();
                        }
                        subscriber.onNext(manager);
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        subscriber.onError(e);
                    }
                }
            }

        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns current TMS instance
     *
     * @return the TMS manager, or null if it wasn't created yet.
     */
    @Nullable
    public TMSManager getTMSManager() {
        return mTMSManager;
    }

    public boolean isTMSClientStarted() {
        if (mTMSManager != null && mTMSManager.isOpened()) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the bus handler, this leaves the evaluation timer untouched; if close throws, the
     * field keeps the manager.
     */
    public void closeTmsClient() {
        if (isTMSClientStarted()) {
            try {
                mTMSManager.close();
                mTMSManager = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isNexus() {
        LoggerFactory.getLogger(Application.class).debug("Model=" + Build.MODEL);
        // Case-sensitive substring match on the model name.
        return Build.MODEL.contains("Nexus");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
