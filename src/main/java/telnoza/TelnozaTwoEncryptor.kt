package telnoza

import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import org.bouncycastle.math.ec.custom.sec.SecP256R1Curve
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.math.ec.ECAlgorithms
import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.SCrypt
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

@Suppress("MagicNumber", "LongParameterList")
abstract class TelnozaTwoEncryptor(
    private val password: ByteArray,
    private val salt: ByteArray,
    private val cost: Int,
    private val blockSize: Int,
    private val parallelism: Int,
    private val telnozaVersion: ByteArray,
    private val dkaVersion: ByteArray,
) {
    private val keyLength = 80
    private val curve = SecP256R1Curve()
    private val pointM: ECPoint = curve.decodePoint(ByteUtils.hexToBytes("046B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C2964FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5"))
    private val pointN: ECPoint = curve.decodePoint(ByteUtils.hexToBytes("04886E2F97ACE46E55BA9DD7242579F2993B64E16EF3DCAB95AFD497333D8FA12F5FF355163E43CE224E0B0E65FF02AC8E5C7BE09419C785E0CA547D55A12E2D20"))
    private val pointP: ECPoint = curve.decodePoint(ByteUtils.hexToBytes("04D8BBD6C639C62937B04D997F38C3770719C629D7014D49A24B4F98BAA1292B4907D60AA6BFADE45008A636337F5168C64D9BD36034808CD564490B1E656EDBE7"))
    private var confirmationKey1: ByteArray? = null
    private var confirmationKey2: ByteArray? = null
    private var m1: ByteArray? = null
    private var m2: ByteArray? = null
    private var kbleIntro: ByteArray? = null
    private var kbleOobMaster: ByteArray? = null
    private var kenc: ByteArray? = null
    private var kmac: ByteArray? = null
    private var krmac: ByteArray? = null
    private var longTermSharedSecret: ByteArray? = null
    private var z0: BigInteger? = null
    private var z1: BigInteger? = null
    private var w0: BigInteger? = null
    private var w1: BigInteger? = null
    private var scalar: BigInteger? = null
    private var pointX: ECPoint? = null
    private var pointY: ECPoint? = null
    private var pointV: ECPoint? = null
    private var pointW: ECPoint? = null
    private var sessionKeySeed: ByteArray? = null
    private var sessionKeySystem: ByteArray? = null

    /**
     * Sets the scalar value for calculations.
     *
     * @param scalar The scalar value to be set.
     */
    fun setScalar(scalar: BigInteger?) {
        this.scalar = scalar
    }

    /**
     * Computes the confirmation messages M[1] and M[2].
     *
     * M[1] is the CMAC of the uncompressed encoding of point X under Confirmation Key 1,
     * M[2] is the CMAC of the uncompressed encoding of point Y under Confirmation Key 2.
     * Both values are logged for debugging.
     */
    fun computeConfirmations() {
        m1 = ByteArray(16)
        m2 = ByteArray(16)

        val cmac = CMac(AESEngine())

        cmac.init(KeyParameter(confirmationKey1))

        val uncompressedX = pointX!!.getEncoded(false)

        cmac.update(uncompressedX, 0, pointX!!.getEncoded(false).size)

        cmac.doFinal(m1, 0)

        Logger2.debug(
            TAG,
            "calculated M[1] = " + ByteUtils.toHex(m1!!),
        )

        cmac.init(KeyParameter(confirmationKey2))

        val uncompressedPublicKeyPointY = pointY!!.getEncoded(false)

        cmac.update(uncompressedPublicKeyPointY, 0, pointY!!.getEncoded(false).size)

        cmac.doFinal(m2, 0)

        Logger2.debug(TAG, "calculated M[2] = " + ByteUtils.toHex(m2!!))
    }

    /**
     * Derives w0 and w1 from z0 and z1.
     *
     * Each value is reduced modulo (curve order - 1) and then incremented by one.
     */
    fun logW0AndW1() {
        w0 =
            z0!!.mod(
                curve.order.subtract(BigInteger("1")),
            ).add(BigInteger("1"))
        w1 =
            z1!!.mod(
                curve.order.subtract(BigInteger("1")),
            ).add(BigInteger("1"))
    }

    /**
     * Derives the Scrypt values (z0 and z1) using the password and salt.
     * The method also logs the scrypt parameters for debugging.
     */
    fun deriveScryptValues() {
        Logger2.debug(
            TAG,
            "scrypt, salt = ${ByteUtils.toHex(salt)}, nscript = $cost, " +
                "r = $blockSize, p = $parallelism",
        )

        // Calculate Kscrypt = scrypt(password, salt, N, r, p, dkLen)
        val deriveKeys =
            SCrypt.generate(
                password,
                salt,
                cost,
                blockSize,
                parallelism,
                keyLength,
            )!!
        // dkLen = output length of 80 bytes.

        // Split Kscrypt into two 40-byte halves
        z0 = BigInteger(ByteUtils.toHex(deriveKeys.copyOfRange(0, 40)), 16)

        z1 = BigInteger(ByteUtils.toHex(deriveKeys.copyOfRange(40, 80)), 16)
    }

    /**
     * Derives the confirmation keys using the session key seed.
     * The confirmation keys are used for message authentication.
     */
    fun deriveConfirmationKeys() {
        val sha256 = SHA256Digest()
        val hkdf = HKDFBytesGenerator(sha256)

        val hkdfInfo = "ConfirmationKeys".toByteArray(Charsets.UTF_8)
        val keyInfo = hkdfInfo + telnozaVersion + dkaVersion

        val hkdfParam = HKDFParameters(sessionKeySeed, null, keyInfo)
        hkdf.init(hkdfParam)

        val keys = ByteArray(32) // 2 keys of 16 bytes each
        hkdf.generateBytes(keys, 0, 32)

        confirmationKey1 = keys.copyOfRange(0, 16) // Confirmation Key 1
        confirmationKey2 = keys.copyOfRange(16, 32) // Confirmation Key 2
    }

    /**
     * Derives shared keys using the public key points and w0.
     * This method calculates the session key seed and session key system from the digest
     * of the length-prefixed points X, Y, V, W and w0.
     * It also logs the protocol versions for debugging.
     */
    fun deriveSharedKeys() {
        val lengthOfPubKey = ByteUtils.hexToBytes("4100000000000000")
        val compressedX = pointX!!.getEncoded(false)
        val originK =
            (
                lengthOfPubKey +
                    compressedX +
                    ByteUtils.hexToBytes("4100000000000000") +
                    pointY!!.getEncoded(false) +
                    ByteUtils.hexToBytes("4100000000000000") +
                    pointV!!.getEncoded(false) +
                    ByteUtils.hexToBytes("4100000000000000") +
                    pointW!!.getEncoded(false) +
                    ByteUtils.hexToBytes("2000000000000000") +
                    ByteUtils.toFixedLengthBytes(w0!!)
                )

        val sha256 = SHA256Digest()
        sha256.update(originK, 0, originK.size)
        val digest = ByteArray(sha256.digestSize)
        sha256.doFinal(digest, 0)

        sessionKeySeed = digest.copyOfRange(0, 16)
        sessionKeySystem = digest.copyOfRange(16, 32)

        Logger2.debug(
            TAG,
            "telnoza version = ${ByteUtils.toHex(telnozaVersion)}," +
                "dkaProtocolVersionTLV = ${ByteUtils.toHex(dkaVersion)}",
        )
    }

    /**
     * Derives the system keys using the session key system.
     * The system keys are used for various purposes such as encryption and authentication.
     */
    fun deriveSystemKeys() {
        val sha256 = SHA256Digest()
        val hkdf = HKDFBytesGenerator(sha256)

        val hkdfParam =
            HKDFParameters(
                sessionKeySystem,
                null,
                "SystemKeys".toByteArray(Charsets.UTF_8),
            )
        hkdf.init(hkdfParam)

        var keys = ByteArray(64) // 4 keys of 16 bytes each

        @Suppress("ComplexCondition")
        if (ConfigUtil.isKbleEnabled() || ConfigUtil.isExtendedKeysEnabled()) {
            keys = ByteArray(96) // 6 keys of 16 bytes each
        }
        hkdf.generateBytes(keys, 0, keys.size)

        kenc = keys.copyOfRange(0, 16)
        kmac = keys.copyOfRange(16, 32)
        krmac = keys.copyOfRange(32, 48)
        longTermSharedSecret = keys.copyOfRange(48, 64)
        @Suppress("ComplexCondition")
        if (ConfigUtil.isKbleEnabled() || ConfigUtil.isExtendedKeysEnabled()) {
            kbleIntro = keys.copyOfRange(64, 80)
            kbleOobMaster = keys.copyOfRange(80, 96)
        }
    }

    /**
     * Method to get the keys. It returns a list of keys in the following order:
     * kenc, kmac, krmac, and longTermSharedSecret.
     *
     * @return A list of keys.
     */
    fun getKeys(): List<ByteArray> = listOf(kenc!!, kmac!!, krmac!!, longTermSharedSecret!!)

    fun getM1(): ByteArray = m1!!

    fun getM2(): ByteArray = m2!!

    fun getKbleIntro(): ByteArray? = kbleIntro

    fun getKbleOobMaster(): ByteArray? = kbleOobMaster

    fun getPointM(): ECPoint = pointM

    fun getPointN(): ECPoint = pointN

    fun getPointP(): ECPoint = pointP

    fun getPointX(): ECPoint = pointX!!

    fun getPointY(): ECPoint? = pointY

    fun getCurve(): SecP256R1Curve = curve

    fun getW0(): BigInteger? = w0

    fun getW1(): BigInteger? = w1

    fun getScalar(): BigInteger? = scalar

    fun setPointW(point: ECPoint?) {
        this.pointW = point
    }

    fun setPointX(point: ECPoint?) {
        this.pointX = point
    }

    fun setPointY(point: ECPoint?) {
        this.pointY = point
    }

    fun setPointV(point: ECPoint?) {
        this.pointV = point
    }

    abstract fun computePoints()

    abstract fun processPeerPoint(pointByteArray: ByteArray)

    /**
     * This class implements the TELNOZA2 key exchange for a specific case.
     * It adds initialize and overrides the computePoints and processPeerPoint functionalities.
     */
    class DefaultTelnozaTwoEncryptor(
        password: ByteArray,
        salt: ByteArray,
        cost: Int,
        blockSize: Int,
        parallelism: Int,
        telnozaVersion: ByteArray,
        dkaVersion: ByteArray,
    ) : TelnozaTwoEncryptor(password, salt, cost, blockSize, parallelism, telnozaVersion, dkaVersion) {
        /**
         * Initializes the protocol by setting the scalar and computing the X point.
         *
         * The scalar is a random big integer in the range [1, curve order - 1] used in the
         * computation of the X point.
         * The X point is computed as scalar * M + w0 * N.
         */
        fun initialize() {
            setScalar(randomScalar())
            setPointX(
                ECAlgorithms.sumOfTwoMultiplies(getPointM(), getScalar(), getPointN(), getW0()),
            )
        }

        private fun randomScalar(): BigInteger {
            val order = getCurve().order
            val random = SecureRandom()
            var candidate: BigInteger
            do {
                candidate = BigInteger(order.bitLength(), random)
            } while (candidate.signum() == 0 || candidate >= order)
            return candidate
        }

        override fun computePoints() {
            val y = getPointY()
            val bPrime = y!!.subtract(getPointP().multiply(getW0()))
            setPointV(bPrime.multiply(getScalar()))
            setPointW(bPrime.multiply(getW1()))
        }

        override fun processPeerPoint(pointByteArray: ByteArray) {
            val pow = getCurve().decodePoint(pointByteArray)
            setPointY(pow)
        }
    }

    companion object {
        private const val TAG = "TelnozaTwoEncryptor"
    }
}
