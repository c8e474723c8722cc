package com.oplus.modularkit.request.utils;

import android.content.Context;

import com.jalrovik.utils.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

public final class OpenIDHelper {
    private OpenIDHelper() {
    }

    /**
     * The device's open id (OAID) as the "oaid" header, in a map the caller may change.
     */
    public static Map<String, String> getOpenIdHeader(Context context) {
        Map<String, String> headers = new HashMap<>();
        if (context != null) {
            headers.put("oaid", DeviceUtil.getOaid(context));
        }
        return headers;
    }
}
