package com.ralsaren.bluetooth.messenger.eventbus.events;

/**
 * Apply for notification about changes of a user font scale preference
 */
public class FontSizeChangedEvent {

    private int mScaleFactor;

    /**
     * The scale factor is stored as given, with no range check.
     */
    public FontSizeChangedEvent(int scaleFactor) {
        mScaleFactor = scaleFactor;
    }

    public int getScaleFactor() {
        return mScaleFactor;
    }
}
