/*
 * Mirrors the remaining-time countdown into two stores, a file on external storage and the default
 * shared preferences. Every write goes to both stores. A read returns the smaller of the two
 * values, or whichever one exists, so the countdown is still found when one store is missing.
 */
package com.ralsaren.bluetooth.messenger.evaluation.storage;

import android.content.Context;

public class MultiRemainingTimeStorage extends AbstractRemainingTimeStorage{

    private final SDCardRemainingTimeStorage mSdCardRemaningTimeStorage;
    private final SharedPreferencesRemainingTimeStorage mSharedPreferencesRemaningTimeStorage;

    public MultiRemainingTimeStorage(final Context context) {
        super(context);

        // mContext is already set by the super constructor, so both child stores share the
        // caller's context.
        this.mSdCardRemaningTimeStorage = new SDCardRemainingTimeStorage(mContext);
        this.mSharedPreferencesRemaningTimeStorage = new SharedPreferencesRemainingTimeStorage(mContext);
    }

    @Override
    public Long getRemainingTimeMillis() {
        final Long sdRemaning = mSdCardRemaningTimeStorage.getRemainingTimeMillis();
        final Long prefRemaning = mSharedPreferencesRemaningTimeStorage.getRemainingTimeMillis();
        // Starting from the preferences value covers the case where only that store has a value.
        Long min = prefRemaning;
        if (sdRemaning == null && prefRemaning == null) {
            min = null;
        }
        else if (sdRemaning != null) {
            if (prefRemaning == null) {
                min = sdRemaning;
            }
            else {
                // Example: file 4000 and preferences 7000 give 4000, so the store with less time
                // left wins.
                min = Math.min(sdRemaning, prefRemaning);
            }
        }
        return min;
    }

    @Override
    public void putRemainingTimeMillis(long remaining) {
        mSdCardRemaningTimeStorage.putRemainingTimeMillis(remaining);
        mSharedPreferencesRemaningTimeStorage.putRemainingTimeMillis(remaining);
    }

    @Override
    public void resetRemaningToMax() {
        mSdCardRemaningTimeStorage.resetRemaningToMax();
        mSharedPreferencesRemaningTimeStorage.resetRemaningToMax();
    }
}
