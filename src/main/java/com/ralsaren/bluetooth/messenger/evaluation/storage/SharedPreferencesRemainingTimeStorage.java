/*
 * Keeps the remaining-time countdown under a single key in the application's default shared
 * preferences. A read falls back to MAX_REMAINING when the key is absent. Both methods go through
 * the application context and quietly do nothing, or return null, when no context is available.
 */
package com.ralsaren.bluetooth.messenger.evaluation.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

public class SharedPreferencesRemainingTimeStorage extends AbstractRemainingTimeStorage {

    private static final String PREF_TAG = "remaningTime";

    public SharedPreferencesRemainingTimeStorage(final Context context) {
        super(context);
    }

    @Override
    public Long getRemainingTimeMillis() {
        final Context context = getContext();
        if (context != null) {
            final Context appContext = context.getApplicationContext();
            if (appContext != null) {
                final SharedPreferences prefs = getDefaultSharedPrefs();
                if (prefs != null) {
                    // An absent key yields 10000, so this store reports full time until written,
                    // and never null while a context exists.
                    return prefs.getLong(PREF_TAG, AbstractRemainingTimeStorage.MAX_REMAINING);
                }
            }
        }
        return null;
    }

    @Override
    public void putRemainingTimeMillis(final long remaningTime) {
        final SharedPreferences prefs = getDefaultSharedPrefs();
        if (prefs != null) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in the same process already sees the new value.
            prefs.edit().putLong(PREF_TAG, remaningTime).apply();
        }
    }

    @Nullable
    private SharedPreferences getDefaultSharedPrefs() {
        final Context context = getContext();
        if (context != null) {
            final Context appContext = context.getApplicationContext();
            if (appContext != null) {
                return PreferenceManager.getDefaultSharedPreferences(appContext);
            }
        }
        return null;
    }
}
