package com.ralsaren.bluetooth.messenger.model.util;

/**
 * Integer codes stored in message and radio columns; changing a value breaks rows already saved
 * with the old one.
 */
public class DatabaseContstants {
    public static final int TYPE_GROUP = 0;
    public static final int TYPE_RADIO = 1;
    public static final int TYPE_DISPATCHER = 2;

    public static final int TYPE_UNKNOWN = 3;
    /**
     * TYPE_ codes are used as dialog and sender types; outgoing messages use TYPE_LOCAL (4) as
     * sender type, and a message's dialog type is the type of the radio it is exchanged with.
     */
    public static final int TYPE_LOCAL = 4;
    public static final int TYPE_BT = 5;
    public static final int TYPE_USB = 6;
    public static final int TYPE_AUTO_DETECT = 7;

    /**
     * Send status progression for outgoing messages; incoming messages are stored with
     * MSG_NO_STATUS.
     */
    public static final int MSG_NO_STATUS = 0;
    public static final int MSG_ATTEMPTED = 1;
    public static final int MSG_SENT = 2;
    public static final int MSG_DELIVERED = 3;
    public static final int MSG_ERROR = 4;

    public static final int GPS_NONE = 0;
    public static final int GPS_OK = 1;
    public static final int GPS_VOID = 2;

    public static final String GROUP_SYSTEM_ID_INTERCOM = "23AF51C6-540D-4219-B7B7-1106A5040EE1";

    private DatabaseContstants() {
    }
}
