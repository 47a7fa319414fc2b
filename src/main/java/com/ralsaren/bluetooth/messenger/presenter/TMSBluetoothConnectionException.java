/*
 * IOException carrying an integer error code: ERROR_NO_CONNECTION (100) or ERROR_BT_OFF (101)
 * through the two-argument constructor, or -1 from the no-argument one.
 */
package com.ralsaren.bluetooth.messenger.presenter;

import java.io.IOException;

public class TMSBluetoothConnectionException extends IOException {

    public static final int ERROR_NO_CONNECTION = 100;

    public static final int ERROR_BT_OFF        = 101;

    private int errorCode;

    public TMSBluetoothConnectionException(){
        super();
        errorCode = -1;
    }

    public TMSBluetoothConnectionException(String msg, int code){
        super(msg);
        errorCode = code;
    }
}
