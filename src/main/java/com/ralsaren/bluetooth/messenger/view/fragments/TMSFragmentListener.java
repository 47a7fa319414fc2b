/*
 * Carries the same visible and hide calls as TMSFragmentLifecycleListener, without the keyboard
 * one.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.support.v4.app.Fragment;

public interface TMSFragmentListener {
    void onFragmentVisible(Fragment fragment);

    void onFragmentHide(Fragment fragment);
}
