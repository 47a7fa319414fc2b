/*
 * Keeps the evaluation state in the app's default shared preferences: the remaining time, the
 * running session's start time, a stop time and the expired notification's id. A missing remaining
 * time reads as MAX_REMAINING, which is 900000 ms (15 minutes), and a missing start time reads as
 * the current time. Every access goes through the application context; when none is available,
 * reads return their defaults and writes are dropped.
 */
package com.ralsaren.bluetooth.messenger.evaluation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

public class SharedPreferenceEvaluationStorage {
    private static final String START_TIME = "start_time";
    private static final String REMAINING_TIME = "remaining_time";
    private static final String NOTIF_NUM = "expired_notification_id";
    private static final String STOP_TIME = "stop_time";
    public static final long MAX_REMAINING = 15 * 60 *1000;
    public static final int NOTIF_ID = -101;

    private Context mContext;

    public SharedPreferenceEvaluationStorage(Context context) {
        mContext = context;
    }

    public Long getStartTime() {
        SharedPreferences sp = getDefaultSharedPrefs();
        // Defaulting to the current time means a caller that never stored a start time sees zero
        // elapsed time.
        return  sp != null ? sp.getLong(START_TIME, System.currentTimeMillis()) : System.currentTimeMillis();
    }

    public Long getRemainingTime() {
        SharedPreferences sp = getDefaultSharedPrefs();
        return sp != null ? sp.getLong(REMAINING_TIME, MAX_REMAINING) : MAX_REMAINING;
    }

    public void putStartTime(long time) {
        SharedPreferences sp = getDefaultSharedPrefs();
        if (sp != null) {
            // apply writes to disk asynchronously, but the in-memory preferences update at once,
            // so a read straight afterwards sees the new value.
            sp.edit().putLong(START_TIME, time).apply();
        }
    }

    public void putRemainingTime(long time) {
        SharedPreferences sp = getDefaultSharedPrefs();
        if (sp != null) {
            sp.edit().putLong(REMAINING_TIME, time).apply();
        }

    }

    void putExpiredNotificationId(int notifId) {
        SharedPreferences sp = getDefaultSharedPrefs();
        if (sp != null) {
            sp.edit().putInt(NOTIF_NUM, NOTIF_ID).apply();
        }
    }

    int getExpiredNotifId() {
        SharedPreferences sp = getDefaultSharedPrefs();
        return sp != null ? sp.getInt(NOTIF_NUM, -1) : -1;
    }


    public void putStopTime() {
        long stopTime = System.currentTimeMillis();
        SharedPreferences sp = getDefaultSharedPrefs();
        if(sp != null){
            sp.edit().putLong(STOP_TIME, stopTime).apply();
        }
    }

    public boolean isExpired() {
        // Zero counts as expired, as do negative values, which are stored when a session runs past
        // the remaining time.
        return getRemainingTime() <= 0;
    }
    /**
     * Restores the full 15-minute allowance and removes the start time, so a later read defaults
     * to now, then records the expired notification's id so it can be cleared.
     */
    public void restart(){
        putRemainingTime(MAX_REMAINING);
        SharedPreferences sp = getDefaultSharedPrefs();
        if (sp != null) {
            sp.edit().remove(START_TIME).apply();
        }
        putExpiredNotificationId(NOTIF_ID);
    }

    @Nullable
    private SharedPreferences getDefaultSharedPrefs() {
        if (mContext != null) {
            Context appContext = mContext.getApplicationContext();
            if (appContext != null)
                return PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        return null;
    }
}
