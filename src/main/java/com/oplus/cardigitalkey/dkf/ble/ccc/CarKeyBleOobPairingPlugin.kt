/*
 * Pairs a phone with a car over BLE using encrypted out-of-band data, and relays secure element
 * APDUs the car sends over the same link. The plugin registers itself as lifecycle listener,
 * message interceptor and pairing helper. startPairing marks the connection with "bond_tag" and a
 * stored callback, then sends OOB data built by the OobDataConverter. The car's type 5/id 15 reply
 * is decrypted back into OobData and passed to createBond. Bond state changes, the timeout, or a
 * disconnect end the attempt through notifyPairingSuccess or notifyPairingError, which consume
 * those extras so the callback fires at most once. SE requests use a reference-counted
 * SeServiceHelper kept in the connection's extras.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.manager.CarKeyBleManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.CarKeySeService
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.TlvTags
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.NfcUtil
import com.oplus.cardigitalkey.utils.readBytes
import app.carkey.crypto.Aes128Cipher
import message.CarKeyMessageFormat
import java.nio.ByteBuffer
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicInteger
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import app.cardkey.task.SendToSeTask
import org.bouncycastle.crypto.params.HKDFParameters

class CarKeyBleOobPairingPlugin constructor(
    private val keyOobPairingDataConverter: OobDataConverter
) : PluginRegistrar, MessageInterceptor, CarKeyBleConnectionLifecycle,
    PairingInitiator {

    /**
     * toOobMessage is used by startPairing for outgoing data and toOobData by
     * handleApproachOobPairingData for the car's reply. Both callers catch Exception, so an
     * implementation may throw to signal bad input.
     */
    interface OobDataConverter {

        /**
         * 消息字节码转OOB数据
         */
        fun toOobData(
            carKeyBleConnection: CarKeyBleConnection,
            carKeyMessageFormat: CarKeyMessageFormat
        ): OobData

        /**
         * OOB数据转消息字节码
         */
        fun toOobMessage(
            carKeyBleConnection: CarKeyBleConnection,
            oobData: OobData
        ): CarKeyMessageFormat
    }

    /**
     * 默认的加密实现
     */
    class DefaultOobDataConverter : OobDataConverter {
        companion object

        /** The key of the link; a pairing link is keyed by the car's address, its key is the pairing one. */
        private fun endpointOf(connection: CarKeyBleConnection) = CarKeyEndpointManager.getEndpoint(connection.getConfigKey())
            ?: CarKeyEndpointManager.getStateMachineByDevice(connection.getDevice())?.endpoint

        /**
         * Returns the 8-byte key slot used as HKDF info and as the plaintext of E1. The test
         * configuration takes precedence over the endpoint's configuration.
         */
        private fun getInitKeySlot(connection: CarKeyBleConnection): ByteArray {
            val keySlot = if (TestDigitalKeyApiManager.getInstance().hasTestConfig(connection.getConfigKey())) {
                TestDigitalKeyApiManager.getInstance().getInitKeySlot(connection.getConfigKey())
            } else {
                // The !! throws when no endpoint or slot is found; the exception surfaces in the
                // callers' catch blocks as a pairing or message error.
                endpointOf(connection)?.endpointConfiguration?.initKeySlot!!
            }
            // Example: a 6-byte slot AA BB CC DD EE FF becomes 00 00 AA BB CC DD EE FF. Any other
            // length is returned unchanged.
            return if (keySlot.size == 6) {
                // short => 2 byte, from 6 byte to 8 byte
                byteArrayOf(0x00, 0x00, *keySlot)
            } else keySlot
        }

        /**
         * The test configuration wins over the endpoint's wireless configuration. A missing key
         * throws through the !! below.
         */
        private fun getBleOobKey(connection: CarKeyBleConnection): ByteArray {
            return if (TestDigitalKeyApiManager.getInstance().hasTestConfig(connection.getConfigKey())) {
                TestDigitalKeyApiManager.getInstance().getBleOobKey(connection.getConfigKey())
            } else {
                endpointOf(connection)
                    ?.deviceConfiguration
                    ?.wirelessCapConfiguration
                    ?.mWccConfiguration
                    ?.mBleOobKey!!
            }
        }

        private fun getBleIntroKey(connection: CarKeyBleConnection): ByteArray {
            return if (TestDigitalKeyApiManager.getInstance().hasTestConfig(connection.getConfigKey())) {
                TestDigitalKeyApiManager.getInstance().getBleIntroKey(connection.getConfigKey())
            } else {
                endpointOf(connection)?.deviceConfiguration
                    ?.wirelessCapConfiguration
                    ?.mWccConfiguration
                    ?.mBleIntroKey!!
            }
        }

        /**
         * Expects a payload of at least 50 bytes: 38 bytes of ciphertext, an 8-byte salt, then a
         * 4-byte MAC. The key choice must match toOobMessage: owner endpoints use the hkdf-derived
         * key, all others use the OOB key directly.
         */
        override fun toOobData(
            carKeyBleConnection: CarKeyBleConnection,
            carKeyMessageFormat: CarKeyMessageFormat
        ): OobData {
            val keySlot = getInitKeySlot(carKeyBleConnection)
            val bleOobKey = getBleOobKey(carKeyBleConnection)
            var shortTermKeyUK1 = bleOobKey
            if (endpointOf(carKeyBleConnection)?.type == "OWNER") {
                shortTermKeyUK1 = hkdf(bleOobKey, keySlot)
            }
            val buffer = ByteBuffer.wrap(carKeyMessageFormat.data)
            val mEncryptedDataE1 = buffer.readBytes(38)
            val mIntermediateSaltI1 = buffer.readBytes(8)
            val mCheckMacM1 = buffer.readBytes(4)
            // The MAC is appended back to the ciphertext and the salt is passed separately. A null
            // result throws through !!, which the caller reports as error 2.
            val devicePrivateKeyBytes = Aes128Cipher.decrypt(
                shortTermKeyUK1,
                mIntermediateSaltI1,
                mEncryptedDataE1 + mCheckMacM1,
                32
            )!!
            val e1Buffer = ByteBuffer.wrap(devicePrivateKeyBytes)
            // The decrypted bytes are split 6/16/16, so decrypt must return at least 38 bytes. A
            // 0x01 byte is appended to the 6 address bytes, which gives a 7-byte address.
            return OobData(
                e1Buffer.readBytes(6) + 1,
                e1Buffer.readBytes(16),
                e1Buffer.readBytes(16)
            )
        }

        /**
         * Builds a 70-byte payload from two ciphertexts. E1 is the key slot encrypted under the
         * intro key, and E2 is address, confirmation and random encrypted under the same
         * short-term key that toOobData uses for the reverse direction.
         */
        override fun toOobMessage(
            carKeyBleConnection: CarKeyBleConnection,
            oobData: OobData
        ): CarKeyMessageFormat {
            // Keeps only 6 address bytes, which drops the seventh byte that toOobData appends. A
            // shorter address is padded with zeros by copyOf.
            val address = oobData.address.copyOf(6)
            val confirmation = oobData.confirmation
            val random = oobData.random

            // Fresh random salts are drawn for every message, so two messages for the same OobData
            // differ.
            val mRandomSaltI = Aes128Cipher.randomBytes(8)
            val mRandomM = Aes128Cipher.randomBytes(8)
            val keySlot = getInitKeySlot(carKeyBleConnection)
            val bleOobKey = getBleOobKey(carKeyBleConnection)
            val bleIntroKey = getBleIntroKey(carKeyBleConnection)
            val shortTermKeyUK1 = if (endpointOf(carKeyBleConnection)?.type == "OWNER") {
                hkdf(bleOobKey, keySlot)
            } else {
                bleOobKey
            }

            val e1 = Aes128Cipher.encrypt(bleIntroKey, mRandomSaltI, keySlot, 32)!!
            val e2 = Aes128Cipher.encrypt(shortTermKeyUK1, mRandomM, address + confirmation + random, 32)!!
            val buffer = ByteBuffer.wrap(ByteArray(70))
            // The layout is E1[0..8] + salt + E1[8..12] + E2[0..38] + M + E2[38..42], which is
            // 8+8+4+38+8+4 = 70 bytes. E1 must have at least 12 bytes and E2 at least 42, or put
            // throws and startPairing reports error 3.
            buffer.put(e1, 0, 8).put(mRandomSaltI).put(e1, 8, 4).put(e2, 0, 38).put(mRandomM).put(e2, 38, 4)
            // Rewinding makes remaining() return 70 for the length field.
            buffer.rewind()
            val message = CarKeyMessageFormat.Builder()
                .messageHeader(5)
                .payloadHeader(14)
                .length(buffer.remaining().toShort())
                .data(buffer.array())
                .build()
            return message
        }

        /**
         * HKDF-SHA256 with the OOB key as input key material, no salt and the key slot as info,
         * producing 16 bytes. Different key slots therefore yield different short-term keys from
         * the same OOB key.
         */
        private fun hkdf(
            bleOobKey: ByteArray,
            keySlot: ByteArray
        ): ByteArray {
            val hkdf = HKDFBytesGenerator(SHA256Digest())
            val hkdfParameters = HKDFParameters(bleOobKey, null, keySlot)
            hkdf.init(hkdfParameters)
            val mFIDO = ByteArray(16)
            hkdf.generateBytes(mFIDO, 0, 16)
            val shortTermKeyUK1 = mFIDO.copyOfRange(0, 16)
            return shortTermKeyUK1
        }
    }

    /**
     * The same instance is registered in all three roles, so its lifecycle callbacks see the
     * extras that startPairing sets.
     */
    override fun registerPlugins(builder: CarKeyBleConfiguration.CarKeyBleConfigurationBuilder) {
        builder.addLifecycle(this).addMessageHandler(this).setPairingHelper(this)
    }

    /**
     * Routing: type 5/id 15 goes to OOB pairing, type 1/id 11 goes to the SE. Type 3/id 17 goes to
     * the SE only with payload 0100, which closes the session. Everything else passes down the
     * chain unchanged.
     */
    override fun intercept(
        chain: MessageInterceptorChain,
        carKeyBleConnection: CarKeyBleConnection,
        carKeyMessageFormat: CarKeyMessageFormat,
        carKeyBleMessageReceiverCallback: MessageReceiverCallback
    ) {
        val data = carKeyMessageFormat.data
        Logger2.debug(TAG, "carKeyMessageFormat: ${data.toHexString()}")

        if (carKeyMessageFormat.messageType.toInt() == 5 && carKeyMessageFormat.messageId.toInt() == 15) {
            Logger2.debug(TAG, "handle()->handleApproachOobPairingData()")
            handleApproachOobPairingData(
                carKeyBleConnection,
                carKeyMessageFormat,
                carKeyBleMessageReceiverCallback
            )
        } else if (carKeyMessageFormat.messageType.toInt() == 1 && carKeyMessageFormat.messageId.toInt() == 11) {
            Logger2.debug(TAG, "DK_MSG_SE && DK_MSG_ID_APDU_RQ")
            handleSeCommand(
                carKeyBleConnection,
                carKeyMessageFormat,
                carKeyBleMessageReceiverCallback
            )
        } else if (carKeyMessageFormat.messageType.toInt() == 3 && carKeyMessageFormat.messageId.toInt() == 17) {
            Logger2.debug(TAG, "DK_MSG_EVENT_NOTIFY && DK_EVENT_NOTIFY")
            // Only the exact two-byte payload 01 00 is consumed here. Any other event payload is
            // forwarded.
            if (ByteUtils.toHex(carKeyMessageFormat.data) == "0100") {
                handleSeCommand(
                    carKeyBleConnection,
                    carKeyMessageFormat,
                    carKeyBleMessageReceiverCallback
                )
            } else {
                Logger2.debug(TAG, "handle()->chain.chain()")
                chain.proceed(carKeyMessageFormat, carKeyBleMessageReceiverCallback)
            }
        } else {
            Logger2.debug(TAG, "handle()->chain.chain()")
            chain.proceed(carKeyMessageFormat, carKeyBleMessageReceiverCallback)
        }
    }

    override fun onDisconnected(carKeyBleConnection: CarKeyBleConnection) {
        super.onDisconnected(carKeyBleConnection)
        // A lost connection fails any pairing still marked by bond_tag with code 10. It also
        // force-closes an SE helper left on the connection.
        notifyPairingError(carKeyBleConnection, 10)
        closeSeService(carKeyBleConnection)
    }

    /**
     * Only a connection still marked by bond_tag reacts. A change from 11 to 12 completes pairing,
     * a change from 11 to 10 fails it with code 4, and other transitions are ignored.
     */
    override fun onParametersChanged(
        carKeyBleConnection: CarKeyBleConnection,
        oldState: Int,
        newState: Int
    ) {
        super.onParametersChanged(carKeyBleConnection, oldState, newState)
        // Runs on the connection's looper, the same thread the timeout posts to, so the bond_tag
        // checks and removals do not interleave.
        carKeyBleConnection.runOnLooper {
            if (carKeyBleConnection.getExtra("bond_tag", Boolean::class) == true) {
                if (oldState == 11 && newState == 12) {
                    carKeyBleConnection.setReady(true)
                    notifyPairingSuccess(carKeyBleConnection)
                } else if (oldState == 11 && newState == 10) {
                    notifyPairingError(carKeyBleConnection, 4)
                }
            }
        }
    }

    /**
     * For an already bonded link the callback succeeds at once, with ready set to false, and no
     * extras are stored. Otherwise the outcome is delivered later by notifyPairingSuccess or
     * notifyPairingError.
     */
    override fun startPairing(
        carKeyBleConnection: CarKeyBleConnection,
        connectionCallback: CarKeyBleConnectCallback
    ) {
        Logger2.debug(TAG, "startPairingBluetooth: ${carKeyBleConnection.isBonded}")
        if (carKeyBleConnection.isBonded) {
            carKeyBleConnection.setReady(false)
            connectionCallback.onSuccess(carKeyBleConnection)
        } else {
            // These two extras must be set before any send, because notifyPairingSuccess and
            // notifyPairingError do nothing without bond_tag.
            carKeyBleConnection.putExtra("bond_tag", true)
            carKeyBleConnection.putExtra("connection_callback", connectionCallback)
            CarKeyBleManager.getLoadBleOobData(
                carKeyBleConnection.getDevice(),
                object : ResultCallback {
                    override fun onResult(oobData: OobData) {
                        Logger2.debug(TAG, "startPairingBluetooth oobData: ${oobData.address.toHexString()}")
                        try {
                            val message =
                                keyOobPairingDataConverter.toOobMessage(carKeyBleConnection, oobData)
                            carKeyBleConnection.sendMessage(message)
                            // The timer starts only after the message is sent. It is restarted
                            // when the car's OOB reply arrives.
                            scheduleTimeout(carKeyBleConnection)
                        } catch (e: Exception) {
                            Logger2.error(TAG, "onOobData", e)
                            // Conversion or send failures are turned into error 3 through the same
                            // onError path as a failed OOB load.
                            onError(3)
                        }
                    }

                    override fun onError(errorCode: Int) {
                        notifyPairingError(carKeyBleConnection, errorCode)
                        Logger2.error(TAG, "startPairingBluetooth onError: $errorCode")
                    }
                }
            )
        }
    }

    override fun onConfigured(
        connection: CarKeyBleConnection,
        configuration: CarKeyBleConfiguration
    ) {
        super.onConfigured(connection, configuration)
    }

    override fun onReadyChanged(connection: CarKeyBleConnection, ready: Boolean) {
        super.onReadyChanged(connection, ready)
    }

    /**
     * Decrypts the car's OOB reply and starts bonding with it. The message is acknowledged to the
     * receiver only after createBond succeeds.
     */
    private fun handleApproachOobPairingData(
        connection: CarKeyBleConnection,
        carKeyMessageFormat: CarKeyMessageFormat,
        carKeyBleMessageReceiverCallback: MessageReceiverCallback
    ) {
        try {
            val oobData = keyOobPairingDataConverter.toOobData(connection, carKeyMessageFormat)
            Logger2.debug(TAG, "handleApproachOobPairingData: " + oobData.address.toHexString())
            CarKeyBleManager.createBond(
                connection.getDevice(),
                oobData,
                object : CompletionCallback {
                    override fun onSuccess() {
                        carKeyBleMessageReceiverCallback.onMessageReceived(connection, this@CarKeyBleOobPairingPlugin, carKeyMessageFormat)
                        // Restarting here cancels the timer from startPairing, so the car gets a
                        // fresh window for the bond to complete.
                        scheduleTimeout(connection)
                    }

                    override fun onFailure(exception: Exception) {
                        Logger2.debug(
                            TAG,
                            "handleApproachOobPairingData",
                            exception
                        )
                        carKeyBleMessageReceiverCallback.onMessageError(
                            connection,
                            carKeyMessageFormat,
                            2
                        )
                        notifyPairingError(connection, 2)
                    }
                }
            )
        } catch (e: Exception) {
            // A conversion failure reports only to the receiver, so the pairing callback stays
            // pending until the timeout or a disconnect.
            carKeyBleMessageReceiverCallback.onMessageError(connection, carKeyMessageFormat, 2)
            Logger2.error(TAG, "handleApproachOobPairingData", e)
        }
    }

    /**
     * Forwards one APDU from the car to the secure element and replies over BLE. A response goes
     * out framed as 01 0C; a failure goes out as event 03 11 with code 0x81.
     */
    private fun handleSeCommand(
        connection: CarKeyBleConnection,
        carKeyMessageFormat: CarKeyMessageFormat,
        carKeyBleMessageReceiverCallback: MessageReceiverCallback
    ) {
        Logger2.debug(TAG, "handleSeCommand")
        // The listen mask is set to 0 while the SE is in use and back to 7 on every exit path,
        // including the early return below.
        NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 0)
        val command = carKeyMessageFormat.data
        var seServiceHelper = getSeServiceHelper(connection)
        if (carKeyMessageFormat.messageType.toInt() == 3 && carKeyMessageFormat.messageId.toInt() == 17 && ByteUtils.toHex(carKeyMessageFormat.data) == "0100") {
            // event notification 0100: close the SE session
            seServiceHelper?.close(true)
            carKeyBleMessageReceiverCallback.onMessageReceived(connection, this, carKeyMessageFormat)
            NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 7)
            return
        }
        // A command starting with 00A40400 is treated as a select. It opens the helper and returns
        // its select response instead of sending the APDU.
        val apduResp = if (ByteUtils.toHex(command)!!.startsWith("00A40400", ignoreCase = true)) {
            // select command
            Logger2.debug(TAG, "Select command(will handle with basic ch)")
            // Byte 4 is read unsigned as the AID length. Example: 00 A4 04 00 08 followed by 8 AID
            // bytes is 13 bytes long, passes the check 13 >= 5+8, and yields AID bytes 5..12.
            val aidLen = if (command.size > 4) command[4].toInt() and 0xFF else -1
            if (aidLen < 0 || command.size < 5 + aidLen) {
                Logger2.error(TAG, "Select command length mismatch: ${command.size}, aidLen: $aidLen")
                null
            } else {
                val aid = command.copyOfRange(5, (5 + aidLen))
                // An existing helper is reused with its original AID, and open only adds a
                // reference. The channel is opened only on the first reference.
                if (seServiceHelper == null) seServiceHelper = SeServiceHelper(connection, aid)
                Logger2.debug(TAG, "preLen: 4; aidLen: $aidLen, aid: ${ByteUtils.toHex(aid)}")
                seServiceHelper.open()
                seServiceHelper.selectResponse()
            }

        } else {
            Logger2.debug(TAG, "APDU command")
            // Without an open helper this yields null, which produces the 0x81 error reply.
            var apduResp = seServiceHelper?.createTask(command)?.send()
            // A status of 91 00 is rewritten to 90 00 before it is returned. A follow-up command
            // built from the proprietary CLA and A1 00 00 00 is then sent, and its answer is only
            // logged.
            if (apduResp != null && apduResp.size > 1 && apduResp[apduResp.size - 2] == 0x91.toByte() && apduResp[apduResp.size - 1] == 0x00.toByte()) {
                Logger2.debug(TAG, "notification is pending")
                apduResp = apduResp.copyOfRange(0, apduResp.size - 2) + byteArrayOf(0x90.toByte(), 0x00.toByte())
                val notificationPrefix = byteArrayOf(TlvTags.proprietaryCla, 0xA1.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte())
                val notification = seServiceHelper?.createTask(notificationPrefix)?.send()
                Logger2.debug(TAG, "notification: ${ByteUtils.toHex(notification)}")
            } else Unit
            apduResp
        }.also { Logger2.debug(TAG, "apduResp: ${ByteUtils.toHex(it)}") }

        NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 7)

        if (apduResp != null) {
            // Example: a 2-byte response 90 00 is framed as 01 0C, the length 2 in two bytes, then
            // 90 00.
            val message = ByteUtils.intsToBytes(0x01, 0x0C) + ByteUtils.intToBytes(apduResp.size, 2) + apduResp
            connection.sendBytes(message)
            carKeyBleMessageReceiverCallback.onMessageReceived(connection, this, carKeyMessageFormat)
        } else {
            val errorCode = 0x81.toByte()
            // The error reply has a one-byte body of 0x81, and the same code is passed to
            // onMessageError.
            val message = ByteUtils.intsToBytes(0x03, 0x11) + ByteUtils.intToBytes(0x01, 2) + ByteUtils.intToBytes(errorCode.toUByte().toInt(), 1)
            connection.sendBytes(message)
            carKeyBleMessageReceiverCallback.onMessageError(connection, carKeyMessageFormat, errorCode.toUByte().toInt())
        }
    }

    /**
     * Keeps at most one timer per connection under "timing" by cancelling the previous one. When
     * it fires, a bonded link counts as success and anything else as error 8. Both outcomes are
     * no-ops once bond_tag is gone.
     */
    private fun scheduleTimeout(connection: CarKeyBleConnection) {
        val timing = connection.removeExtra("timing") as? ScheduledFuture<*>
        timing?.cancel(false)
        connection.putExtra(
            "timing",
            connection.scheduleTask(30000) {
                connection.runOnLooper {
                    Logger2.debug(TAG, "timing time out")
                    if (connection.isBonded) {
                        notifyPairingSuccess(connection)
                    } else {
                        notifyPairingError(connection, 8)
                    }
                }
            }
        )
    }

    /**
     * One-shot: removing the callback and bond_tag makes later calls do nothing, so a disconnect
     * after success or a late timeout cannot report twice. Any pending timer is cancelled.
     */
    private fun notifyPairingError(connection: CarKeyBleConnection, errorCode: Int) {
        if (connection.getExtra("bond_tag", Boolean::class) == true) {
            Logger2.debug(TAG, "notifyPairingError: ${connection.getDevice()} errorCode: $errorCode")
            val connectionCallback = connection.removeExtra("connection_callback") as? CarKeyBleConnectCallback
            connectionCallback?.onFailure(errorCode)
            connection.removeExtra("bond_tag")
            val timing = connection.removeExtra("timing") as? ScheduledFuture<*>
            timing?.cancel(false)
        }
    }

    /**
     * Mirrors notifyPairingError: the callback is consumed, bond_tag is cleared and the timer is
     * cancelled, so only the first outcome is reported.
     */
    private fun notifyPairingSuccess(connection: CarKeyBleConnection) {
        if (connection.getExtra("bond_tag", Boolean::class) == true) {
            Logger2.debug(TAG, "notifyPairingSuccess: ${connection.getDevice()}")
            val connectionCallback = connection.removeExtra("connection_callback") as? CarKeyBleConnectCallback
            connectionCallback?.onSuccess(connection)
            connection.removeExtra("bond_tag")
            val timing = connection.removeExtra("timing") as? ScheduledFuture<*>
            timing?.cancel(false)
        }
    }

    companion object {
        private const val TAG = "CarKeyBleOobPairingPlugin"
    }

    private fun closeSeService(connection: CarKeyBleConnection) {
        getSeServiceHelper(connection)?.close(true)
    }

    /**
     * Yields the helper that SeServiceHelper's init stored, or null after close has removed it.
     */
    private fun getSeServiceHelper(connection: CarKeyBleConnection): SeServiceHelper? {
        return connection.getExtra("car_key_se_service_helper", SeServiceHelper::class) as SeServiceHelper?
    }

    /**
     * Creating an instance registers it in the connection's extras, so handleSeCommand and
     * closeSeService find it later. close removes it again.
     */
    private class SeServiceHelper(
        private val connection: CarKeyBleConnection,
        private val aid: ByteArray
    ) {
        /**
         * Counts open calls. The helper counts as initialized while the count is above zero, and
         * reaching zero in close releases the service.
         */
        private val semaphore = AtomicInteger(0)
        private val seService: CarKeySeService

        init {
            seService = CarKeySeService(AppUtil.getAppContext(), null, aid, true)
            connection.putExtra("car_key_se_service_helper", this)
        }

        private val initialized: Boolean
            get() = semaphore.get() > 0

        fun open() {
            // Only the first reference opens the channel. If the service is not initialized, a
            // forced close resets the count to 0 and unregisters, so selectResponse and createTask
            // then return null.
            if (semaphore.incrementAndGet() == 1) {
                if (seService.isInitialized) {
                    Logger2.debug(TAG, "initialize true")
                    seService.openChannel(aid, false)
                        .also { Logger2.debug(TAG, "initialize openChannel $it") }
                } else {
                    close(true)
                }
            }
        }

        fun selectResponse(): ByteArray? {
            Logger2.debug(TAG, "selectResponse initialized $initialized")
            return if (initialized) {
                seService.currentChannel?.selectResponse
            } else null
        }

        fun createTask(command: ByteArray): SendToSeTask? {
            Logger2.debug(TAG, "createSendToSeTask initialized $initialized")
            return if (initialized) {
                SendToSeTask(seService, command)
            } else null
        }

        /**
         * A forced close releases the service whatever the count, as the 0100 event and
         * onDisconnected do. A normal close releases it only when the last reference is dropped.
         */
        fun close(force: Boolean) {
            Logger2.debug(TAG, "close force: $force, semaphore: ${semaphore.get()}")
            if (force || semaphore.decrementAndGet() == 0) {
                seService.deInit()
                semaphore.set(0)
                connection.removeExtra("car_key_se_service_helper")
            } else Unit
        }
    }

    /**
     * Holds the BLE OOB pairing values. Contents are compared by value rather than by array
     * identity.
     */
    class OobData(
        address: ByteArray,
        confirmation: ByteArray,
        random: ByteArray,
        securityManagerTk: ByteArray = defaultSecurityManagerTk
    ) {
        val address: ByteArray

        val confirmation: ByteArray

        val random: ByteArray

        val securityManagerTk: ByteArray

        init {
            this.address = address
            this.confirmation = confirmation
            this.random = random
            this.securityManagerTk = securityManagerTk
        }

        override fun toString(): String {
            return "OobData(address=" + address.contentToString() +
                ", confirmation=" + confirmation.contentToString() +
                ", random=" + random.contentToString() +
                ", securityManagerTk=" + securityManagerTk.contentToString() + ")"
        }

        /**
         * securityManagerTk is left out, so two instances that differ only in that field compare
         * equal. This matches hashCode.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != OobData::class.java) return false

            other as OobData

            if (!address.contentEquals(other.address)) return false
            if (!confirmation.contentEquals(other.confirmation)) return false
            if (!random.contentEquals(other.random)) return false

            return true
        }

        /**
         * Combines the same three fields that equals compares, so equal objects hash alike.
         */
        override fun hashCode(): Int {
            var result = address.contentHashCode()
            result = 31 * result + confirmation.contentHashCode()
            result = 31 * result + random.contentHashCode()
            return result
        }

        companion object {
            private val defaultSecurityManagerTk = ByteArray(16) { 0 }
        }
    }
}
