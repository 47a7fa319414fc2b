/*
 * Holds a message's text body as a string, decoded from and encoded to UTF-16LE with no length
 * prefix or terminator.
 */
package com.ralsaren.enginee.mototrbo.tms;

import java.nio.charset.Charset;
import java.util.Arrays;

public class TMSPayload {
    private static final Charset CHARSET_UTF_16LE = Charset.forName("UTF-16LE");
    private String m_text;

    public TMSPayload() {
        m_text = "";
    }

    public TMSPayload(byte[] buffer, int offset) {
        // Takes everything from offset to the end of the buffer as UTF-16LE text.
        m_text = new String(Arrays.copyOfRange(buffer, offset, buffer.length), CHARSET_UTF_16LE);
    }

    public String getText() {
        return m_text;
    }

    public void setText(String text) {
        m_text = text;
    }

    public byte[] render() {
        // Ordinary text takes two bytes per character, so "Hi" renders as 48 00 69 00.
        return CHARSET_UTF_16LE.encode(m_text).array();
    }
}
