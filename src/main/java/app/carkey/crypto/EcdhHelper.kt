package app.carkey.crypto

import android.annotation.SuppressLint
import ecc.EcKeyPair
import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.math.ec.custom.sec.SecP256R1Curve

/**
 * Provides utility methods for Elliptic Curve Cryptography (ECC) operations:
 * 1. Random byte generation
 * 2. D-H public key calculation - derive public key from private key
 * 3. D-H shared secret calculation
 */
class EcdhHelper {
    companion object {

        /**
         * Generate a random byte array of specified size.
         */
        @SuppressLint("SecureRandomFixDetector")
        fun randomBytes(size: Int): ByteArray {
            // A size of 0 returns an empty array. A negative size throws
            // NegativeArraySizeException.
            val sampleInput = ByteArray(size)
            val secureRandom =  SecureRandom()
            val seedBytes = ByteArray(20)
            secureRandom.nextBytes(seedBytes);
            // setSeed adds to the existing seed rather than replacing it.
            secureRandom.setSeed(seedBytes)
            secureRandom.nextBytes(sampleInput)

            return sampleInput
        }

        /**
         * Calculate D-H shared secret.
         *
         * Steps:
         * 1. Create the other party's point from X,Y coordinates
         * 2. Multiply it by the own private scalar
         * 3. Take the X coordinate of the result
         * 4. If secret > 32 bytes, truncate to 32 bytes
         *
         * @param x_others Other party's ECPoint X coordinate
         * @param y_others Other party's ECPoint Y coordinate
         * @param sCurcTask Own private key as bytes
         * @return Shared secret, or null on error
         */
        fun computeSharedSecret(x_others: ByteArray, y_others: ByteArray, sCurcTask: ByteArray): ByteArray? {
            // Signum 1 reads the coordinates as unsigned, so leading bytes of 0x80 or more do not
            // make them negative.
            val X_Point = BigInteger(1, x_others)
            val Y_Point = BigInteger(1, y_others)
            try {
                val secCurve = SecP256R1Curve()
                val sender = secCurve.validatePoint(X_Point, Y_Point)
                val sk = sender.multiply(BigInteger(1, sCurcTask)).normalize()
                // The X coordinate is positive, so toByteArray returns 33 bytes when its top bit
                // is set. The leading 0x00 sign byte is skipped. When X is below 2^248 it has
                // fewer than 32 bytes and is left-padded with zeros, so the result is always 32 bytes.
                val encodedSk = sk.affineXCoord.toBigInteger().toByteArray()
                if (encodedSk.size > 32) {
                    val trimmedSk = ByteArray(32)
                    System.arraycopy(encodedSk, 1, trimmedSk, 0, 32)
                    return trimmedSk
                }
                val paddedSk = ByteArray(32)
                System.arraycopy(encodedSk, 0, paddedSk, 32 - encodedSk.size, encodedSk.size)
                return paddedSk
            } catch (e: IllegalArgumentException) {
                // the other party's point is not on the curve
                e.printStackTrace()
            }
            return null
        }

        /**
         * Calculate public key from private key.
         *
         * Steps:
         * 1. Create BigInteger from private key bytes
         * 2. Multiply the curve's generator point by the private scalar
         * 3. Extract X,Y coordinates, each truncated to 32 bytes if longer
         *
         * @param sCurcTask Private key as bytes
         * @return EcKeyPair with X,Y coordinates, or null on error
         */
        fun derivePublicPoint(sCurcTask: ByteArray): EcKeyPair? {
            val mCurcTask = BigInteger(1, sCurcTask)
            try {
                val receiver = org.bouncycastle.asn1.sec.SECNamedCurves.getByName("secp256r1").g
                val point = receiver.multiply(mCurcTask).normalize()
                val ecPublicKeyInfo = EcKeyPair()
                val encodedPoint = point.affineXCoord.toBigInteger().toByteArray()
                // Trimming follows the same rule as in computeSharedSecret: a 33-byte value loses
                // its leading sign byte. A value shorter than 32 bytes is left-padded with zeros, and
                // the same applies to Y.
                if (encodedPoint.size > 32) {
                    val trimmedPoint = ByteArray(32)
                    System.arraycopy(encodedPoint, 1, trimmedPoint, 0, 32)
                    ecPublicKeyInfo.setX(trimmedPoint)
                } else {
                    val paddedPoint = ByteArray(32)
                    System.arraycopy(encodedPoint, 0, paddedPoint, 32 - encodedPoint.size, encodedPoint.size)
                    ecPublicKeyInfo.setX(paddedPoint)
                }
                val encodedY = point.affineYCoord.toBigInteger().toByteArray()
                if (encodedY.size > 32) {
                    val trimmedY = ByteArray(32)
                    System.arraycopy(encodedY, 1, trimmedY, 0, 32)
                    ecPublicKeyInfo.setY(trimmedY)
                } else {
                    val paddedY = ByteArray(32)
                    System.arraycopy(encodedY, 0, paddedY, 32 - encodedY.size, encodedY.size)
                    ecPublicKeyInfo.setY(paddedY)
                }
                return ecPublicKeyInfo
            } catch (e: IllegalArgumentException) {
                // a zero or out-of-range private value
                e.printStackTrace()
            }
            return null
        }

    }
}
