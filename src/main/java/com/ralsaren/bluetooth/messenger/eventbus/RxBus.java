package com.ralsaren.bluetooth.messenger.eventbus;

import android.support.annotation.NonNull;

import rx.Observable;
import rx.Observer;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * A singleton class, which allows make communication
 * between different components of application
 */
public class RxBus {

    private static RxBus RX_BUS;
    /**
     * SerializedSubject lets several threads call onNext on the bus at once without breaking the
     * Rx contract of sequential emissions.
     */
    private final Subject<Object, Object> mBus = new SerializedSubject<>(PublishSubject.create());

    private RxBus() {
        // private constructor to eliminate new instances of RxBus
    }

    @NonNull
    public static synchronized RxBus get() {
        // Lazy creation under the class lock, so two threads calling get() at once share one bus.
        if (RX_BUS == null) {
            RX_BUS = new RxBus();
        }
        return RX_BUS;
    }

    public Observer<Object> getObserver() {
        return mBus;
    }

    public Observable<Object> getObservable() {
        return mBus;
    }
}
