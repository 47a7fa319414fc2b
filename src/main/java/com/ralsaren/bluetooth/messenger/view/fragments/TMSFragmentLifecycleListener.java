/*
 * Lets a host hear when a fragment becomes visible, is hidden, or hides its keyboard;
 * TMSEvaluationExpiredFragment calls the first two.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.support.v4.app.Fragment;

public interface TMSFragmentLifecycleListener {
    void onFragmentVisible(Fragment fragment);

    void onFragmentHide(Fragment fragment);

    void onFragmentKeyboardHide(Fragment fragment);
}
