/*
 * Stand-in for a car of the second maker (TORDEREN) on BLE: its GATT server (service 0000FCD1, the
 * phone writes FFF1, the car notifies FFF2) and the type 2 messages it answers, framed as
 * BluetoothDataTransferMessage ver(1) type(1) status(2) len(2) data. It plays from its own state: a
 * fresh vehicle random for each signed command (8B -> 7F2B{8A}); the signed wrapper 7F2D{89 keyId,
 * 57 command, 9E signature, 9C applet random}, checked against the public key of the keys it holds;
 * RKE 7F70{80 function, 81 action} applied to its functions and answered 7F72{80, 81, 89} with the
 * next random (7F2C{8A}); consecutive RKE 7F76{80, 81, 88 data}, sent unsigned, applied and answered 7F72{80, 81, 89, 88};
 * proprietary data (type 3) answered 80{function id, state..}; status 7F74 answered 7F77{30{A0{8C function, 89 state}..}} from its functions. A refused command is
 * answered with status 5FFF. It keeps the passive entry state the phone sends (type 7, 53{1 off, 0 on}) and can
 * send an event of its own (type 1, 80 type, 81 data). It advertises while no phone is connected (while unbonded, with its PIN
 * sealed in AD 0x7F) and bonds with a phone that enters that PIN; a test hands it each GATT
 * connection the phone opens (link) and the radio's bond state (bondWhenAsked).
 */
package standin.car

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import com.android.se.Tlv
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class TorderenCar(address: String, private val passcode: ByteArray = ByteArray(16)) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** The keys the car accepts (hex key id to the key's public key), as it learnt them from their certificates. */
    private val keys = HashMap<String, PublicKey>()

    /** Function id to its state (the last action applied). */
    val functions = HashMap<Int, Int>()
    /** The passive entry state the phone last sent (1 off, 0 on), null before any. */
    var passiveEntryOff: Int? = null
    private var random: ByteArray? = null
    private var link: Link? = null
    private val air = Executors.newSingleThreadScheduledExecutor { Thread(it, "torderen-car").apply { isDaemon = true } }

    fun addKey(keyId: ByteArray, publicKey: PublicKey) {
        keys[hex(keyId)] = publicKey
    }

    /** Tells the connected phone of an event of its own (type 1: 80 event type, 81 event data). */
    fun sendEvent(eventType: Int, data: ByteArray) {
        link?.notify(1, OK, Tlv.encode(0x80, byteArrayOf(eventType.toByte())) + Tlv.encode(0x81, data))
    }

    /** The PIN it wants for a bond, and whether a phone has bonded with it. */
    private val pin = SecureRandom().nextInt(1_000_000)
    var bonded = false
    private var counter = 0

    /**
     * What it advertises (its service uuid and, while unbonded, AD 0x7F: a counter and its PIN
     * encrypted under its static passcode), or null while a phone is connected.
     */
    fun advertisement(): ScanResult? = if (link != null) null else ScanResult(
        device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 3, 3, 0xD1.toByte(), 0xFC.toByte()) +
            if (bonded) ByteArray(0) else byteArrayOf(9, 0x7F) + sealedPin()), -60, System.nanoTime()
    )

    /** 4-byte counter || the PIN (4 bytes) under AES-CTR, key the passcode, nonce SHA-256(counter)[0..12], block counter from 0. */
    private fun sealedPin(): ByteArray {
        val count = ByteBuffer.allocate(4).putInt(++counter).array()
        val block = MessageDigest.getInstance("SHA-256").digest(count).copyOf(12) + ByteArray(4)
        val stream = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(passcode, "AES")) }.doFinal(block)
        return count + ByteBuffer.allocate(4).putInt(pin).array().mapIndexed { i, b -> (b.toInt() xor stream[i].toInt()).toByte() }
    }

    /**
     * Bonding as the phone's Bluetooth stack plays it with the car: once the phone asks for a bond
     * (the radio shows [bondState] bonded without the car), the stack moves to bonding and asks the
     * app for the PIN (ACTION_PAIRING_REQUEST); the bond is made if the PIN the phone entered is the
     * car's, else dropped. The test hands in its radio's bond state and the PIN the phone set.
     */
    fun bondWhenAsked(context: Context, bondState: () -> Int, setBondState: (Int) -> Unit, enteredPin: () -> ByteArray?) {
        fun broadcast(action: String, from: Int, to: Int, ordered: Boolean) {
            setBondState(to)
            val intent = Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, from).putExtra(BluetoothDevice.EXTRA_BOND_STATE, to)
            if (ordered) context.sendOrderedBroadcast(intent, null) else context.sendBroadcast(intent)
        }
        Thread {
            while (bondState() != BluetoothDevice.BOND_BONDED) Thread.sleep(20)
            Thread.sleep(30)
            broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, true)
            val end = System.currentTimeMillis() + 10_000
            while (enteredPin() == null && System.currentTimeMillis() < end) Thread.sleep(20)
            Thread.sleep(50)
            bonded = enteredPin()?.let { String(it) } == "%06d".format(pin)
            broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.BOND_BONDING,
                if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE, false)
        }.apply { isDaemon = true }.start()
    }

    /** Its GATT service, as the phone discovers it. */
    fun service() = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        })
    }

    /** One GATT connection of the phone: its callbacks pass through, its writes on FFF1 reach the car. */
    fun link(gatt: BluetoothGatt, phone: BluetoothGattCallback): BluetoothGattCallback = Link(gatt, phone)

    private inner class Link(private val gatt: BluetoothGatt, val phone: BluetoothGattCallback) : BluetoothGattCallback() {
        private var incoming = ByteArray(0)

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            link = if (newState == BluetoothProfile.STATE_CONNECTED) this else null
            phone.onConnectionStateChange(gatt, status, newState)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = phone.onMtuChanged(gatt, mtu, status)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = phone.onServicesDiscovered(gatt, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = phone.onDescriptorWrite(gatt, d, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val written = c.value
            phone.onCharacteristicWrite(gatt, c, status)
            if (c.uuid != WRITE) return
            incoming += written
            while (incoming.size >= 6) {
                val length = ((incoming[4].toInt() and 0xFF) shl 8) or (incoming[5].toInt() and 0xFF)
                if (incoming.size < 6 + length) break
                val type = incoming[1].toInt()
                val data = incoming.copyOfRange(6, 6 + length)
                incoming = incoming.copyOfRange(6 + length, incoming.size)
                // answered after a radio delay, as the phone listens for the reply once it has sent
                air.schedule({ onMessage(this, type, data) }, 30, TimeUnit.MILLISECONDS)
            }
        }

        fun notify(type: Int, status: Int, data: ByteArray) {
            val frame = byteArrayOf(1, type.toByte(), (status shr 8).toByte(), status.toByte(), (data.size shr 8).toByte(), data.size.toByte()) + data
            phone.onCharacteristicChanged(gatt, gatt.getService(SERVICE).getCharacteristic(NOTIFY), frame)
        }
    }

    private fun onMessage(link: Link, type: Int, data: ByteArray) {
        if (type == 3) return link.notify(3, OK, Tlv.encode(0x80, states()))
        if (type == 7) passiveEntryOff = Tlv.find(Tlv.parse(data), 0x53)?.firstOrNull()?.toInt()
        if (type != 2) return
        val items = Tlv.parse(data)
        if (items.any { it.tag == 0x8B }) {
            link.notify(2, OK, Tlv.encode(0x7F2B, Tlv.encode(0x8A, nextRandom())))
            return
        }
        Tlv.find(items, 0x7F76)?.let { Tlv.parse(it) }?.let { fields ->
            val function = int(Tlv.find(fields, 0x80))
            val action = int(Tlv.find(fields, 0x81))
            functions[function] = action
            return link.notify(2, OK, Tlv.encode(0x7F72, Tlv.encode(0x80, u16(function)) + Tlv.encode(0x81, byteArrayOf(action.toByte())) +
                Tlv.encode(0x89, byteArrayOf(0)) + Tlv.encode(0x88, Tlv.find(fields, 0x88) ?: ByteArray(0))))
        }
        val signed = Tlv.find(items, 0x7F2D)?.let { Tlv.parse(it) } ?: return link.notify(2, REFUSED, ByteArray(0))
        val challenge = random
        random = null
        val key = keys[hex(Tlv.find(signed, 0x89))]
        val command = Tlv.find(signed, 0x57) ?: ByteArray(0)
        val signature = Tlv.find(signed, 0x9E) ?: ByteArray(0)
        val appletRandom = Tlv.find(signed, 0x9C) ?: ByteArray(0)
        if (challenge == null || key == null || !verify(key, challenge + command + appletRandom, signature)) {
            return link.notify(2, REFUSED, ByteArray(0))
        }
        val request = Tlv.parse(command).firstOrNull() ?: return link.notify(2, REFUSED, ByteArray(0))
        val fields = request.children()
        when (request.tag) {
            0x7F70 -> link.notify(2, OK, Tlv.encode(0x7F72, apply(fields)) + Tlv.encode(0x7F2C, Tlv.encode(0x8A, nextRandom())))
            0x7F74 -> {
                val asked = Tlv.find(fields, 0x30)?.let { list -> Tlv.parse(list).map { int(it.value) } } ?: emptyList()
                val reported = if (fields.any { it.tag == 0x86 }) functions.keys.toList() else asked
                val entries = reported.fold(ByteArray(0)) { acc, f ->
                    acc + Tlv.encode(0xA0, Tlv.encode(0x8C, u16(f)) + Tlv.encode(0x89, byteArrayOf((functions[f] ?: 0).toByte())))
                }
                link.notify(2, OK, Tlv.encode(0x7F77, Tlv.encode(0x30, entries)) + Tlv.encode(0x8A, nextRandom()))
            }
            else -> link.notify(2, REFUSED, ByteArray(0))
        }
    }

    /** Applies an RKE action 80 function, 81 action and tells what it did: 80, 81, 89 step status. */
    private fun apply(fields: List<Tlv>): ByteArray {
        val function = int(Tlv.find(fields, 0x80))
        val action = int(Tlv.find(fields, 0x81))
        functions[function] = action
        return Tlv.encode(0x80, u16(function)) + Tlv.encode(0x81, byteArrayOf(action.toByte())) + Tlv.encode(0x89, byteArrayOf(0))
    }

    /** Its proprietary data: each function id with its state. */
    private fun states() = functions.entries.fold(ByteArray(0)) { acc, (f, s) -> acc + u16(f) + s.toByte() }

    private fun nextRandom() = ByteArray(8).also { SecureRandom().nextBytes(it); random = it }

    /** Checks an ECDSA P-256 signature given as r||s. */
    private fun verify(key: PublicKey, data: ByteArray, rs: ByteArray): Boolean = rs.size == 64 && runCatching {
        val der = DERSequence(arrayOf<ASN1Encodable>(ASN1Integer(BigInteger(1, rs.copyOfRange(0, 32))), ASN1Integer(BigInteger(1, rs.copyOfRange(32, 64))))).encoded
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(data); verify(der) }
    }.getOrDefault(false)

    private fun int(b: ByteArray?) = b?.fold(0) { acc, x -> (acc shl 8) or (x.toInt() and 0xFF) } ?: 0
    private fun u16(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte())
    private fun hex(b: ByteArray?) = b?.joinToString("") { "%02X".format(it) } ?: ""

    companion object {
        val SERVICE: UUID = UUID.fromString("0000FCD1-0000-1000-8000-00805F9B34FB")
        val WRITE: UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")
        val NOTIFY: UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        const val OK = 0x2000
        const val REFUSED = 0x5FFF
    }
}
