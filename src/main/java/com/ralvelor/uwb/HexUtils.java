/*
 * Static helpers that turn byte, int, float and int-array values into text for logging, plus an
 * in-place byte-array reversal. The hex helpers index one of two digit tables by 4-bit nibbles.
 * The array helpers return null for a null input rather than failing.
 */
package com.ralvelor.uwb;

import java.util.Arrays;

public final class HexUtils {

    private static char[] HEX_DIGITS_UPPER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static String HEX_DIGITS_LOWER = "0123456789abcdef";

    /**
     * Reverses an array of bytes so that reversed[0] = array[array.length-1] etc.
     */
    public static void reverseInPlace(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        // Swaps from both ends toward the middle, so {1,2,3} becomes {3,2,1} and the middle byte
        // stays put. An empty array skips the loop because j starts at -1.
        while (j > i) {
            byte b = array[j];
            array[j--] = array[i];
            array[i++] = b;
        }
    }

    /**
     * Convert a byte array to a lowercase hex string.
     */
    public static String bytesToHex(byte[] data) {

        StringBuffer sb = new StringBuffer();

        if (data == null) {
            return null;
        }

        for (int i = 0; i != data.length; i++) {
            // The 0xff mask stops sign extension, so byte 0xFA gives index 250 >> 4 = 15 ('f')
            // rather than a negative index. The input {0x0A, 0xFF} yields "0aff".
            sb.append(HEX_DIGITS_LOWER.charAt((data[i] & 0xff) >> 4));
            sb.append(HEX_DIGITS_LOWER.charAt(data[i] & 0x0f));
        }

        return sb.toString();
    }

    /**
     * Convert a float array to string.
     */
    public static String floatArrayToString(float[] data) {

        if (data == null) {
            return null;
        } else {
            return Arrays.toString(data);
        }
    }

    /**
     * Convert a int array to String.
     */
    public static String intArrayToString(int[] data) {

        if (data == null) {
            return null;
        } else {
            return Arrays.toString(data);
        }
    }

    public static final String intToLittleEndianHex(int value) {

        byte[] b = new byte[4];

        // The least significant byte comes first, so 0x12345678 becomes "78563412" and 1 becomes
        // "01000000". The & 0x0F masks below undo sign extension of negative bytes.
        b[0] = (byte) (value & 0xFF);
        b[1] = (byte) ((value >> 8) & 0xFF);
        b[2] = (byte) ((value >> 16) & 0xFF);
        b[3] = (byte) ((value >> 24) & 0xFF);

        StringBuilder hexString = new StringBuilder();
        for (byte b1 : b) {
            hexString.append(HEX_DIGITS_UPPER[((b1 >> 4) & 0x0F)]);
            hexString.append(HEX_DIGITS_UPPER[(b1 & 0x0F)]);
        }
        return hexString.toString();
    }
}
