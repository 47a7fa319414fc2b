/*
 * Wraps one header byte whose top bit (0x80) marks that another header byte follows it, leaving
 * the other seven bits for subclasses to interpret.
 */
package com.ralsaren.enginee.mototrbo;

public class Header {

    private static final byte C_EXT_MASK = (byte) 0x80;
    private byte m_data;

    public Header(byte _data) {
        m_data = _data;
    }

    public byte getData() {
        return m_data;
    }

    public void setData(byte data) {
        m_data = data;
    }

    public boolean isExtentionsExists() {
        return (byte) (m_data & ~0x7F) == C_EXT_MASK;
    }

    public void setExtentionsExists(boolean value) {
        if (value) m_data |= ~0x7F;
        else m_data &= 0x7F;
    }
}
