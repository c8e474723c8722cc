// Stand-in for the vendor's native request-signing SDK (com.heytap.cdo.OcsTool, a JNI library no
// registry serves) that HeaderUtils signs the cloud requests with. It reports itself loaded and
// signs with HMAC-SHA256 under a key of its own: b() the app key id, c() the sign over the
// signing string, d() the sg over the request's method, path and the factors given.
package com.heytap.cdo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.Request;

public final class OcsTool {
    private static final OcsTool INSTANCE = new OcsTool();
    private static final byte[] KEY = "ocs-stand-in-signing-key".getBytes(StandardCharsets.UTF_8);

    public static OcsTool get() {
        return INSTANCE;
    }

    /** Whether the native library is loaded. */
    public boolean ls() {
        return true;
    }

    /** The app key ("oak") for an app id. */
    public static String b(String appId) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(concat(KEY, appId))).substring(0, 32);
    }

    /** The sign over the first len chars of data. */
    public static String c(String data, int len) throws Exception {
        return hex(hmac(data.substring(0, Math.min(len, data.length()))));
    }

    /** The sg over the request method, the encoded path+query, the factor and the sign. */
    public static String d(Request request, String encodedPath, String factor, String sign) throws Exception {
        return hex(hmac(request.method() + "\n" + encodedPath + "\n" + factor + "\n" + sign));
    }

    private static byte[] hmac(String s) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] concat(byte[] a, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
