/*
 * Part of the secure-element stand-in (see SecureElementService.kt): the embedded secure element
 * itself. It holds the issuer security domain (CPLC, SCP03 key sets), the applets installed by
 * AID, and one state per logical channel: the selected applet and its SCP03 session, whose card
 * side is the card's own (GlobalPlatform SCP03). An AID it does not hold is refused (6A82).
 */
package com.android.se

import com.android.se.CardCrypto.hex
import com.android.se.CardCrypto.scp03Kdf
import com.android.se.CardCrypto.unhex
import java.security.MessageDigest

/** One applet on the card; its state lives as long as the card. */
abstract class Applet {
    /** Whether its SCP03 response MACs cover the status word. */
    open val rmacCoversSw: Boolean = true

    /** Contactless availability, switched by the CRS (SET STATUS). */
    var contactlessActive = false

    open fun select(aid: ByteArray?): ByteArray = Tlv.encode(0x6F, Tlv.encode(0x84, aid ?: ByteArray(0))) + byteArrayOf(0x90.toByte(), 0)

    abstract fun process(apdu: Apdu): Reply
}

class EmbeddedSecureElement {
    val atr: ByteArray = unhex("3B8A8001804F0C4A434F503331560D")
    /** IC fabricator, IC type, OS and dates, then a serial number of this chip. */
    val cplc: ByteArray = unhex("479051674791") + unhex("82641100") + unhex("4790") + unhex("8264") +
        CardCrypto.randomBytes(4) + CardCrypto.randomBytes(2) + unhex("4812") + unhex("1002") +
        unhex("0000") + unhex("0000") + unhex("0000000000000000") + unhex("00000000000000") + unhex("00")
    private val applets = LinkedHashMap<String, Applet>()
    /** KVN -> (K-ENC, K-MAC); 0x30 holds the GlobalPlatform test keys the phones ship with. */
    private val keySets = LinkedHashMap<Int, Pair<ByteArray, ByteArray>>()
    val isd = IssuerSecurityDomain()

    init {
        val test = unhex("404142434445464748494A4B4C4D4E4F")
        keySets[0x30] = test to test
    }

    /** The HCI link to the phone's NFC controller: EVT_TRANSACTION with the applet's AID and the event data. */
    var hciListener: ((ByteArray, ByteArray) -> Unit)? = null

    fun transactionEvent(applet: Applet, data: ByteArray) {
        val aid = synchronized(this) { applets.entries.firstOrNull { it.value === applet }?.key } ?: return
        hciListener?.invoke(unhex(aid), data)
    }

    /** Executable modules the card carries, by module AID: INSTALL makes applet instances of them. */
    private val modules = LinkedHashMap<String, () -> Applet>()

    @Synchronized
    fun install(aid: ByteArray, applet: Applet) {
        applets[hex(aid)] = applet
    }

    @Synchronized
    fun addModule(moduleAid: ByteArray, make: () -> Applet) {
        modules[hex(moduleAid)] = make
    }

    @Synchronized
    fun applet(aid: ByteArray): Applet? = applets[hex(aid)] ?: if (hex(aid) == ISD_AID) isd else null

    @Synchronized
    fun putKeySet(kvn: Int, enc: ByteArray, mac: ByteArray) {
        keySets[kvn] = enc to mac
    }

    /** Null when no applet answers to aid; a null or empty aid selects the ISD. */
    @Synchronized
    fun openLogicalChannel(aid: ByteArray?): LogicalChannel? {
        val applet = if (aid == null || aid.isEmpty()) isd else applet(aid) ?: return null
        return LogicalChannel(applet, aid)
    }

    inner class LogicalChannel(private var applet: Applet, aid: ByteArray?) {
        @Volatile var closed = false
        var selectResponse: ByteArray = applet.select(aid)
            private set
        private var scp: Scp03Session? = null

        fun close() {
            closed = true
            scp = null
        }

        fun transmit(command: ByteArray): ByteArray = synchronized(this@EmbeddedSecureElement) {
            try {
                exchange(command)
            } catch (e: IsoException) {
                Reply(ByteArray(0), e.sw).bytes()
            } catch (e: IndexOutOfBoundsException) {
                Reply(ByteArray(0), 0x6A80).bytes()
            }
        }

        private fun exchange(command: ByteArray): ByteArray {
            val cla = command[0].toInt() and 0xFF
            val ins = command[1].toInt() and 0xFF
            if (cla and 0x80 == 0 && ins == 0xA4 && command[2] == 0x04.toByte()) {
                val a = Apdu.parse(command)
                applet = applet(a.data) ?: throw IsoException(0x6A82)
                scp = null
                selectResponse = applet.select(a.data)
                return selectResponse
            }
            if (cla and 0x80 != 0 && ins == 0x50) return initializeUpdate(Apdu.parse(command))
            val session = scp
            if (ins == 0x82 && session != null && !session.authenticated) return externalAuthenticate(session, command)
            if (session != null && session.authenticated) {
                val plain = session.unwrap(command)
                if (plain != null) {
                    val reply = try { applet.process(Apdu.parse(plain)) } catch (e: IsoException) { Reply(ByteArray(0), e.sw) }
                    return session.wrap(reply, applet.rmacCoversSw)
                }
            }
            return applet.process(Apdu.parse(command)).bytes()
        }

        /** INITIALIZE UPDATE: P1 is the key version (0 = the first set), data the host challenge. */
        private fun initializeUpdate(a: Apdu): ByteArray {
            if (a.data.size != 8) throw IsoException(0x6700)
            val kvn = if (a.p1 == 0) keySets.keys.first() else a.p1
            val keys = keySets[kvn] ?: throw IsoException(0x6A88)
            val session = Scp03Session(kvn, keys.first, keys.second, a.data)
            scp = session
            val keyInfo = byteArrayOf(kvn.toByte(), 0x03, 0x70)
            return Reply(cplc.copyOfRange(13, 23) + keyInfo + session.cardChallenge + session.cardCryptogram).bytes()
        }

        private fun externalAuthenticate(session: Scp03Session, command: ByteArray): ByteArray {
            if (!session.authenticate(command, command[2].toInt() and 0xFF)) {
                scp = null
                throw IsoException(0x6300)
            }
            return Reply(ByteArray(0)).bytes()
        }
    }

    /**
     * Card side of one SCP03 session (GlobalPlatform Amendment D): session keys from the static
     * keys and both challenges, C-MAC chaining, command deciphering when the level asks for it,
     * R-MAC and response enciphering with the 0x80-prefixed counter.
     */
    class Scp03Session(kvn: Int, kEnc: ByteArray, kMac: ByteArray, hostChallenge: ByteArray) {
        val cardChallenge: ByteArray = CardCrypto.randomBytes(8)
        val context: ByteArray = hostChallenge + cardChallenge
        private val sEnc = scp03Kdf(kEnc, 0x04, context, 16)
        val sMac: ByteArray = scp03Kdf(kMac, 0x06, context, 16)
        private val sRmac = scp03Kdf(kMac, 0x07, context, 16)
        val cardCryptogram: ByteArray = scp03Kdf(sMac, 0x00, context, 8)
        private val counter = ByteArray(16)
        private var chain = ByteArray(16)
        var level = -1
        val authenticated: Boolean get() = level >= 0

        /** EXTERNAL AUTHENTICATE: C-MAC over a zero chain (counter untouched) and the host cryptogram. */
        fun authenticate(command: ByteArray, p1: Int): Boolean {
            val lc = command[4].toInt() and 0xFF
            if (lc != 16 || command.size < 21) return false
            val mac = CardCrypto.cmac(sMac, chain + command.copyOfRange(0, 13))
            val ok = MessageDigest.isEqual(mac.copyOfRange(0, 8), command.copyOfRange(13, 21)) &&
                MessageDigest.isEqual(scp03Kdf(sMac, 0x01, context, 8), command.copyOfRange(5, 13))
            if (ok) { chain = mac; level = p1 }
            return ok
        }

        /**
         * The plain command when its C-MAC verifies, else null (then it is taken as sent in
         * clear). With C-DECRYPTION in the level the counter moves and the data is deciphered.
         */
        fun unwrap(command: ByteArray): ByteArray? {
            if (command.size < 13) return null
            val lc = command[4].toInt() and 0xFF
            if (lc < 8 || (command.size != lc + 5 && command.size != lc + 6)) return null
            val hasLe = command.size == lc + 6
            val data = command.copyOfRange(5, 5 + lc - 8)
            val mac = CardCrypto.cmac(sMac, chain + command.copyOfRange(0, 5) + data)
            if (!MessageDigest.isEqual(mac.copyOfRange(0, 8), command.copyOfRange(5 + lc - 8, 5 + lc))) return null
            chain = mac
            var plain = data
            if (level and 0x02 != 0) {
                increment()
                if (data.isNotEmpty()) {
                    plain = CardCrypto.unpad(CardCrypto.aesCbc(false, sEnc, CardCrypto.aesEcb(sEnc, counter), data))
                        ?: throw IsoException(0x6988)
                }
            }
            return command.copyOfRange(0, 4) + byteArrayOf(plain.size.toByte()) + plain +
                (if (hasLe) byteArrayOf(command[command.size - 1]) else ByteArray(0))
        }

        /** Success replies get the enciphered data and the R-MAC; errors go back bare. */
        fun wrap(reply: Reply, rmacCoversSw: Boolean): ByteArray {
            val sw = reply.sw
            val swBytes = byteArrayOf((sw shr 8).toByte(), sw.toByte())
            if (sw != 0x9000 && sw != 0x6310 && sw shr 8 != 0x61) return swBytes
            var data = reply.data
            if (data.isNotEmpty()) {
                val icv = CardCrypto.aesEcb(sEnc, byteArrayOf(0x80.toByte()) + counter.copyOfRange(1, 16))
                data = CardCrypto.aesCbc(true, sEnc, icv, CardCrypto.pad(data))
            }
            val rmac = CardCrypto.cmac(sRmac, chain + data + (if (rmacCoversSw) swBytes else ByteArray(0)))
            return data + rmac.copyOfRange(0, 8) + swBytes
        }

        private fun increment() {
            var i = 15
            while (i >= 0) {
                counter[i] = (counter[i] + 1).toByte()
                if (counter[i] != 0.toByte()) break
                i--
            }
        }
    }

    /** ISD: CPLC and card data, SET STATUS. */
    inner class IssuerSecurityDomain : Applet() {
        override fun process(apdu: Apdu): Reply {
            if (apdu.ins == 0xF0) return setStatus(apdu)
            if (apdu.ins == 0xE6) return install(apdu)
            if (apdu.ins == 0xE4) return delete(apdu)
            if (apdu.ins == 0xD8) return putKey(apdu)
            if (apdu.ins != 0xCA) throw IsoException(0x6D00)
            return when (apdu.p1p2) {
                0x9F7F -> Reply(Tlv.encode(0x9F7F, cplc))
                0x0045 -> Reply(Tlv.encode(0x45, cplc.copyOfRange(13, 23)))
                else -> throw IsoException(0x6A88)
            }
        }
    }

    /**
     * GP INSTALL: P1 02 (for load) is taken as is; P1 0C (for install and make selectable) makes
     * an instance of a module the card carries under the application AID, which must be free.
     */
    private fun install(apdu: Apdu): Reply {
        if (apdu.p1 == 0x02) return Reply(ByteArray(0))
        if (apdu.p1 != 0x0C) throw IsoException(0x6A86)
        val d = apdu.data
        var i = 0
        fun lv(): ByteArray { val n = d[i].toInt() and 0xFF; val v = d.copyOfRange(i + 1, i + 1 + n); i += 1 + n; return v }
        lv()
        val module = lv()
        val aid = lv()
        val make = synchronized(this) { modules[hex(module)] } ?: throw IsoException(0x6A88)
        synchronized(this) {
            if (applets.containsKey(hex(aid))) throw IsoException(0x6A80)
            applets[hex(aid)] = make()
        }
        return Reply(ByteArray(0))
    }

    /**
     * GP PUT KEY (as the TSM sends it to a new SSD): new KVN, then ENC, MAC, DEK as 88 10 key with
     * their 3-byte check values (AES over 16 x 01); the set replaces the one of that version.
     */
    private fun putKey(apdu: Apdu): Reply {
        val d = apdu.data
        val keys = (0 until 3).map { k ->
            val at = 1 + k * 23
            if (d[at] != 0x88.toByte() || d[at + 1] != 0x11.toByte() || d[at + 2] != 0x10.toByte()) throw IsoException(0x6A80)
            val key = d.copyOfRange(at + 3, at + 19)
            if (!CardCrypto.aesEcb(key, ByteArray(16) { 1 }).copyOf(3).contentEquals(d.copyOfRange(at + 20, at + 23))) throw IsoException(0x6982)
            key
        }
        putKeySet(d[0].toInt() and 0xFF, keys[0], keys[1])
        return Reply(ByteArray(0))
    }

    /** GP DELETE of the application 4F names, with its state. */
    private fun delete(apdu: Apdu): Reply {
        val aid = Tlv.find(Tlv.parse(apdu.data), 0x4F) ?: throw IsoException(0x6A80)
        synchronized(this) { applets.remove(hex(aid)) } ?: throw IsoException(0x6A88)
        return Reply(ByteArray(0))
    }

    /** SET STATUS P1 01: P2 01/00 switches the contactless availability of the applet 4F names. */
    fun setStatus(apdu: Apdu): Reply {
        if (apdu.p1 != 0x01 || apdu.p2 > 1) throw IsoException(0x6A86)
        val aid = Tlv.find(Tlv.parse(apdu.data), 0x4F) ?: throw IsoException(0x6A80)
        val target = applet(aid) ?: throw IsoException(0x6A88)
        target.contactlessActive = apdu.p2 == 1
        return Reply(ByteArray(0))
    }

    companion object {
        const val ISD_AID = "A000000151000000"
    }
}
