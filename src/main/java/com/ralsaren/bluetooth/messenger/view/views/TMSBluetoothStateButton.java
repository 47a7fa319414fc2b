/*
 * An image button that shows one of two drawable selectors depending on whether Bluetooth is
 * connected, and mirrors that flag in the view's activated state.
 */
package com.ralsaren.bluetooth.messenger.view.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.ralsaren.bluetooth.messenger.R;

public class TMSBluetoothStateButton extends ImageButton {

    private boolean isBluetoothConnected = false;

    public TMSBluetoothStateButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TMSBluetoothStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TMSBluetoothStateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Runs while the field is still false, so a new button starts with the off selector, replacing
     * any image set through XML attributes.
     */
    private void init(Context context, AttributeSet attributeSet, int defStyle) {
        changeImageResourceByState();
    }

    public void setBluetoothConnected(boolean isBluetoothConnected) {
        this.isBluetoothConnected = isBluetoothConnected;
        changeImageResourceByState();
        // Activated is set as well, so the selector drawables can react to the connected state.
        setActivated(isBluetoothConnected);
    }

    public boolean isBluetoothConnected() {
        return isBluetoothConnected;
    }

    private void changeImageResourceByState() {
        setImageResource(isBluetoothConnected ? R.drawable.toolbar_button_bluetooth_on_selector : R.drawable.toolbar_button_bluetooth_off_selector);
    }
}
