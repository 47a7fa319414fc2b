/*
 * Base for stores that keep a countdown of remaining milliseconds. Subclasses supply the read and
 * the write, and this class derives expiry and the reset from those two methods.
 */
package com.ralsaren.bluetooth.messenger.evaluation.storage;

import android.content.Context;
import android.support.annotation.Nullable;

public abstract class AbstractRemainingTimeStorage {

    /**
     * Ten seconds (10 * 1000 = 10000 milliseconds), the value that resetRemaningToMax writes.
     */
    public static final long MAX_REMAINING = 10*1000;
    protected Context mContext;

    public AbstractRemainingTimeStorage(final Context context) {
        this.mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    public boolean isExpired() {
        final Long remainningTime = getRemainingTimeMillis();

        // A store that was never written counts as expired, as does any value at or below zero.
        return remainningTime == null || remainningTime <= 0;
    }

    /**
     * Returns remainning time or NULL if time was not yet initialized
     */
    @Nullable
    public abstract Long getRemainingTimeMillis();
    public abstract void putRemainingTimeMillis(final long remaining);

    public void resetRemaningToMax() {
        putRemainingTimeMillis(MAX_REMAINING);
    }
}
