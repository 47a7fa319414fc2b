/*
 * Reads and writes the first header byte of a TMS message. Bit 7 (from Header) flags extension
 * bytes, bit 6 marks acknowledgement required, bit 5 is a reserved flag, bit 4 is the system flag,
 * and bits 0-4 hold the message type.
 */
package com.ralsaren.enginee.mototrbo.tms;

import com.ralsaren.enginee.mototrbo.Header;

public class TMSFirstHead extends Header {

    private static final byte C_ACK_MASK = 0x40;
    private static final byte C_RES_MASK = 0x20;
    private static final byte C_SYS_MASK = 0x10;
    /**
     * The type mask covers bits 0-4, which include the system bit 0x10, so setType also rewrites
     * isSystem.
     */
    private static final byte C_TYP_MASK = 0x1F;


    public TMSFirstHead(byte _data) {
        super(_data);
    }

    public boolean isAcknowledgementRequired() {
        return (getData() & C_ACK_MASK) == C_ACK_MASK;
    }

    public void setAcknowledgementRequired(boolean value) {
        if (value) {
            setData((byte) (getData() | C_ACK_MASK));
        } else {
            setData((byte) (getData() & ~C_ACK_MASK));
        }
    }

    public boolean isReservedFlag() {
        return (getData() & C_RES_MASK) == C_RES_MASK;
    }

    public void setReservedFlag(boolean value) {
        if (value) {
            setData((byte) (getData() | C_RES_MASK));
        } else {
            setData((byte) (getData() & ~C_RES_MASK));
        }
    }

    public boolean isSystem() {
        return (getData() & C_SYS_MASK) == C_SYS_MASK;
    }

    public byte getType() {
        return (byte) (getData() & C_TYP_MASK);
    }

    public void setType(byte value) {
        // For example, data 0x40 with value 0x1F is first cleared to 0x40, then 0x1F is OR-ed in
        // to give 0x5F, which keeps the acknowledgement bit.
        setData((byte) (getData() & ~C_TYP_MASK));
        setData((byte) (getData() | (byte) (value & C_TYP_MASK)));
    }
}
