/*
 * Keeps the evaluation start time under one key in the application's default shared preferences.
 * Values at or below zero, including the absent-key default and the -1 from resetEvalData, read
 * back as null.
 */
package com.ralsaren.bluetooth.messenger.evaluation.storage;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPreferencesStartTimeStorage extends AbstractStartTimeStorage {

    private static final String PREF_TIME_START = "startTime";

    public SharedPreferencesStartTimeStorage(final Context context, final long evaluationPeriod) {
        super(context, evaluationPeriod);
    }

    @Override
    public Long getStartTime() {
        // Unlike the remaining-time store there is no context check, so a null context throws
        // NullPointerException here and in both puts.
        final long startTime = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getLong(PREF_TIME_START, -1);
        // Zero and negative values, including the -1 default, mean never started.
        if (startTime > 0) {
            return startTime;
        }
        else {
            return null;
        }
    }

    @Override
    public void putStartTime() {
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putLong(PREF_TIME_START, System.currentTimeMillis()).apply();
    }

    @Override
    public void putStartTime(final Long remaining) {
        // A null argument throws NullPointerException when it is unboxed for putLong.
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putLong(PREF_TIME_START, remaining).apply();
    }
}
