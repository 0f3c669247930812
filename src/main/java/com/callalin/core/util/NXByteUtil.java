package com.callalin.core.util;

public class NXByteUtil {

    /**
     * Two lower-case hex digits a byte: {0x0a, 0xff} gives "0aff".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
