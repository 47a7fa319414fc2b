/*
 * Tracks an evaluation window as a stored start timestamp plus a fixed period in milliseconds.
 * Subclasses only read and write the start value. Expiry, remaining time, prolonging and reset are
 * all computed here from getStartTime and System.currentTimeMillis.
 */
package com.ralsaren.bluetooth.messenger.evaluation.storage;

import android.content.Context;

public abstract class AbstractStartTimeStorage {

    private final Context mContext;
    private final long mEvalPeriod;

    public AbstractStartTimeStorage(final Context context, final long evaluationPeriod) {
        this.mContext = context;
        this.mEvalPeriod = evaluationPeriod;
    }

    protected Context getContext() {
        return mContext;
    }

    public long getEvaluationPeriod() {
        return mEvalPeriod;
    }

    /**
     * Returns start time or null if it was not initialized yet
     */
    public abstract Long getStartTime();
    public abstract void putStartTime();
    public abstract void putStartTime(Long remaining);

    public boolean isExpired() {
        final Long startTime = getStartTime();

        // A start that was never stored is not expired, and the period must be strictly exceeded,
        // so at exactly mEvalPeriod elapsed the window is still open.
        return startTime != null && (System.currentTimeMillis() - startTime) > mEvalPeriod;
    }

    public Long getRemainingTime() {
        if (!isExpired()) {
            final Long startTime = getStartTime();
            if (startTime != null) {
                final long now = System.currentTimeMillis();
                // Example: start 1000, period 60000 and now 31000 give 61000 - 31000 = 30000 ms
                // left.
                return (startTime + mEvalPeriod) - now;
            }
        }
        return null;
    }

    /**
     * Passes the remaining milliseconds to putStartTime(Long) and returns them. Nothing is written
     * when the result is null.
     */
    public Long prolongueTimerAtRemanningTime() {
        final Long remaining = getRemainingTime();
        if (remaining != null) {
            putStartTime(remaining);
        }
        return remaining;
    }

    public void resetEvalData() {
        // Writes -1 as the start value. The preferences store reads any value at or below zero
        // back as null.
        putStartTime(Long.valueOf(-1L));
    }


}
