package com.oplus.cardigitalkey.utils

import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

class BleUtil {
    enum class FLOW_TYPE {
        PAIR_FLOW, URSK_FLOW, ENGINE_FLOW
    }

    companion object {
        /**
         * Bluetooth permissions.
         */
        val permissions = arrayOf(
            "android.permission.BLUETOOTH_CONNECT"
        )
        /**
         * All UUIDs here except carKeyServiceUuid use the Bluetooth base UUID suffix
         * 0000-1000-8000-00805F9B34FB. 00002902 is the standard client characteristic
         * configuration descriptor.
         */
        private val cccServiceUuid = ParcelUuid.fromString(
            "0000FCD1-0000-1000-8000-00805F9B34FB"
        )
        private val readCharacteristicUuid =
            UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")
        private val writeCharacteristicUuid =
            UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB")

        /**
         * Uuid for client configuration descriptor.
         */
        private val clientConfigDescriptorUuid =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        /**
         * Car Key Service.
         */
        private val carKeyServiceUuid =
            UUID.fromString("D3B5A130-9E23-4B3A-8BE4-6B1EE5F980A3")

        /**
         * Vehicle Message.
         */
        private val vehicleMessageUuid = ParcelUuid.fromString("0000FFF5-0000-1000-8000-00805F9B34FB")

        private val fixedKey = byteArrayOf(
            0x58.toByte(),
            0x10.toByte(),
            0xBB.toByte(),
            0xC0.toByte(),
            0xB4.toByte(),
            0x63.toByte(),
            0x11.toByte(),
            0xE9.toByte(),
            0xA2.toByte(),
            0xA3.toByte(),
            0x2A.toByte(),
            0x2A.toByte(),
            0xE2.toByte(),
            0xDB.toByte(),
            0xCC.toByte(),
            0xE4.toByte(),
            0x01.toByte(),
            0x00.toByte()
        )

        private val noCccR3Message: String? =
            "No Vehicle supported CCC-R3 found."
        private val timeoutMillis: Long = 10000L

        fun getCccServiceUuid(): ParcelUuid = cccServiceUuid

        /** The vehicle's DK GATT service, which holds the L2CAP PSM characteristic. */
        fun getPsmService(): ParcelUuid = vehicleMessageUuid

        fun getPsmCharacteristicUuid(): UUID = carKeyServiceUuid

        fun getCarKeyServiceUuid(): UUID{
            return carKeyServiceUuid;
        }
        fun getVehicleMessageUuid(): ParcelUuid{
            return vehicleMessageUuid;
        }

        /**
         * Returns the UUID for the client configuration descriptor.
         */
        fun getClientConfigDescriptorUuid(): UUID {
            return clientConfigDescriptorUuid
        }

        /**
         * Verifies whether the Bluetooth device's address resolves with the given Identity Resolving Key (IRK).
         *
         * The first three address bytes (prand) are placed at the end of a zero-filled 16-byte block,
         * which is encrypted with the IRK. The last three bytes of the result must equal the last
         * three address bytes (hash).
         *
         * @param device The Bluetooth device whose address is to be verified.
         * @param irk The Identity Resolving Key (IRK) used for verification, represented as a byte array.
         * @return `true` if the address matches the provided IRK, `false` otherwise or if the IRK is not
         *         exactly 16 bytes long.
         */
        fun verifyResolvableAddress(device: BluetoothDevice, irk: ByteArray): Boolean {
            if (irk.size != 16) return false
            val address = getAddressBytes(device)
            val test = ByteUtils.hexToBytes("00000000000000000000000000000000")
                .apply {
                    this[13] = address[0]
                    this[14] = address[1]
                    this[15] = address[2]
                }
            val encrypted = AesUtils.encryptEcb(test, irk)
            // A null result fails this size check, so encrypted is non-null in the comparison
            // below.
            if (encrypted?.size != 16) return false
            return address[3] == encrypted[13] && address[4] == encrypted[14] && address[5] == encrypted[15]
        }

        /**
         * Converts a colon-separated Bluetooth address string (e.g., "00:11:22:33:44:55")
         * into a 6-byte array representing the raw address (e.g.
         * byteArrayOf(0x00, 0x11, 0x22, 0x33, 0x44, 0x55)).
         *
         * @param address The Bluetooth address string to be parsed.
         * @return The corresponding 6-byte array.
         */
        fun parseMacAddress(address: String): ByteArray {
            // Each non-colon position consumes two hex digits, and the loop then skips one more
            // character. For example, "00:11:22:33:44:55" yields 00 11 22 33 44 55. Fewer than six
            // pairs leave trailing zero bytes. A seventh pair overruns the array and an odd
            // trailing digit overruns the substring, and both throw.
            val bytes = ByteArray(6)
            var endIndex = 0
            var byteIndex = 0

            while (byteIndex < address.length) {
                if (address[byteIndex] != ':') {
                    bytes[endIndex++] = address.substring(byteIndex, byteIndex + 2).toInt(16).toByte()
                    byteIndex++
                }
                byteIndex++
            }
            return bytes
        }
        /**
         * Generates a random Private Resolvable Address (RPA) using the provided Identity Resolving Key (IRK).
         *
         * This function encrypts a random prand (with its two most significant bits set to 0b01) using the IRK,
         * then uses the resulting prah to create a formatted Bluetooth address string.
         *
         * @param irk The Identity Resolving Key, represented as a byte array.
         * @return A formatted Bluetooth address string in the order of "ab:cd:ef:ab:cd:ef".
         */
        fun generateResolvableAddress(irk: ByteArray): String {
            // Uses the same layout that verifyResolvableAddress checks: prand goes in block bytes
            // 13..15, and the address is prand followed by encrypted bytes 13..15.
            val rand = Random.nextBytes(3)
            rand[0] = ((rand[0].toInt() and 0x3F) or 0x40).toByte()
            val test = ByteArray(16) { 0 }
                .apply {
                    this[13] = rand[0]
                    this[14] = rand[1]
                    this[15] = rand[2]
                }
            // !! throws when encryptBlock returns null.
            val prah = AesUtils.encryptEcb(test, irk)!!
            // 3 + 3 bytes give 12 hex digits, which are split into six pairs, for example
            // "41:02:03:AA:BB:CC". Locale.ROOT keeps the uppercasing independent of the device
            // language.
            return ByteUtils.toHex(rand + prah.copyOfRange(13, 16))
                .uppercase(Locale.ROOT)
                .chunked(2)
                .joinToString(":")
        }

        /**
         * Retrieves the byte array representation of the Bluetooth device's address.
         *
         * This function parses the Bluetooth device's address into a byte array format.
         *
         * @param device The Bluetooth device whose address is to be converted.
         * @return A byte array representing the Bluetooth device's address. If the Bluetooth device is null, a zero-filled 6-byte array is returned.
         */
        fun getAddressBytes(device: BluetoothDevice?): ByteArray =
            if (device == null) ByteArray(6) else parseMacAddress(device.address)
    }
}
