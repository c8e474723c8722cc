package com.oplus.cardigitalkey.dkf.manager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.HandlerThread
import app.carkey.flow.BaseFlow
import app.carkey.provider.Scp03Executors
import app.cardkey.task.GetDigitalKeyListTask
import app.cardkey.task.GetKeyInfoTask
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.callback.CarKeyCallback
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.dkf.storage.CarKeyInactiveEndpointHelper
import com.oplus.cardigitalkey.dkf.storage.CarKeyUnTrackEndpointHelper
import com.oplus.cardigitalkey.dkf.storage.CarkeyRkeDataHelper
import com.oplus.cardigitalkey.statemachine.ccc.CarKeyStateMachine
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import org.solrafen.android.ccc.digitalkey.DigitalKeyData
import kotlin.concurrent.thread

/**
 * Owns the endpoints (one per vehicle, keyed by the hex vehicle identifier) and the
 * CarKeyStateMachine of each. At start the keys stored in the SE are loaded, each with its
 * tracking status, and get a machine in the matching state; a new key gets its machine from
 * [addEndpoint].
 */
@SuppressLint("StaticFieldLeak")
object CarKeyEndpointManager {
    private const val TAG = "CarKeyEndpointManager"

    val endpoints: MutableMap<String, CarKeyEndpoint> = LinkedHashMap()
    private val stateMachines: MutableMap<String, CarKeyStateMachine> = LinkedHashMap()
    private var context: Context? = null
    private var handlerThread: HandlerThread? = null

    fun getLock(): Any = endpoints

    fun getStateMachines(): MutableMap<String, CarKeyStateMachine> = stateMachines

    @Synchronized
    fun init(context: Context) {
        if (this.context != null && handlerThread?.isAlive == true) return
        this.context = context.applicationContext
        handlerThread = HandlerThread(TAG).also {
            it.isDaemon = true
            it.start()
        }
    }

    /** Loads the keys stored in the SE on a worker thread. */
    fun start() {
        val ctx = context ?: return
        thread(name = "$TAG-load", isDaemon = true) { loadEndpoints(ctx) }
    }

    /**
     * Every key id the DKA lists becomes an endpoint: role and vehicle from its certificate, the
     * status from the tracking records (inactive-tracked, untracked, else active).
     */
    fun loadEndpoints(ctx: Context) {
        val keyIds = GetDigitalKeyListTask(ctx, Scp03Executors.createCccExecutor(), com.oplus.cardigitalkey.utils.TlvTags.aid)
            .getDigitalKeyList() ?: return
        val untracked = CarKeyUnTrackEndpointHelper.getAll().map { it.keyId?.uppercase() }
        for (keyId in keyIds.filterNotNull()) {
            if (findEndpoint(keyId) != null) continue
            val sender = Scp03Executors.createCccExecutor() ?: continue
            val info = GetKeyInfoTask(ByteUtils.hexToBytes(keyId), ctx, sender).getKeyInfo() ?: continue
            val endpoint = CarKeyEndpoint(info.role)
            endpoint.keyId = ByteUtils.hexToBytes(keyId)
            info.vehicleName?.let { endpoint.endpointConfiguration.vehicleIdentifier = ByteUtils.hexToBytes(it) }
            endpoint.vehicleOemName = info.issuerCode
            endpoint.mPreferred = CarKeyConfigureManager.getDigitalKeyId().equals(keyId, true)
            // the car's BLE identity and keys that CreateEndpointTask saved at pairing
            CarkeyRkeDataHelper[endpoint.keyId!!]?.let { ble ->
                endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.apply {
                    mPeerBleIrk = ble.peerBleIrk; mBleAddress = ble.address?.let { ByteUtils.toHex(it) }
                    mBleIntroKey = ble.kBleIntro; mBleOobKey = ble.kBleMaster
                }
                endpoint.endpointConfiguration.initKeySlot = ble.initKeySlot
            }
            endpoint.status = when {
                CarKeyInactiveEndpointHelper.getEndpointByKeyId(keyId).keyTrackingResponse != null -> "STATUS_INACTIVE_TRACKED"
                keyId.uppercase() in untracked -> "STATUS_UNTRACKED"
                else -> "STATUS_ACTIVE"
            }
            addEndpoint(endpoint, null, BaseFlow.ResultCode.success)
        }
    }

    /** Stores the endpoint and creates its state machine, which starts in the endpoint's state. */
    fun addEndpoint(endpoint: CarKeyEndpoint, callback: CarKeyCallback?, flowType: Int, identifier: String? = null): CarKeyStateMachine {
        val ctx = context!!
        val vehicleId = ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier)
        val machine = CarKeyStateMachine.createStateMachine(ctx, endpoint, identifier, callback, flowType, handlerThread!!.looper)
        synchronized(endpoints) {
            endpoints[vehicleId] = endpoint
            stateMachines.put(vehicleId, machine)?.quit()
        }
        Logger2.info(TAG, "endpoint added, status ${endpoint.status}")
        return machine
    }

    fun getEndpoint(keyId: String?): CarKeyEndpoint? = findEndpoint(keyId)

    fun findEndpointById(keyId: String?): CarKeyEndpoint? = findEndpoint(keyId)

    fun findEndpoint(keyId: String?): CarKeyEndpoint? {
        if (keyId.isNullOrEmpty()) return null
        synchronized(endpoints) {
            return endpoints.values.find { it.keyId != null && ByteUtils.toHex(it.keyId).equals(keyId, true) }
        }
    }

    /**
     * The entries of the vehicle: stored under its id, or stored earlier under another id (a key
     * being created learns its vehicle identifier during pairing).
     */
    private fun keysOf(vehicleId: String): List<String> = endpoints.filter { (key, endpoint) ->
        key.equals(vehicleId, true) || ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier).equals(vehicleId, true)
    }.keys.toList()

    fun findByVehicleId(vehicleId: String): CarKeyEndpoint? = synchronized(endpoints) {
        keysOf(vehicleId).firstOrNull()?.let { endpoints[it] }
    }

    /** Files the endpoint (and its machine) under its current vehicle identifier. */
    fun updateEndpoint(endpoint: CarKeyEndpoint) {
        synchronized(endpoints) {
            val vehicleId = ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier)
            val oldKey = endpoints.entries.firstOrNull { it.value === endpoint }?.key
            if (oldKey != null && oldKey != vehicleId) {
                endpoints.remove(oldKey)
                stateMachines.remove(oldKey)?.let { moved -> stateMachines.put(vehicleId, moved)?.takeIf { it !== moved }?.quit() }
            }
            endpoints[vehicleId] = endpoint
        }
    }

    /** Drops the endpoint of the vehicle and ends its state machine. */
    fun removeEndpoint(vehicleId: String) {
        synchronized(endpoints) {
            keysOf(vehicleId).forEach {
                endpoints.remove(it)
                stateMachines.remove(it)?.quit()
            }
        }
    }

    fun removeByVehicleId(vehicleId: String) = removeEndpoint(vehicleId)

    fun deleteByVehicleIdentifier(vehicleId: String) = removeEndpoint(vehicleId)

    /** The machine of a key being created (its endpoint has no key id yet or is in init/pairing). */
    fun getStateMachine(): CarKeyStateMachine? = findPairingMachine()

    fun getStateMachine(device: BluetoothDevice): CarKeyStateMachine = getStateMachineByDevice(device)!!

    fun getStateMachineByDevice(device: BluetoothDevice?): CarKeyStateMachine? {
        device ?: return null
        synchronized(endpoints) {
            return stateMachines.values.find { it.endpoint.mDevice?.address == device.address }
        }
    }

    fun getStateMachineByKeyId(keyId: String): CarKeyStateMachine? = synchronized(endpoints) {
        stateMachines.values.find { it.endpoint.keyId != null && ByteUtils.toHex(it.endpoint.keyId).equals(keyId, true) }
    }

    fun findPairingMachine(): CarKeyStateMachine? = synchronized(endpoints) {
        stateMachines.values.find { it.isPairingState || it.isInitState }
    }

    /** A machine of a key still being created, when none is in pairing. */
    fun findFallbackMachine(): CarKeyStateMachine? = synchronized(endpoints) {
        stateMachines.values.find { it.endpoint.keyId == null }
    }

    fun reset() {
        synchronized(endpoints) {
            stateMachines.values.forEach { it.quit() }
            stateMachines.clear()
            endpoints.clear()
        }
    }

    fun toDigitalKeyData(endpoint: CarKeyEndpoint): DigitalKeyData = buildDigitalKeyData(endpoint)

    fun buildDigitalKeyData(endpoint: CarKeyEndpoint): DigitalKeyData {
        val data = DigitalKeyData()
        val config = endpoint.endpointConfiguration
        data.status = endpoint.status
        data.digitalKeyId = endpoint.keyId?.let { ByteUtils.toHex(it) }
        data.sharedDigitalKeyIds = endpoint.mSharedKeyList.map { it.keyId }.toTypedArray()
        data.friendlyName = endpoint.friendlyName
        data.notBeforeTime = config.notBefore?.let { ByteUtils.toHex(it) }
        data.notAfterTime = config.notAfter?.let { ByteUtils.toHex(it) }
        data.vehicleId = ByteUtils.toHex(config.vehicleIdentifier)
        data.userAuthPolicy = endpoint.authPolicy
        data.userAuthenticationGracePeriod = data.digitalKeyId?.let { CarKeyUAManager.getOrCreateInstance(context!!).getCarKeySettings(it).userAuthorizationGracePeriod } ?: 0
        data.keyType = endpoint.type
        data.vehicleOemId = endpoint.vehicleOemName
        data.vehicleBrandId = endpoint.vehicleBrandId
        data.keyCardArtUrl = endpoint.cardImgUrl
        data.vehicleBrand = endpoint.mVehicleBrand
        data.vehicleModel = endpoint.mVehicleModel
        data.wcc = CarKeyEndpoint.getWcc(endpoint.deviceConfiguration.wirelessCapConfiguration)
        return data
    }

    /**
     * The endpoint configuration the SE's CREATE ENDPOINT takes (7F4A): vehicle id 4D, option
     * groups 46/47, protocol version 5C, vehicle key 5B, validity 51/52, authorized keys 49,
     * mailbox sizes 4A/4B, key slot 4E, counter limit 57. Null when a required field is missing.
     */
    fun toTlvElement(endpoint: CarKeyEndpoint): TlvElement? {
        val c = endpoint.endpointConfiguration
        val version = c.protocolVersion ?: return null
        val vehiclePk = c.vehiclePK ?: return null
        val notBefore = c.notBefore ?: return null
        val notAfter = c.notAfter ?: return null
        val list = TlvElementList()
        list.add(TlvElement(byteArrayOf(0x4D), c.vehicleIdentifier))
        list.add(TlvElement(byteArrayOf(0x46), byteArrayOf(c.optionGroupOne)))
        list.add(TlvElement(byteArrayOf(0x47), byteArrayOf(c.optionGroupTwo)))
        list.add(TlvElement(byteArrayOf(0x5C), version))
        list.add(TlvElement(byteArrayOf(0x5B), vehiclePk))
        list.add(TlvElement(byteArrayOf(0x51), notBefore))
        list.add(TlvElement(byteArrayOf(0x52), notAfter))
        c.authorizedPK?.let { keys -> list.add(TlvElement(byteArrayOf(0x49), keys.fold(ByteArray(0)) { a, k -> a + k })) }
        c.confidentialMailBoxSize?.let { list.add(TlvElement(byteArrayOf(0x4A), it)) }
        c.privateMailboxSize?.let { list.add(TlvElement(byteArrayOf(0x4B), it)) }
        c.initKeySlot?.let { list.add(TlvElement(byteArrayOf(0x4E), it)) }
        c.counterLimit?.let { list.add(TlvElement(byteArrayOf(0x57), it)) }
        return TlvElement(byteArrayOf(0x7F, 0x4A), list)
    }

    /** Reads the 7F4A endpoint creation data, the tags of [toTlvElement], plus identifier 4F. */
    fun parseEndpointCreationData(element: TlvElement, endpoint: CarKeyEndpoint) {
        val c = endpoint.endpointConfiguration
        for (child in element.children?.getElementList() ?: return) {
            val value = child.value ?: continue
            when (child.tag.singleOrNull()?.toInt()?.and(0xFF)) {
                0x4D -> c.vehicleIdentifier = value
                0x4F -> c.endpointIdentifier = ByteUtils.toHex(value)
                0x46 -> c.optionGroupOne = value[0]
                0x47 -> c.optionGroupTwo = value[0]
                0x5C -> c.protocolVersion = value
                0x5B -> c.vehiclePK = value
                0x51 -> c.notBefore = value
                0x52 -> c.notAfter = value
                0x49 -> c.authorizedPK = (value.indices step 65).map { value.copyOfRange(it, minOf(it + 65, value.size)) }.toMutableList()
                0x4A -> c.confidentialMailBoxSize = value
                0x4B -> c.privateMailboxSize = value
                0x4E -> c.initKeySlot = value
                0x57 -> c.counterLimit = value
            }
        }
    }

    /**
     * Reads the 7F4D mailbox mapping: immobilizer token length 41, signaling bitmap offset 42,
     * mail content end offset 43 (2-byte numbers) and the signaling bits 80..87.
     */
    fun parseMailboxMapping(element: TlvElement, endpoint: CarKeyEndpoint) {
        val m = endpoint.mailBoxMapping
        for (child in element.children?.getElementList() ?: return) {
            val value = child.value ?: continue
            val tag = child.tag.singleOrNull()?.toInt()?.and(0xFF) ?: continue
            when (tag) {
                0x41 -> m.immobilizerTokenLength = ByteUtils.bytesToUnsignedInt(value)
                0x42 -> m.signalingBitmapOffset = ByteUtils.bytesToUnsignedInt(value)
                0x43 -> m.mailContentEndOffset = ByteUtils.bytesToUnsignedInt(value)
                in 0x80..0x87 -> m.sigBits[tag - 0x80] = value
            }
        }
    }

    /**
     * Reads the 7F4E device configuration: wireless capability 5F50 (bit 0 NFC, 1 BLE, 2 UWB, 3
     * LE long range; BLE address C0, intro key C1, OOB key C2, IRK C3 inside), sharing
     * configuration 5F51 (PIN attempts 80, PIN length 81, password length 82, flags 83, token
     * retrieval 84, profiles 85), private and confidential mailbox subsets 4B and 4A.
     */
    fun parseDeviceConfiguration(element: TlvElement, endpoint: CarKeyEndpoint) {
        val d = endpoint.deviceConfiguration
        for (child in element.children?.getElementList() ?: return) {
            when (ByteUtils.toHex(child.tag)) {
                "5F50" -> {
                    val w = d.wirelessCapConfiguration
                    child.children?.getElementList()?.forEach { e ->
                        val v = e.value ?: return@forEach
                        when (ByteUtils.toHex(e.tag)) {
                            "80" -> {
                                val bits = v[0].toInt()
                                w.mSupportNfc = bits and 1 != 0
                                w.mSupportBle = bits and 2 != 0
                                w.mSupportUwb = bits and 4 != 0
                                w.mWccConfiguration.mSupportLelr = bits and 8 != 0
                            }
                            "C0" -> w.mWccConfiguration.mBleAddress = ByteUtils.toHex(v)
                            "C1" -> w.mWccConfiguration.mBleIntroKey = v
                            "C2" -> w.mWccConfiguration.mBleOobKey = v
                            "C3" -> w.mWccConfiguration.mPeerBleIrk = v
                        }
                    }
                }
                "5F51" -> {
                    val s = d.sharingConfiguration
                    child.children?.getElementList()?.forEach { e ->
                        val v = e.value ?: return@forEach
                        when (ByteUtils.toHex(e.tag)) {
                            "80" -> s.pinAttempts = ByteUtils.bytesToUnsignedInt(v)
                            "81" -> s.pinLength = ByteUtils.bytesToUnsignedInt(v)
                            "82" -> s.sharingPwdLength = ByteUtils.bytesToUnsignedInt(v)
                            "83" -> {
                                s.vehicleOnlineCertDelivery = v[0].toInt() and 1 != 0
                                s.secondFactorActivationRequired = v[0].toInt() and 2 != 0
                                s.keyTrackingConfig = v[0].toInt() and 4 != 0
                            }
                            "84" -> s.tokenRetrievalConfig = v[0]
                            "85" -> s.digitalKeyProfileList = v
                        }
                    }
                }
                "4B" -> d.privateMailboxDataSubset = child.value
                "4A" -> d.confidentialMailboxDataSubset = child.value
            }
        }
    }
}
