package com.oplus.modularkit.request.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * A value OkHttp accepts as a header: printable ASCII stays, anything else is URL-encoded.
     */
    public static String formatHeaderValue(String value) {
        if (value == null) {
            return "";
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                return URLEncoder.encode(value, StandardCharsets.UTF_8);
            }
        }
        return value;
    }
}
