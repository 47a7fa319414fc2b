/*
 * Turns bytes into uppercase hex, two characters per byte with the high nibble first.
 */
package com.ralsaren.shared.common;

public class ConverterString {
    private static final char[] C_HEX = "0123456789ABCDEF".toCharArray();

    public static String arrayToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking undoes sign extension. For example, byte -1 shifts to -1 and masks to 15 on
            // both halves, giving "FF".
            sb.append(C_HEX[(b >> 4) & 0x0F]).append(C_HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
