/*
 * Evaluation timer that spends a stored remaining time across sessions. start records now as the
 * session start and sets a wall-clock wakeup alarm for that start plus the remaining time. stop
 * cancels the alarm and subtracts the time used since the start from the remaining time. isExpired
 * posts an EvaluationExpiredEvent on the RxBus and stops once the stored time has run out, while
 * isExpiredNonNotificatable only checks. restartExpired and getNotificationID pass straight
 * through to SharedPreferenceEvaluationStorage.
 */
package com.ralsaren.bluetooth.messenger.evaluation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.EvaluationExpiredEvent;

import org.slf4j.LoggerFactory;

public class TMSEvaluationTimer {

    private Context mContext;
    private final SharedPreferenceEvaluationStorage mEvaluationStorage;
    private PendingIntent mAlarmIntent;
    private AlarmManager mAlarmManager;
    public static final String ACTION_TIMEOUT = "com.ralsaren.bluetooth.messenger.free.evaluation.TIMEOUT";

    public TMSEvaluationTimer(@NonNull Context context) {
        mContext = context;
        mEvaluationStorage = new SharedPreferenceEvaluationStorage(context);
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void start() {
        LoggerFactory.getLogger(TMSEvaluationTimer.class).debug("");
        Long remainingTime = mEvaluationStorage.getRemainingTime();
        long startTime = System.currentTimeMillis();

        LoggerFactory.getLogger(getClass()).debug("Session data starts rem=" + remainingTime);

        mEvaluationStorage.putStartTime(startTime);

        Intent i = new Intent(ACTION_TIMEOUT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 with no flags, so repeated starts get an equal pending intent, and set
        // replaces the earlier alarm instead of adding a second one.
        mAlarmIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 1, i, 0);
            // Example: with 900000 ms remaining and a session start of T, the alarm fires at T +
            // 900000 in wall-clock time and wakes the device.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP,
                    startTime + remainingTime, mAlarmIntent);
    }

    public boolean isExpired() {
        boolean res = mEvaluationStorage.isExpired();
        LoggerFactory.getLogger(TMSEvaluationTimer.class).debug(" " + res);
        if (res) {
           timeout();
        }
        return res;
    }

    public boolean isExpiredNonNotificatable() {
        return mEvaluationStorage.isExpired();
    }

    public void putRemaningToZero() {
        mEvaluationStorage.putRemainingTime(0);
    }

    private final class AlarmWakeupReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoggerFactory.getLogger(getClass()).debug(intent.getAction());
            timeout();
        }
    }

    public void stop() {
        LoggerFactory.getLogger(TMSEvaluationTimer.class).debug("");
        // Time is charged only when start set an alarm on this same instance; a stop without a
        // start, or a second stop, leaves the stored time unchanged.
        if (mAlarmIntent != null) {
            mAlarmManager.cancel(mAlarmIntent);
            mAlarmIntent.cancel();
            mAlarmIntent = null;

            long currentTime = System.currentTimeMillis();
            long startTme = mEvaluationStorage.getStartTime();
            long remaining = mEvaluationStorage.getRemainingTime();
            // Example: 900000 ms remaining and a 300000 ms session leave 600000 ms; a session
            // longer than the remaining time stores a negative value, which isExpired treats as
            // expired.
            mEvaluationStorage.putRemainingTime(remaining - (currentTime - startTme));
            LoggerFactory.getLogger(getClass()).debug("Session data end curr=" + currentTime
                    + " start=" + startTme + " remaining=" + remaining +
                    " remaning=" + (remaining - (currentTime - startTme)));
        }
    }

    public void restartExpired() {
        if (mEvaluationStorage != null) {
            mEvaluationStorage.restart();
        }
    }

    public int getNotificationID() {
        return mEvaluationStorage.getExpiredNotifId();
    }

    /**
     * stop runs after the event is posted, so the session's elapsed time is still charged when the
     * timer expires.
     */
    private void timeout() {
        RxBus.get().getObserver().onNext(new EvaluationExpiredEvent());
        stop();
    }
}
