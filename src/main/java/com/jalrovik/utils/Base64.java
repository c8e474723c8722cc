package com.jalrovik.utils;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks), as the cloud and the key records use.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Throws IllegalArgumentException when encoded is not valid Base64.
     */
    public static byte[] decode(String encoded) {
        return java.util.Base64.getDecoder().decode(encoded);
    }
}
