/*
 * Keeps the evaluation start time in both a file on external storage and the default shared
 * preferences. Both stores are written on every put. The inherited isExpired and
 * prolongueTimerAtRemanningTime work on the combined getStartTime, which is the earlier of the two
 * starts. getRemainingTime is overridden to take the smaller of each store's own remaining time.
 */
package com.ralsaren.bluetooth.messenger.evaluation.storage;

import android.content.Context;

public class MultiStartTimeStorage extends AbstractStartTimeStorage {

    private final SDCardStartTimeStorage mSDCardStartTimeStorage;
    private final SharedPreferencesStartTimeStorage mSharedPreferencesStartTimeStorage;

    public MultiStartTimeStorage(final Context context, final long evaluationPeriod) {
        super(context, evaluationPeriod);

        this.mSDCardStartTimeStorage = new SDCardStartTimeStorage(context, evaluationPeriod);
        this.mSharedPreferencesStartTimeStorage = new SharedPreferencesStartTimeStorage(context, evaluationPeriod);

    }

    @Override
    public Long getStartTime() {

        final Long sdStart = mSDCardStartTimeStorage.getStartTime();
        final Long prefStart = mSharedPreferencesStartTimeStorage.getStartTime();
        // Starting from the preferences value covers the case where only that store has a start.
        Long min = prefStart;
        if (sdStart == null && prefStart == null) {
            //new start
            min = null;
        }
        else if (sdStart != null) {
            if (prefStart == null) {
                min = sdStart;
            }
            else {
                // The earlier start wins. For example, 1000 and 5000 give 1000, which leaves the
                // least time in the window.
                min = Math.min(sdStart,prefStart);
            }
        }
        return min;
    }

    @Override
    public void putStartTime() {
        // Each store reads the clock on its own, so the two saved starts can differ by a few
        // milliseconds. The minimum read keeps the earlier one.
        mSDCardStartTimeStorage.putStartTime();
        mSharedPreferencesStartTimeStorage.putStartTime();
    }

    @Override
    public void putStartTime(final Long startTime) {
        mSDCardStartTimeStorage.putStartTime(startTime);
        mSharedPreferencesStartTimeStorage.putStartTime(startTime);
    }

    @Override
    public Long getRemainingTime() {
        // Each child computes its result from its own start, and returns null when that store has
        // no start or has expired.
        final Long sdRemaning = mSDCardStartTimeStorage.getRemainingTime();
        final Long prefRemaning = mSharedPreferencesStartTimeStorage.getRemainingTime();
        Long min = prefRemaning;
        if (sdRemaning == null && prefRemaning == null) {
            min = null;
        }
        else if (sdRemaning != null) {
            if (prefRemaning == null) {
                min = sdRemaning;
            }
            else {
                // Example: 20000 and 35000 remaining give 20000.
                min = Math.min(sdRemaning, prefRemaning);
            }
        }
        return min;
    }

}
