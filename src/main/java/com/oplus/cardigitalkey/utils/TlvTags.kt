/*
 * Collects the tag bytes, CLA bytes, applet AIDs, fixed strings and a key used when building and
 * parsing TLV-encoded APDU data. The plain tag properties near the top are single arrays created
 * once. The helper-based getters and functions further down build a new array on every access. The
 * AID accessors hand out copies of arrays parsed once when the object initializes. Many accessors
 * with different names return equal contents, so the returned value, not the name, tells which one
 * a caller gets.
 */
package com.oplus.cardigitalkey.utils

/**
 * TLV tags, CLA bytes and AIDs of the applets and of the phone-side APDU exchanges
 */
object TlvTags {

    /**
     * Each of these is one array shared by all readers, unlike the later getters that build a
     * fresh array per call.
     */
    val tagC0 = byteArrayOf(0xC0.toByte())

    val tagC1 = byteArrayOf(0xC1.toByte())

    val tagC2 = byteArrayOf(0xC2.toByte())

    val tagC3 = byteArrayOf(0xC3.toByte())

    val tag51 = byteArrayOf(0x51.toByte())

    val tag52 = byteArrayOf(0x52.toByte())

    val tag53 = byteArrayOf(0x53.toByte())

    val tag54 = byteArrayOf(0x54.toByte())

    val tag55 = byteArrayOf(0x55.toByte())

    val tag56 = byteArrayOf(0x56.toByte())

    val tag57 = byteArrayOf(0x57.toByte())

    val tag58 = byteArrayOf(0x58.toByte())

    /**
     * tag51Alt has the same single byte as tag51.
     */
    val tag51Alt = byteArrayOf(0x51.toByte())

    val tag59 = byteArrayOf(0x59.toByte())

    val tag5A = byteArrayOf(0x5A.toByte())

    val tag5B = byteArrayOf(0x5B.toByte())

    val tag5C = byteArrayOf(0x5C.toByte())

    val tag5D = byteArrayOf(0x5D.toByte())

    val tag5E = byteArrayOf(0x5E.toByte())

    /**
     * tag6F is a plain Byte rather than an array, unlike the other tags here.
     */
    val tag6F: Byte = 0x6F.toByte()

    val tag73 = byteArrayOf(0x73.toByte())

    val tag74 = byteArrayOf(0x74.toByte())

    val tag81 = byteArrayOf(0x81.toByte())

    val tag82 = byteArrayOf(0x82.toByte())

    val tag83 = byteArrayOf(0x83.toByte())

    val tag84 = byteArrayOf(0x84.toByte())

    val tag85 = byteArrayOf(0x85.toByte())

    val tag86 = byteArrayOf(0x86.toByte())

    val tag87 = byteArrayOf(0x87.toByte())

    val tag88 = byteArrayOf(0x88.toByte())

    val tag89 = byteArrayOf(0x89.toByte())

    val tag8A = byteArrayOf(0x8A.toByte())

    val tag91 = byteArrayOf(0x91.toByte())

    val tag92 = byteArrayOf(0x92.toByte())

    val tag94 = byteArrayOf(0x94.toByte())

    val tag95 = byteArrayOf(0x95.toByte())

    val tag96 = byteArrayOf(0x96.toByte())

    val tag9A = byteArrayOf(0x9A.toByte())

    val tag9B = byteArrayOf(0x9B.toByte())

    val tag97 = byteArrayOf(0x97.toByte())

    val tag98 = byteArrayOf(0x98.toByte())

    val tag99 = byteArrayOf(0x99.toByte())

    val tag9D = byteArrayOf(0x9D.toByte())

    val tag9E = byteArrayOf(0x9E.toByte())

    /**
     * Holds the same two bytes that csrTag and intermediateCertCsrTag() build.
     */
    val tag7F22 = byteArrayOf(0x7F.toByte(), 0x22.toByte())


    /**
     * Each Int keeps only its low eight bits, so 0x89 becomes the byte -119, and a new array is
     * built on every call.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    private fun hex(s: String) = ByteUtils.hexToBytes(s)

    // ---- CLA bytes. Commands that go through SCP03 carry the secure-messaging bit.
    object ApduClass {
        // Returns the CLA for standard commands, and proprietary() below returns the same 0x80 as
        // proprietaryCla.
        fun standard(): Byte = 0x00

        fun proprietary(): Byte = 0x80.toByte()
    }

    /**
     * Refers to the same ApduClass singleton, not a copy.
     */
    val apduClass = ApduClass

    /**
     * cla, cla(), headerClass and secureMessagingCla() all give 0x84, which differs from
     * proprietaryCla only by bit 0x04; DEFAULT_CLA matches ApduClass.standard().
     */
    val cla: Byte = 0x84.toByte()

    fun cla(): Byte = cla

    val headerClass: Byte = 0x84.toByte()

    val proprietaryCla: Byte = 0x80.toByte()

    val DEFAULT_CLA: Byte = 0x00

    fun secureMessagingCla(): Byte = 0x84.toByte()

    // ---- AIDs. The second maker's applet's is given; the CCC ones are the CCC
    // Digital Key Framework (selected by the car over NFC) and Digital Key Applet instances.
    private val cccDkaAid = hex("A000000809434343444B417631")
    /**
     * These are parsed once when the object initializes. The accessors below return copyOf
     * results, so a caller that edits its array cannot change the stored AID.
     */
    private val cccDkfAid = hex("A000000809434343444B467631")
    private val torderenAppletAid = hex("F00000004943434F41444B412021")

    /**
     * On the JVM the getter of aid would be named getAid and clash with the getAid() function
     * below, so it is exported as aidValue instead.
     */
    @get:JvmName("aidValue")
    val aid: ByteArray get() = cccDkaAid.copyOf()

    // Only the TSM install / update of the second maker's applet sends these.
    fun aid(): ByteArray = torderenAppletAid.copyOf()

    /**
     * getAid() and aid() return copies of the third AID above, not of cccDkaAid.
     */
    fun getAid(): ByteArray = torderenAppletAid.copyOf()

    /**
     * seAid through dkaVersionTag(), and firstAid as well, all return copies of cccDkaAid whatever
     * their names say.
     */
    val seAid: ByteArray get() = cccDkaAid.copyOf()

    val appletId: ByteArray get() = cccDkaAid.copyOf()

    fun randomAid(): ByteArray = cccDkaAid.copyOf()

    fun defaultAid(): ByteArray = cccDkaAid.copyOf()

    fun defaultPayload(): ByteArray = cccDkaAid.copyOf()

    fun getPersoAppletId(): ByteArray = cccDkaAid.copyOf()

    fun getCarkeyProviderAppletId(): ByteArray = cccDkaAid.copyOf()

    fun hciEventAid(): ByteArray = cccDkaAid.copyOf()

    fun dkaVersionTag(): ByteArray = cccDkaAid.copyOf()

    /**
     * This is the only accessor for cccDkfAid.
     */
    fun dkfAid(): ByteArray = cccDkfAid.copyOf()

    val firstAid: ByteArray get() = cccDkaAid.copyOf()

    /**
     * secondAid, torderenAid(), getDkaAid(), appletAid(), defaultTags(), torderenVersionTag() and
     * DEFAULT_AID all copy the same AID as aid().
     */
    val secondAid: ByteArray get() = torderenAppletAid.copyOf()

    fun torderenAid(): ByteArray = torderenAppletAid.copyOf()

    fun getDkaAid(): ByteArray = torderenAppletAid.copyOf()

    fun appletAid(): ByteArray = torderenAppletAid.copyOf()

    fun defaultTags(): ByteArray = torderenAppletAid.copyOf()

    fun torderenVersionTag(): ByteArray = torderenAppletAid.copyOf()

    val DEFAULT_AID: ByteArray get() = torderenAppletAid.copyOf()

    // ---- Other constants
    /** BER end-of-contents: a zero tag byte ends the elements. */
    fun getTAG_END_MARKER(): ByteArray = bytes(0x00)

    /**
     * Both version getters return the same string.
     */
    fun getEncryptionVersion(): String = "ECIES_v1"

    fun getVersion(): String = "ECIES_v1"

    /** The GlobalPlatform default key, used for SCP03 when no key set was issued. */
    fun defaultKeyBytes(): ByteArray = hex("404142434445464748494A4B4C4D4E4F")

    // ---- Digital-key entries of the second maker's applet (create, store, list)
    val digitalKeyIdTag: ByteArray get() = bytes(0x89)
    /**
     * Each property here has a same-named function with equal content, and both build a fresh
     * array per access. keyIdTag() matches digitalKeyIdTag().
     */
    fun digitalKeyIdTag(): ByteArray = bytes(0x89)
    fun keyIdTag(): ByteArray = bytes(0x89)
    val keyStatusTag: ByteArray get() = bytes(0x88)
    fun keyStatusTag(): ByteArray = bytes(0x88)
    val keyTypeTag: ByteArray get() = bytes(0x87)
    fun keyTypeTag(): ByteArray = bytes(0x87)
    val vehicleIdTag: ByteArray get() = bytes(0x83)
    fun vehicleIdTag(): ByteArray = bytes(0x83)
    val keyAccessTag: ByteArray get() = bytes(0x82)
    fun keyAccessTag(): ByteArray = bytes(0x82)
    val notBeforeTag: ByteArray get() = bytes(0x84)
    fun notBeforeTag(): ByteArray = bytes(0x84)
    val notAfterTag: ByteArray get() = bytes(0x85)
    fun notAfterTag(): ByteArray = bytes(0x85)
    val keyNameTag: ByteArray get() = bytes(0x86)
    fun keyNameTag(): ByteArray = bytes(0x86)
    /**
     * Two-byte tags start with a byte whose low five bits are all set (0x7F, 0x5F), which in BER
     * marks that the tag number continues in the next byte.
     */
    val oemDataTag: ByteArray get() = bytes(0x7F, 0x42)
    fun oemDataTag(): ByteArray = bytes(0x7F, 0x42)
    val vehicleOemIdTag: ByteArray get() = bytes(0x5F, 0x31)
    /**
     * vehiclePkTag is the single byte 0x60, whose low five bits are not all set.
     */
    val vehiclePkTag: ByteArray get() = bytes(0x60)
    val ownerCertTag: ByteArray get() = bytes(0x7F, 0x20)
    val intermediateCertTag: ByteArray get() = bytes(0x7F, 0x4C)
    fun intermediateCertTag(): ByteArray = bytes(0x7F, 0x4C)
    val friendCertTag: ByteArray get() = bytes(0x7F, 0x24)
    fun shareModeTag(): ByteArray = bytes(0x8C)
    fun sessionIdTag(): ByteArray = bytes(0x9D)
    fun certNameTag(): ByteArray = bytes(0x8D)
    fun shareAttestationTag(): ByteArray = bytes(0x7F, 0x4D)

    // ---- RKE and signing
    val rkeCommandTag: ByteArray get() = bytes(0x57)
    val vehicleRandomTag: ByteArray get() = bytes(0x8A)
    /**
     * rkeSignatureTag and signatureTag() share 0x9E, and appletRandomTag and sessionIdTag() share
     * 0x9D, so the same byte appears under several names.
     */
    val rkeSignatureTag: ByteArray get() = bytes(0x9E)
    val appletRandomTag: ByteArray get() = bytes(0x9D)
    /**
     * hashTag() builds the same byte as tag58.
     */
    fun hashTag(): ByteArray = bytes(0x58)
    fun signatureTag(): ByteArray = bytes(0x9E)

    // ---- ECIES decryption
    fun saltTag(): ByteArray = bytes(0x91)
    fun infoTag(): ByteArray = bytes(0x92)
    fun cypherTag(): ByteArray = bytes(0x94)

    // ---- Sharing request and attestation
    fun sharerTypeTag(): ByteArray = bytes(0x95)
    fun maxSharingNumTag(): ByteArray = bytes(0x96)
    fun friendAccessTag(): ByteArray = bytes(0x97)
    fun sharingEndTag(): ByteArray = bytes(0x98)
    /**
     * intermediateCertCsrTag(), csrTag and csrTag() all build 7F 22, equal to tag7F22.
     */
    fun intermediateCertCsrTag(): ByteArray = bytes(0x7F, 0x22)
    val csrTag: ByteArray get() = bytes(0x7F, 0x22)
    fun csrTag(): ByteArray = bytes(0x7F, 0x22)
    fun vehicleIdPublicKeyTag(): ByteArray = bytes(0x7F, 0x49)
    fun secureRegionTag(): ByteArray = bytes(0x7F, 0x4A)

    // ---- HCI transaction event of the second maker's applet
    fun hciEventTag(): ByteArray = bytes(0x7F, 0x60)
    /**
     * firstActivateTag() and nfcAuthTag() reuse 0x81 and 0x82, the same bytes as tag81, eventData,
     * tag82 and keyAccessTag.
     */
    fun authDataTag(): ByteArray = bytes(0x8B)
    fun firstActivateTag(): ByteArray = bytes(0x81)
    fun nfcAuthTag(): ByteArray = bytes(0x82)
    fun controlFlowTag(): ByteArray = bytes(0x8E)

    // ---- Events from the car over BLE (second maker)
    val eventType: ByteArray get() = bytes(0x80)
    val eventData: ByteArray get() = bytes(0x81)

    // ---- CCC owner sharing
    fun tokenRetrievalConfigTag(): ByteArray = bytes(0x5F, 0x52)
    fun elementTag7f4e(): ByteArray = bytes(0x7F, 0x4E)
    fun sharingInfoTag(): ByteArray = bytes(0x7F, 0x4F)
    fun tag5f50(): ByteArray = bytes(0x5F, 0x50)
    fun tag5f51(): ByteArray = bytes(0x5F, 0x51)
    fun wccTag(): ByteArray = bytes(0x7F, 0x50)
    fun bleOobKeyTag(): ByteArray = bytes(0x5F, 0x53)
    fun bleIntroKeyTag(): ByteArray = bytes(0x5F, 0x54)
    fun devicePinTag(): ByteArray = bytes(0x7F, 0x51)
    fun devicePinDataTag(): ByteArray = bytes(0x5F, 0x55)
    fun devicePinValueTag(): ByteArray = bytes(0x5F, 0x56)
    fun pinEntryTag(): ByteArray = bytes(0x5F, 0x57)
}
