/*
 * Decides whether a calling package may be accepted, either by fixed package-name lists or by
 * hashing the first signing certificate that PackageManager reports and comparing it with values
 * held by the RusManager handler for that package. Each public signer check follows the same path:
 * getSignatureHash loads the package info, firstSignatureHash picks the first signature,
 * sha256Signature digests it and toHex renders lowercase hex. One of three matchers then compares
 * that hex case-insensitively against a different handler lookup. A missing package, missing
 * signature or unavailable digest yields null, and the check returns false.
 */
package com.oplus.cardigitalkey.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.rus.RusManager
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 *@Description: 验签工具类
 *
 */
object AppSignatureVerifier {
    @JvmStatic
    fun isTrustedPackage(packageName: String): Boolean {
        // Compares the name against three fixed names only; no signature is consulted.
        return packageName == "com.jalrovik.wallet" ||
                packageName == "com.heytap.opluscarlink" ||
                packageName == "com.oplus.cardigitalkey"
    }

    /**
     * Checks whether the given package's signing certificate hash matches the RUS-registered value
     * for that package.
     */
    fun isRusSigner(context: Context, packageName: String): Boolean {
        val actualHash = getSignatureHash(context, packageName) ?: return false
        return matchesRusName(context, actualHash, packageName)
    }

    fun isWhitelistedPackage(packageName: String): Boolean {
        if (packageName == "com.jalrovik.wallet") return true
        // Also accepts this app's own package name, which is read from the application context at
        // call time.
        if (packageName == AppUtil.getAppContext().packageName) return true
        if (packageName == "com.heytap.accessory") return true
        if (packageName == "com.heytap.tas") return true

        return false
    }

    fun isAllowedSigner(context: Context, packageName: String): Boolean {

        val actualHash =
            if (packageName == "android.uid.system:1000")
                getSignatureHash(context, "com.android.settings")
            else
                getSignatureHash(context, packageName)

        if (actualHash == null) {
            return false
        }

        // Succeeds if any entry in the package's list equals the hash; an empty list gives false.
        return matchesAnyRusName(context, actualHash, packageName)
    }

    fun isKnownSigner(context: Context, packageName: String): Boolean {
        val actualHash = getSignatureHash(context, packageName) ?: return false
        return matchesRusMetadata(context, actualHash, packageName)
    }

    fun isSystemUidPackage(packageName: String): Boolean {
        val context = AppUtil.getAppContext()
        // The name check alone is not enough: the system-uid signer must also match, via the
        // Settings certificate.
        return isAllowedSigner(context, packageName)
                && packageName == "android.uid.system:1000"
    }

    private fun sha256Signature(signature: Signature): String? {
        try {
            // If this digest cannot be obtained, the method returns null, which callers treat as
            // no match.
            val digest = MessageDigest.getInstance("SHA256")
            digest.update(signature.toByteArray())
            val hashBytes = digest.digest()
            return toHex(hashBytes)
        } catch (e: NoSuchAlgorithmException) {
            return null
        }
    }

    private fun getSignatureHash(context: Context, packageName: String): String? {
        val packageInfo = try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
        return firstSignatureHash(packageInfo)
    }

    private fun firstSignatureHash(info: PackageInfo?): String? {
        // Only the first entry counts; a null info, a null array or an empty array gives null.
        return info?.signatures?.firstOrNull()?.let { sha256Signature(it) }
    }

    private fun toHex(bytes: ByteArray): String {
        val builder = StringBuilder()
        for (byte in bytes) {
            // toUByte maps a negative byte such as -1 to 255, so toHexString sees 0..255 and gives
            // "ff" rather than a sign-extended value.
            val part = Integer.toHexString(byte.toUByte().toInt())

            // Pads single digits, so 10 becomes "0a". Every byte therefore gives two characters,
            // and a SHA-256 digest gives 64.
            if (part.length < 2) builder.append("0")

            builder.append(part)
        }

        return builder.toString()
    }

    private fun matchesRusName(context: Context, actualHash: String, packageName: String): Boolean {
        val rusName = RusManager.getInstance(context).handler.getCreateKeySignature(packageName)
        // A null handler value never equals the non-null hash, so a package with no registered
        // value fails.
        return actualHash.lowercase(Locale.ROOT) == rusName?.lowercase(Locale.ROOT)
    }

    private fun matchesAnyRusName(
        context: Context,
        actualHash: String,
        packageName: String
    ): Boolean {
        val rusNames = RusManager.getInstance(context).handler.getCccSignaturesByPackage(packageName)
        for (rusName in rusNames) {
            if (rusName.lowercase(Locale.ROOT) == actualHash.lowercase(Locale.ROOT)) return true
        }

        return false
    }

    private fun matchesRusMetadata(context: Context, actualHash: String, packageName: String): Boolean {
        val rusMetadata = RusManager.getInstance(context).handler.getSignatureByPackage(packageName)
        return actualHash.lowercase(Locale.ROOT) == rusMetadata?.lowercase(Locale.ROOT)
    }
}
