package com.oplus.cardigitalkey.dkf.key

import android.content.Context
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.utils.ByteUtils
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import javax.security.auth.x500.X500Principal

/**
 * Codec of the TORDEREN key id and of the key's OEM data.
 *
 * Key id (16 bytes): [0] length n of the vehicle OEM id, [1..n] the vehicle OEM id, [n+1] origin
 * (1 created on this device by the owner's app, 2 shared to this device, 0 issued by the OEM),
 * then random bytes.
 *
 * OEM data: [0] version (1), [1] BLE disabled / wallet BLE function off (1) or on (0),
 * [2] UA time level (0xFF: no UA), [3] key index, [4] passive entry (1 on, 0 off, 0xFF unset),
 * [5] address type (1 MAC address, 0 IRK), then three length-prefixed fields: the BLE data (MAC
 * address or IRK), the static passcode (advertisement key) and the user id (UTF-8).
 */
object DigitalKeyUtil {

    private const val KEY_ID_LENGTH = 16
    private const val ORIGIN_OEM = 0
    private const val ORIGIN_OWNER = 1
    private const val ORIGIN_SHARED = 2

    private const val POS_VERSION = 0
    private const val POS_BLE_DISABLED = 1
    private const val POS_TIME_LEVEL = 2
    private const val POS_KEY_INDEX = 3
    private const val POS_PASSIVE_ENTRY = 4
    private const val POS_ADDRESS_TYPE = 5
    private const val HEADER_LENGTH = 6

    private const val KEY_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"
    private const val CERT_DATE_PATTERN = "yyyyMMddHHmmss"

    private val random = SecureRandom()

    // ---- key id ----

    /** A new key id for a key of the given vehicle OEM, shared to this device. */
    fun generateDigitalKeyId(vehicleOemId: ByteArray): ByteArray = newKeyId(vehicleOemId, ORIGIN_SHARED)

    /** A new key id for a key the owner creates on this device. */
    fun generateOwnerKeyId(vehicleOemId: ByteArray): ByteArray = newKeyId(vehicleOemId, ORIGIN_OWNER)

    private fun newKeyId(vehicleOemId: ByteArray, origin: Int): ByteArray {
        require(vehicleOemId.size <= KEY_ID_LENGTH - 3) { "vehicleOemId too long" }
        val id = ByteArray(KEY_ID_LENGTH)
        random.nextBytes(id)
        id[0] = vehicleOemId.size.toByte()
        vehicleOemId.copyInto(id, 1)
        id[vehicleOemId.size + 1] = origin.toByte()
        return id
    }

    /** 16 random bytes, used as a one-time id of a request. */
    fun randomKeyId(): ByteArray = ByteArray(KEY_ID_LENGTH).also { random.nextBytes(it) }

    private fun oemIdLength(keyId: ByteArray): Int {
        val n = if (keyId.isEmpty()) 0 else keyId[0].toInt() and 0xFF
        return if (n + 1 < keyId.size) n else 0
    }

    /** The vehicle OEM id held in the key id (empty when the id holds none). */
    fun getVehicleOemId(keyId: ByteArray): ByteArray = keyId.copyOfRange(1, 1 + oemIdLength(keyId))

    fun parseVehicleOemId(keyId: ByteArray): ByteArray = getVehicleOemId(keyId)

    /** The company (vehicle OEM) id of a key, as reported to statistics. */
    fun extractId(keyId: ByteArray): ByteArray = getVehicleOemId(keyId)

    fun extractIdFromKeyId(keyId: ByteArray): ByteArray = getVehicleOemId(keyId)

    fun r(keyId: ByteArray): ByteArray = getVehicleOemId(keyId)

    fun getVehicleId(keyId: ByteArray): ByteArray = getVehicleOemId(keyId)

    private fun origin(keyId: ByteArray): Int {
        val pos = oemIdLength(keyId) + 1
        return if (keyId.size > pos) keyId[pos].toInt() and 0xFF else ORIGIN_OEM
    }

    /** Keys issued by the OEM itself: the OEM's app finds the car, not the discovery service. */
    fun isLocalKey(keyId: ByteArray): Boolean = keyId.size == KEY_ID_LENGTH && origin(keyId) == ORIGIN_OEM

    /** True when the stored key is the owner's key (not a shared one). */
    fun isOwner(keyId: ByteArray, context: Context): Boolean {
        val key = DigitalKeyManager.getInstance(context).findKeyById(keyId)
        return if (key != null) key.keyType == 1 else origin(keyId) == ORIGIN_OWNER
    }

    /** The vehicle OEM id of a key, as the sharing calls send it to the cloud (an absent id gives an empty array). */
    fun toKeyBytes(keyId: ByteArray?): ByteArray = keyId?.let { getVehicleOemId(it) } ?: ByteArray(0)

    /** The id the whitelist knows a connected key by: its vehicle OEM id. */
    fun toKeyId(keyId: ByteArray): ByteArray = getVehicleOemId(keyId)

    /** The id under which the key is known to the discovery service: 8 bytes of its SHA-256. */
    fun deriveKeyIdBytes(keyId: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(keyId).copyOf(8)

    /** The vehicle OEM id part of a hex key id, used to look up the OEM's app version. */
    fun getUnsignedDeviceKeyId(keyId: String): String =
        ByteUtils.toHex(getVehicleOemId(ByteUtils.hexToBytes(keyId)))

    // ---- OEM data ----

    fun buildOemData(
        version: Int,
        userId: String?,
        staticPasscode: ByteArray?,
        usesMacAddress: Boolean,
        bleData: ByteArray?,
        bleDisabled: Boolean
    ): ByteArray {
        val header = ByteArray(HEADER_LENGTH)
        header[POS_VERSION] = version.toByte()
        header[POS_BLE_DISABLED] = (if (bleDisabled) 1 else 0).toByte()
        header[POS_TIME_LEVEL] = 0xFF.toByte()
        header[POS_KEY_INDEX] = 0
        header[POS_PASSIVE_ENTRY] = 0xFF.toByte()
        header[POS_ADDRESS_TYPE] = (if (usesMacAddress) 1 else 0).toByte()
        return header + lv(bleData ?: ByteArray(0)) + lv(staticPasscode ?: ByteArray(0)) + lv((userId ?: "").toByteArray())
    }

    private fun lv(value: ByteArray): ByteArray = byteArrayOf(value.size.toByte()) + value

    /** The three length-prefixed fields after the header; missing ones are empty. */
    private fun fields(oemData: ByteArray?): List<ByteArray> {
        val out = ArrayList<ByteArray>(3)
        var pos = HEADER_LENGTH
        while (out.size < 3) {
            if (oemData == null || pos >= oemData.size) {
                out.add(ByteArray(0)); continue
            }
            val len = oemData[pos].toInt() and 0xFF
            val end = minOf(oemData.size, pos + 1 + len)
            out.add(oemData.copyOfRange(pos + 1, end))
            pos = end
        }
        return out
    }

    private fun byteAt(oemData: ByteArray?, pos: Int, default: Int): Int =
        if (oemData != null && oemData.size > pos) oemData[pos].toInt() and 0xFF else default

    /** Checks the layout; throws IllegalArgumentException when the data is too short. */
    fun parseOemData(oemData: ByteArray): List<ByteArray> {
        require(oemData.size >= HEADER_LENGTH) { "oemData too short: ${oemData.size}" }
        return fields(oemData)
    }

    fun usesMacAddress(oemData: ByteArray): Boolean = byteAt(oemData, POS_ADDRESS_TYPE, 0) == 1

    /** The car's MAC address as "AA:BB:CC:DD:EE:FF", or null when the key uses an IRK. */
    fun parseMacAddress(oemData: ByteArray): String? {
        if (!usesMacAddress(oemData)) return null
        val mac = fields(oemData)[0]
        if (mac.size != 6) return null
        return mac.joinToString(":") { String.format(Locale.ROOT, "%02X", it.toInt() and 0xFF) }
    }

    fun parseIrk(oemData: ByteArray): ByteArray = fields(oemData)[0]

    fun parseStaticPasscode(oemData: ByteArray): ByteArray = fields(oemData)[1]

    /** The user id (ssoid) stored in the OEM data, empty when none. */
    fun o(oemData: ByteArray?): String = String(fields(oemData)[2])

    fun getOemStatus(oemData: ByteArray): Int = byteAt(oemData, POS_BLE_DISABLED, 0)

    fun getBleDisabledFlag(oemData: ByteArray): Int = byteAt(oemData, POS_BLE_DISABLED, 0)

    /** The UA interval level; -1 (0xFF or absent) means no UA for this key. */
    fun getTimeLevel(oemData: ByteArray): Int = byteAt(oemData, POS_TIME_LEVEL, 0xFF).let {
        if (it == 0xFF) -1 else it
    }

    /** 1 when UA is on for this key (a time level is set), else 0. */
    fun getKeyIndex(oemData: ByteArray): Int = if (getTimeLevel(oemData) >= 0) 1 else 0

    /** The passive entry byte (0xFF when never set). */
    fun getKeyCounter(oemData: ByteArray): Int = byteAt(oemData, POS_PASSIVE_ENTRY, 0xFF)

    /** The passive entry state sent to the car: 1 on, 0 off or unset. */
    fun parseOpenState(oemData: ByteArray): Int = if (getKeyCounter(oemData) == 1) 1 else 0

    /** Sets the UA time level: a negative mode turns UA off. */
    fun transformOemData(mode: Int, oemData: ByteArray): ByteArray {
        val data = if (oemData.size < HEADER_LENGTH) oemData.copyOf(HEADER_LENGTH) else oemData.copyOf()
        data[POS_TIME_LEVEL] = (if (mode < 0) 0xFF else mode).toByte()
        return data
    }

    /** Sets the byte at position to value in the hex OEM data and returns the new hex. */
    fun updateOemData(position: Int, value: Int, oemData: String?): String {
        val bytes = ByteUtils.hexToBytes(oemData ?: "")
        val data = if (bytes.size <= position) bytes.copyOf(maxOf(HEADER_LENGTH, position + 1)) else bytes
        data[position] = value.toByte()
        return ByteUtils.toHex(data)
    }

    /** A MAC address given as 12 hex digits, with or without colons. */
    fun isBleAddress(address: String): Boolean =
        address.replace(":", "").let { it.length == 12 && it.all { c -> c.isDigit() || c.uppercaseChar() in 'A'..'F' } }

    // ---- dates ----

    fun getDateFormat(): SimpleDateFormat = SimpleDateFormat(KEY_DATE_PATTERN, Locale.ROOT)

    /** Key dates as stored with the key: "yyyy-MM-dd HH:mm:ss". */
    fun toKeyDateString(date: Date): String = getDateFormat().format(date)

    /** Dates as the cloud takes them: "yyyyMMddHHmmss". */
    fun toCertDateString(date: Date): String = SimpleDateFormat(CERT_DATE_PATTERN, Locale.ROOT).format(date)

    /** Key dates as written to the applet (the text of toKeyDateString). */
    fun formatDate(date: Date): ByteArray = toKeyDateString(date).toByteArray()

    /** Parses a stored key date, in either form above. */
    fun parseDateTime(text: String): Date {
        val pattern = if (text.length == CERT_DATE_PATTERN.length) CERT_DATE_PATTERN else KEY_DATE_PATTERN
        return SimpleDateFormat(pattern, Locale.ROOT).parse(text) ?: throw IllegalArgumentException(text)
    }

    fun parseLocalDateTime(text: String): LocalDateTime =
        LocalDateTime.ofInstant(parseDateTime(text).toInstant(), ZoneId.systemDefault())

    /** A time from the cloud (epoch milliseconds or a key date) as a Date. */
    fun parseTime(text: String): Date = text.toLongOrNull()?.let { Date(it) } ?: parseDateTime(text)

    fun LocalDateTime.toDateBytes(): ByteArray =
        format(DateTimeFormatter.ofPattern(KEY_DATE_PATTERN, Locale.ROOT)).toByteArray()

    /** Epoch milliseconds, validSeconds from now, as the text the cloud requests carry. */
    @Suppress("UNUSED_PARAMETER")
    fun getTimestamp(key: TorderenDkDatabean, context: Context, validSeconds: Long = 0L): String =
        (System.currentTimeMillis() + validSeconds * 1000L).toString()

    fun getQueryParam(key: TorderenDkDatabean, context: Context, validSeconds: Long): String =
        getTimestamp(key, context, validSeconds)

    // ---- certificates and profile ----

    /**
     * A value carried by the certificate: the extension with the given OID (its inner octets), or
     * with an empty OID the subject's common name (the vehicle id). Empty when absent.
     */
    fun getCertExtension(cert: ByteArray, oid: String): ByteArray {
        val x509 = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(cert)) as X509Certificate
        if (oid.isEmpty()) {
            val name = x509.subjectX500Principal.getName(X500Principal.RFC2253)
            return name.split(",").map { it.trim() }.firstOrNull { it.startsWith("CN=") }
                ?.substring(3)?.toByteArray() ?: ByteArray(0)
        }
        val value = x509.getExtensionValue(oid) ?: return ByteArray(0)
        // DER OCTET STRING around the extension's own value
        val lenByte = value[1].toInt() and 0xFF
        val start = if (lenByte < 0x80) 2 else 2 + (lenByte and 0x7F)
        return value.copyOfRange(start, value.size)
    }

    /** The vehicle picture link stored with the key (brand and model name no picture here). */
    @Suppress("UNUSED_PARAMETER")
    fun getVehicleIconUrl(brandId: String, imageUrl: String?, model: String): String = imageUrl ?: ""
}
