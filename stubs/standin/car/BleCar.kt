// Stand-in for the car's side of the CCC digital-key BLE link: its GATT server's PSM service (the
// characteristic the phone reads the L2CAP PSM from, big-endian) and the L2CAP channel, with frames
// [msgHeader][payloadHeader][len BE16][data]. It advertises under a resolvable private address made
// from its IRK (AES-128, javax.crypto). It answers from its own state: OEM app messages (4/16) both
// ways; RKE: a request (3/17, class 05, 7F70 function/action) gets a fresh challenge (5/20), the
// signed reply (5/21, 7F2D) must carry SHA-256(challenge || function || action) and the key's ECDSA
// signature over 41 || 92 || 5D, verified with the public key of the endpoint certificate the car
// holds; the action then runs on the car's functions and 3/17 class 04 7F71 {80 function,
// 81 action, 82 status} reports it (status 0 carried out, 0x0A refused); an enduring function's action is
// held for the phone's continue or stop. Function statuses it reports from its own state (see control),
// unasked too when one changes on the car (changeFunction).
// Owner pairing: when the phone reports the link up (3/17 class 01, 04) the car's reader
// ([pairing], an NfcReaderCar) runs over the link as a ReaderLink: the framework's APDUs as 0/11
// (answers 0/12), after a SELECT of another applet the SE's as 1/11 (answers 1/12); the end of
// such an SE contact is 3/17 class 01, 00. Before its first SE contact the car tells it is ready
// (3/17 class 01, 01) and sends its LE OOB data (5/15: address, confirmation, random under AES-CCM
// with the first-approach key), then awaits the bond. When the phone answers the end of that
// contact with BLE ready (01, 02), UWB ranging would come next, which this car does not play:
// its pairing ends there. RKE trusts the key the pairing made.
package standin.car

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.android.se.Tlv
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.CCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

class BleCar(endpointCertificate: ByteArray?, val psm: Int = 0x0081, val pairing: NfcReaderCar? = null) : ReaderLink {
    val irk: ByteArray = random(16)
    val address: String = resolvableAddress()

    /** RKE function id → the last action the car carried out. */
    val functions = ConcurrentHashMap<Int, Int>()

    /** RKE function id → the proprietary data the car sends with that function's status (C0). */
    val proprietaryData = ConcurrentHashMap<Int, ByteArray>()

    /** Functions whose actions the car holds until the phone continues or stops them (a window moving, say). */
    val enduring: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    @Volatile private var held: Pair<Int, Int>? = null

    /** OEM app messages the phone sent. */
    val oemMessages = LinkedBlockingQueue<ByteArray>()

    private val endpointKey by lazy {
        endpointCertificate?.let { CertificateFactory.getInstance("X.509").generateCertificate(it.inputStream()).publicKey }
            ?: pairing!!.endpointCert!!.publicKey
    }
    @Volatile private var toPhone: OutputStream? = null

    /** The pairing's message type (0 framework, 1 SE) and the phone's answers. */
    private var channel = 0
    private val answers = LinkedBlockingQueue<ByteArray>()

    /** The pairing's end, once over: "" or its failure. */
    val paired = LinkedBlockingQueue<String>()

    /** Counted down by the link layer once the phone bonded with the car. */
    val bonded = CountDownLatch(1)
    private var approached = false
    private val bleReady = LinkedBlockingQueue<Boolean>()

    /** The open RKE request: challenge, function, action. */
    private var pending: Triple<ByteArray, Int, Int>? = null

    fun gattService() = BluetoothGattService(PSM_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(PSM_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ).apply { value = byteArrayOf((psm shr 8).toByte(), psm.toByte()) })
    }

    /** The phone opened the L2CAP channel: its frames are read on the car's thread until it hangs up. */
    fun accept(fromPhone: InputStream, toPhone: OutputStream) {
        this.toPhone = toPhone
        thread(isDaemon = true, name = "BleCar") {
            val input = DataInputStream(fromPhone)
            try {
                while (true) {
                    val header = input.read()
                    if (header < 0) break
                    val payload = input.readUnsignedByte()
                    receive(header, payload, ByteArray(input.readUnsignedShort()).also { input.readFully(it) })
                }
            } catch (e: IOException) {
            }
            toPhone.close()
        }
    }

    fun sendOemMessage(data: ByteArray) = send(4, 16, data)

    /** A function changed on the car itself (a door opened by hand, say): the car tells the phone as in [report]. */
    fun changeFunction(function: Int, status: Int) {
        functions[function] = status
        report(listOf(function), ByteArray(0))
    }

    @Synchronized
    private fun send(header: Int, payload: Int, data: ByteArray) {
        toPhone!!.write(byteArrayOf(header.toByte(), payload.toByte()) + u16(data.size) + data)
        toPhone!!.flush()
    }

    override fun transceive(apdu: ByteArray): ByteArray {
        if (apdu.size > 5 && apdu[1] == 0xA4.toByte() && apdu[2] == 4.toByte()) {
            channel = if (apdu.copyOfRange(5, apdu.size).contentEquals(NfcReaderCar.DKF_AID)) 0 else 1
            if (channel == 1 && !approached) firstApproach()
        }
        answers.clear()
        send(channel, 11, apdu)
        return answers.poll(30, TimeUnit.SECONDS) ?: byteArrayOf(0x6F, 0)
    }

    override fun off() {
        if (channel == 1) {
            send(3, 17, byteArrayOf(1, 0))
            if (bleReady.poll(5, TimeUnit.SECONDS) != null) throw IllegalStateException("BLE ready: UWB ranging is next")
        }
        channel = 0
    }

    private fun firstApproach() {
        approached = true
        send(3, 17, byteArrayOf(1, 1))
        val addressBytes = address.split(":").map { it.toInt(16).toByte() }.toByteArray()
        val oobRandom = random(16)
        val salt = random(8)
        val plain = addressBytes + sha256(addressBytes + 1 + oobRandom).copyOf(16) + oobRandom
        val ccm = CCMBlockCipher.newInstance(AESEngine.newInstance())
        ccm.init(true, AEADParameters(KeyParameter(pairing!!.firstApproachKey()), 32, salt))
        val sealed = ByteArray(ccm.getOutputSize(plain.size)).also { ccm.doFinal(it, ccm.processBytes(plain, 0, plain.size, it, 0)) }
        send(5, 15, sealed.copyOf(38) + salt + sealed.copyOfRange(38, 42))
        bonded.await(10, TimeUnit.SECONDS)
    }

    private fun receive(header: Int, payload: Int, data: ByteArray) {
        if (payload == 12) {
            answers.add(data)
        } else if (header == 3 && payload == 17 && data.contentEquals(byteArrayOf(1, 4)) && pairing != null) {
            val reader = pairing
            thread(isDaemon = true, name = "BleCar pairing") {
                paired.add(runCatching { reader.pair(this) }.exceptionOrNull()?.toString() ?: "")
            }
        } else if (header == 3 && payload == 17 && data.contentEquals(byteArrayOf(1, 2))) {
            bleReady.add(true)
        } else if (header == 3 && payload == 17 && data.firstOrNull() == 1.toByte()) {
            answers.add(byteArrayOf(0x6F, 0)) // the phone cannot take the command now
        } else if (header == 4 && payload == 16) {
            oemMessages.add(data)
        } else if (header == 3 && payload == 17 && data.firstOrNull() == CLASS_RKE_REQUEST) {
            val request = Tlv.parse(Tlv.find(Tlv.parse(data.copyOfRange(1, data.size)), 0x7F70) ?: return control(Tlv.parse(data.copyOfRange(1, data.size))))
            val challenge = random(16)
            pending = Triple(challenge, number(Tlv.find(request, 0x80)), number(Tlv.find(request, 0x81)))
            send(5, 20, challenge)
        } else if (header == 5 && payload == 21) {
            val (challenge, function, action) = pending ?: return
            pending = null
            val signed = Tlv.parse(Tlv.find(Tlv.parse(data), 0x7F2D) ?: ByteArray(0))
            val ok = verify(signed, sha256(challenge + u16(function) + action.toByte()))
            if (ok && function in enduring) return hold(function, action)
            if (ok) functions[function] = action
            val status = Tlv.encode(0x80, u16(function)) + Tlv.encode(0x81, byteArrayOf(action.toByte())) +
                Tlv.encode(0x82, byteArrayOf(if (ok) 0 else REFUSED))
            send(3, 17, byteArrayOf(CLASS_VEHICLE_STATUS) + Tlv.encode(0x7F71, status))
        }
    }

    private fun verify(signed: List<Tlv>, token: ByteArray): Boolean {
        val digest = Tlv.find(signed, 0x5D)
        val rs = Tlv.find(signed, 0x9E)
        if (!token.contentEquals(Tlv.find(signed, 0x58)) || !sha256(token).contentEquals(digest) || rs?.size != 64) return false
        val der = DERSequence(arrayOf(ASN1Integer(BigInteger(1, rs.copyOf(32))), ASN1Integer(BigInteger(1, rs.copyOfRange(32, 64))))).encoded
        return Signature.getInstance("SHA256withECDSA").run {
            initVerify(endpointKey)
            update((Tlv.find(signed, 0x41) ?: return false) + (Tlv.find(signed, 0x92) ?: return false) + digest!!)
            verify(der)
        }
    }

    /**
     * The phone's other RKE requests (class 05), answered in class 04: a status request (7F74: 86 for all, or
     * 30 {80 id ...}) and a subscription (7F73: 30 {84 first, 85 last} ...) get 7F72 {30 {A0 {80 id, 83 status, C0 data if any}}}
     * of the functions the car knows, the subscription also 5F78 00 (subscribed); 7F76 continue / 7F77 stop end
     * the held action: carried out (status 0) or stopped (4).
     */
    private fun control(request: List<Tlv>) {
        val inner = { tag: Int -> Tlv.find(request, tag)?.let { Tlv.parse(it) } }
        inner(0x7F74)?.let { q ->
            val ids = Tlv.find(q, 0x30)?.let { Tlv.parse(it).map { id -> number(id.value) } }
            report(if (Tlv.find(q, 0x86) != null) functions.keys else ids.orEmpty(), ByteArray(0))
        }
        inner(0x7F73)?.let { q ->
            val ranges = q.filter { it.tag == 0x30 }.map { Tlv.parse(it.value).let { r -> number(Tlv.find(r, 0x84))..number(Tlv.find(r, 0x85)) } }
            report(functions.keys.filter { id -> ranges.any { id in it } }, Tlv.encode(0x5F78, byteArrayOf(0)))
        }
        val end = inner(0x7F76) ?: inner(0x7F77) ?: return
        val (function, action) = held?.takeIf { it.first == number(Tlv.find(end, 0x80)) } ?: return
        held = null
        val carriedOut = Tlv.find(request, 0x7F76) != null
        if (carriedOut) functions[function] = action
        executionStatus(function, action, if (carriedOut) 0 else STOPPED)
    }

    private fun report(ids: Collection<Int>, tail: ByteArray) {
        val entries = ids.sorted().mapNotNull { id ->
            functions[id]?.let { Tlv.encode(0xA0, Tlv.encode(0x80, u16(id)) + Tlv.encode(0x83, byteArrayOf(it.toByte())) +
                (proprietaryData[id]?.let { data -> Tlv.encode(0xC0, data) } ?: ByteArray(0))) }
        }.fold(ByteArray(0), ByteArray::plus)
        send(3, 17, byteArrayOf(CLASS_VEHICLE_STATUS) + (if (entries.isEmpty()) entries else Tlv.encode(0x7F72, Tlv.encode(0x30, entries))) + tail)
    }

    /** An enduring action waits for the phone's continue or stop: 7F71 status 1 and 7F75 {80, 81, 87 arbitrary data}. */
    private fun hold(function: Int, action: Int) {
        held = function to action
        executionStatus(function, action, 1, Tlv.encode(0x7F75, Tlv.encode(0x80, u16(function)) +
            Tlv.encode(0x81, byteArrayOf(action.toByte())) + Tlv.encode(0x87, byteArrayOf(30))))
    }

    private fun executionStatus(function: Int, action: Int, status: Int, more: ByteArray = ByteArray(0)) = send(3, 17,
        byteArrayOf(CLASS_VEHICLE_STATUS) + Tlv.encode(0x7F71, Tlv.encode(0x80, u16(function)) +
            Tlv.encode(0x81, byteArrayOf(action.toByte())) + Tlv.encode(0x82, byteArrayOf(status.toByte()))) + more)

    /** prand (top bits 01) || AES-128(IRK, 0…0 || prand)'s last three bytes, as AA:BB:CC:DD:EE:FF. */
    private fun resolvableAddress(): String {
        val prand = random(3).also { it[0] = (it[0].toInt() and 0x3F or 0x40).toByte() }
        val hash = Cipher.getInstance("AES/ECB/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(irk, "AES"))
            doFinal(ByteArray(13) + prand)
        }.copyOfRange(13, 16)
        return (prand + hash).joinToString(":") { "%02X".format(it) }
    }

    companion object {
        val PSM_SERVICE: UUID = UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB")
        val PSM_CHARACTERISTIC: UUID = UUID.fromString("D3B5A130-9E23-4B3A-8BE4-6B1EE5F980A3")
        private const val CLASS_VEHICLE_STATUS: Byte = 4
        private const val CLASS_RKE_REQUEST: Byte = 5
        private const val REFUSED: Byte = 0x0A
        private const val STOPPED = 4

        private fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
        private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
        private fun u16(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte())
        private fun number(b: ByteArray?) = b!!.fold(0) { acc, x -> (acc shl 8) or (x.toInt() and 0xFF) }
    }
}
