/*
 * An IOException that carries a Kind classifying a Bluetooth failure, plus its own message, which
 * getMessage returns in place of the superclass message. The one-argument factory defaults the
 * kind to NO_BLUETOOTH_FOUND, and the two-argument factory takes any kind.
 */
package com.ralsaren.bluetooth.messenger;

import java.io.IOException;

public class TMSException extends IOException {
    /**
     * ------------------------------------------------------------------------
     * INSTANCE VARIABLES
     * ------------------------------------------------------------------------
     */
    private final Kind kind;
    private final String mMessage;

    /**
     * ------------------------------------------------------------------------
     * CREATORS
     * ------------------------------------------------------------------------
     */
    public static TMSException bluettothError(final String message) {
        return new TMSException(message, Kind.NO_BLUETOOTH_FOUND);
    }

    public static TMSException bluettothError(final String message, Kind kind) {
        return new TMSException(message, kind);
    }

    /**
     * The superclass is built without a message, so mMessage is the only message reported; kind is
     * stored as given, including null.
     */
    public TMSException(final String message, Kind kind) {
        this.kind = kind;
        mMessage = message;
    }

    public enum Kind {
        BLUETOOTH_OFF,
        BLUETOOTH_CONNECTION_ERROR,
        NO_BLUETOOTH_FOUND,
        BLUETOOTH_PAN_ERROR,

    }

    /**
     * ------------------------------------------------------------------------
     * QUERY METHODS
     * ------------------------------------------------------------------------
     */

    public Kind getKind() {
        return kind;
    }

    /**
     * ------------------------------------------------------------------------
     * INHERITED METHODS
     * ------------------------------------------------------------------------
     */

    @Override
    public String getMessage() {
        // Returns the stored message as is, even when it is null.
        return mMessage;
    }
}
