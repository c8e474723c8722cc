package util;

import android.content.Context;

/**
 * Certificate fingerprints in the form keytool prints them: upper-case hex bytes joined by ':'.
 */
public final class SignatureHashes {

    private SignatureHashes() {
    }

    /** SHA-256 fingerprint of the package's signing certificate; null if unknown. */
    public static String getHash(Context context, String packageName) {
        byte[] digest = SignatureUtils.digest(context, packageName);
        if (digest == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", digest[i] & 0xFF));
        }
        return sb.toString();
    }
}
