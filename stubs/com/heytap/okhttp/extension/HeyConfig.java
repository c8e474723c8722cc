// Stand-in for HeyTap's OkHttp extension config (com.heytap.okhttp.extension.HeyConfig), an
// outside SDK: its Builder makes a config for a context.
package com.heytap.okhttp.extension;

import android.content.Context;

public final class HeyConfig {
    private final Context context;

    private HeyConfig(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public static final class Builder {
        public HeyConfig build(Context context) {
            return new HeyConfig(context);
        }
    }
}
