/*
 * Starts the open-ID SDK from a Context and declares a callback type that receives an ouid string.
 */
package com.jalrovik.utils;

import android.content.Context;

import com.heytap.openid.sdk.HeytapIDSDK;

public class OpenIdUtils {
    public static void initSdk(Context context) {
        HeytapIDSDK.init(context);
    }

    public interface GetOpenIdListener {

        void getOuid(String ouid);
    }

}
