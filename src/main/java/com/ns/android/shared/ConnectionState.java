/*
 * Pairs a ConnectivityManager network type with a connected flag; both public fields are set by
 * the constructor.
 */
package com.ns.android.shared;

public class ConnectionState {

    public boolean isConnected = true;
    public int mType;

    public ConnectionState(int type,  boolean connected) {
        mType = type;
        isConnected = connected;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public int getType() {
        return mType;
    }
}
