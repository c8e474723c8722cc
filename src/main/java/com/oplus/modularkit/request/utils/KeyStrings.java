/*
 * Static accessors for the string values used by the request utilities. Most of them pass a
 * literal through EncodeUtils.fixedLength with length 8, either directly or through
 * decodeWithLength. A few return their literal unchanged. No state is held, so the accessors can
 * be called in any order.
 */
package com.oplus.modularkit.request.utils;

/**
 * Holds string constants used by the request utilities.
 */
public class KeyStrings {
    public static String getBlankValue() {
        return "";
    }

    public static String getTokenPrefix() {
        return EncodeUtils.fixedLength("", 8);
    }

    public static String getTokenSuffix() {
        return EncodeUtils.fixedLength("", 8);
    }

    public static String getAccountKey() {
        return EncodeUtils.fixedLength("", 8);
    }

    public static String getSecretKey() {
        return EncodeUtils.fixedLength("", 8);
    }

    public static String getSaltValue() {
        return EncodeUtils.fixedLength("", 8);
    }

    public static String getIvValue() {
        return EncodeUtils.fixedLength("", 8);
    }

    /**
     * The five getDecoded* accessors all call this, so changing the length 8 here changes every
     * one of them at once.
     */
    public static String decodeWithLength(String value) {
        return EncodeUtils.fixedLength(value, 8);
    }

    public static String getHostValue() {
        return "";
    }

    public static String getPathValue() {
        return "";
    }

    public static String getQueryValue() {
        return "";
    }
    /**
     * Unlike getHostValue, this passes its literal through decodeWithLength, so its result depends
     * on EncodeUtils.fixedLength.
     */
    public static String getDecodedHost() {
        return decodeWithLength("");
    }

    public static String getDecodedPath() {
        return decodeWithLength("");
    }

    public static String getDecodedPrefix() {
        return decodeWithLength("");
    }

    public static String getDecodedSalt() {
        return decodeWithLength("");
    }

    public static String getDecodedSuffix() {
        return decodeWithLength("");
    }

    public static String getDigestKey() {
        return EncodeUtils.fixedLength("", 8);
    }

    public static String getCipherKey() {
        return EncodeUtils.fixedLength("", 8);
    }

    public static String getSignKey() {
        return EncodeUtils.fixedLength("", 8);
    }
}
