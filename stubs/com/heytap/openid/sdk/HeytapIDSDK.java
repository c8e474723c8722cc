// Stand-in for the OpenID SDK com.heytap.openid.sdk.HeytapIDSDK: init, the one member the app calls
// (OpenIdUtils.initSdk), keeps the app's context, as the SDK does for its later id queries.
package com.heytap.openid.sdk;

import android.content.Context;

public final class HeytapIDSDK {
    private static volatile Context sContext;

    private HeytapIDSDK() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }
}
