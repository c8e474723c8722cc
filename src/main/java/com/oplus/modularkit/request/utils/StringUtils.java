package com.oplus.modularkit.request.utils;

import android.text.TextUtils;

/**
 * Utility class for String processing.
 *
 */
public final class StringUtils {

    /**
     * Retrieve the first maxLen - 1 characters if the value is at least maxLen long.
     *
     * @param value the provided String
     * @param maxLen the length from which the value gets cut
     * @return the substring
     */
    public static String truncate(String value, int maxLen) {
        return TextUtils.isEmpty(value) || value.length() < maxLen ? value : TextUtils.substring(value, 0, maxLen - 1);
    }

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }
}
