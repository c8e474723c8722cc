// Stand-in for the device-id (OAID) SDK com.oplus.stdid.sdk.StdIDSDK: the ids are derived from the
// device's ANDROID_ID and the asking package, so one app on one device always gets the same ones.
package com.oplus.stdid.sdk;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import stdid.StdIdConfig;

public final class StdIDSDK {
    private static volatile boolean sInited;

    private StdIDSDK() {
    }

    /** the ids asked for; a() is the OAID, b() the VAID, c() the AAID, null when not asked */
    public static final class StdIds {
        private final String oaid;
        private final String vaid;
        private final String aaid;

        StdIds(String oaid, String vaid, String aaid) {
            this.oaid = oaid;
            this.vaid = vaid;
            this.aaid = aaid;
        }

        public String a() {
            return oaid;
        }

        public String b() {
            return vaid;
        }

        public String c() {
            return aaid;
        }
    }

    public static void init(Context context) {
        sInited = context != null;
    }

    public static boolean isSupported() {
        return sInited;
    }

    public static StdIds getStdIds(Context context, int types) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String device = androidId == null ? "" : androidId;
        String oaid = (types & StdIdConfig.TYPE_OAID) != 0 ? hash("oaid:" + device) : null;
        String vaid = (types & StdIdConfig.TYPE_VAID) != 0 ? hash("vaid:" + device + context.getPackageName()) : null;
        String aaid = (types & StdIdConfig.TYPE_AAID) != 0 ? hash("aaid:" + device + context.getPackageName()) : null;
        return new StdIds(oaid, vaid, aaid);
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
