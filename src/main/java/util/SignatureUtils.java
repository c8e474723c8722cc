/*
 * Looks up an installed package's signing certificates through PackageManager with GET_SIGNATURES,
 * hashes the first one with SHA-256, and gives the digest either as raw bytes to classes in this
 * package or as lower-case hex. Any failure in the lookup or the hashing yields null, and
 * getSignatureDigest passes that null on unchanged.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * SHA-256 digests of an installed package's signing certificate.
 */
public final class SignatureUtils {

    private SignatureUtils() {
    }

    /** Lower-case hex SHA-256 of the package's first signing certificate; null if unknown. */
    public static String getSignatureDigest(Context context, String packageName) {
        byte[] digest = digest(context, packageName);
        if (digest == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xFF turns a negative byte into 0..255 so %02x prints exactly two
            // digits: byte -1 becomes ff, not a sign-extended ffffffff.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    @SuppressWarnings("deprecation")
    static byte[] digest(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            return MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        } catch (Exception e) {
            return null;
        }
    }
}
