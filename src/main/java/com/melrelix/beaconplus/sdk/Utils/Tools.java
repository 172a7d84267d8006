/*
 * Converts between byte arrays and hex strings, and reads bytes as an unsigned big-endian number.
 */
package com.melrelix.beaconplus.sdk.Utils;

public class Tools {

    /**
     * Two hex chars (either case) to one byte. Throws NumberFormatException on a non-hex char.
     */
    public static byte[] hexStringToByte(String hex) {
        // An odd-length string drops its last char, so "abc" gives the single byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Two lower-case hex chars per byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Big-endian, unsigned.
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // {0x01, 0xFF} gives 0x01FF = 511; with more than four bytes the earliest ones shift
            // out.
            value = value << 8 | (b & 0xFF);
        }
        return value;
    }
}
