/*
 * Interprets the low seven bits of an extension header byte either as one 7-bit field or as a
 * 2-bit field in bits 5-6 plus a 5-bit field in bits 0-4. Each setter clears its own bits before
 * OR-ing in the masked value, so bit 7 (the extension flag) is never touched, and wider values are
 * cut to fit.
 */
package com.ralsaren.enginee.mototrbo;

public class SubHeader extends Header {
    private static final byte C_RS1_MASK = (byte) 0x60;
    private static final byte C_RS2_MASK = (byte) 0x1F;
    private static final byte C_RS_MASK = (byte) 0x7F;

    public SubHeader(byte _data) {
        super(_data);
    }

    public byte getPart1() {
        return (byte) ((getData() & C_RS1_MASK) >> 5);
    }

    public void setPart1(byte value) {
        setData((byte) (getData() & ~C_RS1_MASK));
        setData((byte) (getData() | (byte) ((value << 5) & C_RS1_MASK)));
    }

    public byte getPart2() {
        return (byte) (getData() & C_RS2_MASK);
    }

    public void setPart2(byte value) {
        setData((byte) (getData() & ~C_RS2_MASK));
        setData((byte) (getData() | (byte) (value & C_RS2_MASK)));
    }

    public byte getPart() {
        return (byte) (getData() & C_RS_MASK);
    }

    public void setPart(byte value) {
        setData((byte) (getData() & (~C_RS_MASK)));
        setData((byte) (getData() | (byte) (value & C_RS_MASK)));
    }

}
