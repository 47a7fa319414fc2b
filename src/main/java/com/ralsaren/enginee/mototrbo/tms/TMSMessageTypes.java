/*
 * Names the TMS message type codes carried in the low five bits of the first header. It turns a
 * code into a label, falling back to "TMSMessageTypes:" plus the decimal value, so 5 gives
 * TMSMessageTypes:5.
 */
package com.ralsaren.enginee.mototrbo.tms;

public class TMSMessageTypes {
    public static final byte TMSServiceAvailability = 0x10;
    public static final byte TMSAcknowledgement = 0x1F;
    public static final byte TMSSimpleText = 0x00;
    public static final byte TMSContact = 0x01;

    private TMSMessageTypes() {

    }

    public static String getName(byte typeID) {
        return typeID == TMSServiceAvailability ? "TMSServiceAvailability" :
                typeID == TMSAcknowledgement ? "TMSAcknowledgement" :
                        typeID == TMSSimpleText ? "TMSSimpleText" :
                                typeID == TMSContact ? "TMSContact" : "TMSMessageTypes:" + typeID;
    }
}
