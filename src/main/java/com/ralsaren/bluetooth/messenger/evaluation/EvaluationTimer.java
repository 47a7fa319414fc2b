/*
 * Alarm-based evaluation timer backed by an AbstractStartTimeStorage. start either reports expiry
 * at once or schedules a wakeup alarm for what is left of the evaluation period. That period is
 * measured from the stored start time, or from now on first use. start also registers a receiver
 * for the alarm's broadcast. When the alarm fires, or start finds the period already over, an
 * EvaluationExpiredEvent is posted on the RxBus, and stop cancels the alarm and unregisters the
 * receiver.
 */
package com.ralsaren.bluetooth.messenger.evaluation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.ralsaren.bluetooth.messenger.evaluation.storage.AbstractStartTimeStorage;
import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.EvaluationExpiredEvent;

import org.slf4j.LoggerFactory;

public class EvaluationTimer {

    private final Context mContext;
    private final AlarmManager mAlarmManager;
    private PendingIntent mAlarmIntent;
    private BroadcastReceiver mAlarmWakeupBroadcastReceiver;
    private final AbstractStartTimeStorage mStartTimeStorage;
    private static final String ACTION_TIMEOUT = "com.ralsaren.bluetooth.messenger.free.evaluation.TIMEOUT";

    public EvaluationTimer(@NonNull final Context context, @NonNull final AbstractStartTimeStorage startTimeStorage) {
        mContext = context;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mStartTimeStorage = startTimeStorage;
    }

    public void start() {
        if (mStartTimeStorage.isExpired()) {
            timeout();
        } else {
            // Worked example: with a 600000 ms period and a start time stored 200000 ms ago, delay
            // becomes 400000 ms; with no start time stored, now is recorded and the full 600000 ms
            // is used.
            long delay = mStartTimeStorage.getEvaluationPeriod();
            Long startTime = mStartTimeStorage.getStartTime();
            // A stored -1 is handled the same as having no start time.
            if (startTime == -1) {
                startTime = null;
            }
            if (startTime == null) {
                mStartTimeStorage.putStartTime();
            } else {
                delay = startTime + delay - System.currentTimeMillis();
            }

            // The receiver is registered only once, so repeated start calls reuse it until stop
            // unregisters it.
            if (mAlarmWakeupBroadcastReceiver == null) {
                mAlarmWakeupBroadcastReceiver = new AlarmWakeupReceiver();
                final IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_TIMEOUT);

                mContext.registerReceiver(mAlarmWakeupBroadcastReceiver, filter);
            }
            Intent i = new Intent(ACTION_TIMEOUT);
            // Request code 0 with no flags, so an equal intent yields an equal pending intent, and
            // set replaces any alarm already scheduled with it.
            mAlarmIntent = PendingIntent.getBroadcast(mContext, 0, i, 0);
            // The alarm counts elapsed time since boot and wakes the device when it fires.
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delay, mAlarmIntent);
        }

    }

    public Long getRemaningTime() {
        return mStartTimeStorage.getRemainingTime();
    }

    public Long prolongueTimerAtRemanningTime() {
        return mStartTimeStorage.prolongueTimerAtRemanningTime();
    }

    private void timeout() {
        RxBus.get().getObserver().onNext(new EvaluationExpiredEvent());
        stop();
    }

    private final class AlarmWakeupReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoggerFactory.getLogger(getClass()).debug(intent.getAction());
            timeout();
        }
    }

    /**
     * Each step checks its field for null and then clears it, so calls after the first do nothing.
     */
    public void stop() {
        if (mAlarmIntent != null) {
            mAlarmManager.cancel(mAlarmIntent);
            mAlarmIntent.cancel();
            mAlarmIntent = null;
        }
        if (mAlarmWakeupBroadcastReceiver != null) {
            mContext.unregisterReceiver(mAlarmWakeupBroadcastReceiver);
            mAlarmWakeupBroadcastReceiver = null;
        }
    }

    /**
     * Delegates the reset to the storage and leaves a scheduled alarm in place.
     */
    public void resetInterval() {
        mStartTimeStorage.resetEvalData();
    }

}
