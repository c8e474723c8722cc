/*
 * Sends vehicle remote-control commands over a BleConnectionController and reads the vehicle's
 * replies. Each command is a TLV tree sent as message type 0x2000, and signed commands are also
 * signed by the applet together with a vehicle random. A vehicle random is used once:
 * requestVehicleRandomNumber takes the cached value and clears it, or asks the vehicle for a new
 * one. Status requests and subscriptions store the random from their reply, so the next signed
 * command can skip that request.
 */
package com.oplus.cardigitalkey.torderen.ble.rke

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLV
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLVObject
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLVValue
import com.oplus.cardigitalkey.dkf.adpu.tlv.getAsByteArrayOrNull
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.OperateType
import com.oplus.cardigitalkey.torderen.ble.BleDefaults
import com.oplus.cardigitalkey.torderen.ble.BluetoothCancellationException
import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.mapBackedProperty
import com.oplus.cardigitalkey.torderen.ble.readMessageTlvObject
import com.oplus.cardigitalkey.torderen.ble.throwSendMessage
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

// Vehicle random number cached per connector
private var BleConnectionController.randomNumberBytes: ByteArray? by mapBackedProperty(null)

/**
 * Runs block as the send, waits for a reply with tag 0x7F2C, and caches its 0x8A value as the next
 * vehicle random.
 */
private suspend fun BleConnectionController.checkCommandVerificationResponse(
    block: suspend CoroutineScope.() -> Unit,
) {
    // 读取到随机数
    readVehicleControlMessage(0x7F2C, block = block).run {
        randomNumberBytes = getAsTLVObject(0x7F2C)
            .getAsByteArray(0x8A)
    }
}

// Starts reading before sending so the reply is not missed; a failed send cancels the read
private suspend fun BleConnectionController.readVehicleControlMessage(
    vararg tags: Int,
    block: suspend CoroutineScope.() -> Unit,
): TLVObject {
    // The read is started with async before the send is launched, and both run on the IO
    // dispatcher.
    return withContext(Dispatchers.IO) {
        val readJob = async { 
            readMessageTlvObject(2, *tags) 
        }
        val sendJob = launch { 
            // runCatching keeps a send failure from reaching sendJob.join; instead the read is
            // cancelled, so readJob.await throws the BluetoothCancellationException.
            kotlin.runCatching { block.invoke(this) }.onFailure {
                readJob.cancel(BluetoothCancellationException(-1, "send message fail"))
            } 
        }
        // Joining first means the send has finished or failed before the result is awaited.
        sendJob.join()
        readJob.await()
    }
}

private suspend fun BleConnectionController.readVehicleStatusResponse(
    hasRandom: Boolean, block: suspend CoroutineScope.() -> Unit,
): VehicleControlExecutionResult {
    // With a random, the reply must also carry 0x7F2C; only the 0x7F72 part is parsed below.
    val exeStatus = if (!hasRandom) {
        // 不带随机数 读取车辆操作执行状态
        readVehicleControlMessage(0x7F72, block = block)
    } else {
        // 带随机数 读取车辆操作执行状态和随机数
        readVehicleControlMessage(
            0x7F72,
            0x7F2C,
            block = block,
        )
    }

    // Function id, function status and step status are read from 0x80, 0x81 and 0x89; custom data
    // in 0x88 is optional and may be null.
    exeStatus.getAsTLVObject(0x7F72).run {
        val controlfunctionId = getAsInt(0x80)
        val controlfunctionStatus = getAsInt(0x81)
        val stepStatus = getAsInt(0x89)
        val customData = getAsByteArrayOrNull(0x88)
        return VehicleControlExecutionResult(
            controlfunctionId,
            controlfunctionStatus,
            stepStatus,
            customData
        )
    }
}

/**
 * Sends an unsigned command without a vehicle random, wrapped in 0x7F76. The function id is
 * written with width 2 and the action with width 1. A null customData is replaced by the default
 * custom data.
 */
internal suspend fun BleConnectionController.consecutiveRkeAction(
    functionId: Int,
    action: Int,
    customData: ByteArray?
): VehicleControlExecutionResult {
    Logger2.debug("rke", "consecutiveRkeAction functionId = 0x${functionId.toString(16)}," +
            " action = 0x${action.toString(16)}, customData = ${customData?.toHexString()}")

    val tlvObject = TLV.createObjectFrom(
        0x80 to TLV.createNumberValue(functionId, 2),
        0x81 to TLV.createNumberValue(action, 1),
        0x88 to TLV.createValue(customData ?: BleDefaults.defaultCustomData()),
    )

    return readVehicleStatusResponse(hasRandom = false) {
        sendMessage(0x2000, TLV.createObjectFrom(0x7F76 to tlvObject))
    }
}

/**
 * Signed command: it first gets a vehicle random, then signs and sends the 0x7F70 tree, and reads
 * the execution status from the reply.
 */
suspend fun BleConnectionController.requestRkeAction(
    functionId: Int,
    action: Int,
): VehicleControlExecutionResult {
    Logger2.debug(
        "rke",
        "requestRkeAction functionId = 0x${functionId.toString(16)}, action = 0x${
            action.toString(16)
        }"
    )

    val vehicleRandomNUmber = requestVehicleRandomNumber()

    val tlvObject = TLV.createObjectFrom(
        0x80 to TLV.createNumberValue(functionId, 2),
        0x81 to TLV.createNumberValue(action, 1),
    )

    return readVehicleStatusResponse(hasRandom = true) {
        senAuthenticationReplyMessage(vehicleRandomNUmber, TLV.createObjectFrom(0x7F70 to tlvObject))
    }
}

/**
 * Throws a timeout cancellation if no random is obtained within 3000 ms, whether or not the cache
 * was used.
 */
private suspend fun BleConnectionController.requestVehicleRandomNumber() = withTimeout(3_000L) {
    // 从缓存中获取随机数
    randomNumberBytes?.takeIf { it.isNotEmpty() }?.let {
        // Clearing the cache before returning means each cached random is used by at most one
        // signed command.
        randomNumberBytes = null
        return@withTimeout it
    }

    // 请求随机数
    readVehicleControlMessage(0x7F2B) {
        sendMessage(0x2000, TLV.createObjectFrom(0x8B to TLVValue.empty))
    }.getAsTLVObject(0x7F2B)
        .getAsByteArray(0x8A)
}

/**
 * Asks for the status of the given function ids, or of all available functions when requestAll is
 * set. The reply's random is cached for the next command.
 */
suspend fun BleConnectionController.requestVehicleStatus(
    functionIds: IntArray,
    requestAll: Boolean,
) {
    Logger2.debug(
        "rke",
        "requestVehicleStatus functionIds = ${functionIds.map {  "0x${it.toString(16)}" }}, requestAll = $requestAll"
    )

    val vehicleRandomNUmber = requestVehicleRandomNumber()

    val tlvObject = TLV.createObject().apply {
        // Each id is written with width 2 under tag 0x8C inside a 0x30 object.
        if (functionIds.isNotEmpty()) {
            set(0x30, TLV.createObject().apply {
                functionIds.forEach {
                    set(0x8C, TLV.createNumberValue(it, 2))
                }
            })
        }
        if (requestAll) {
            // 获取可用的功能
            tag(0x86)
        }
    }

    // The random is already taken at this point, so an empty request still uses up the cached
    // random.
    if (functionIds.isEmpty() && !requestAll) return

    readVehicleControlMessage(
        0x7F77,
        0x8A
    ) {
        senAuthenticationReplyMessage(vehicleRandomNUmber, TLV.createObjectFrom(0x7F74 to tlvObject))
    }.run {
        // The 0x8A value is read from the top level of the reply, not from inside 0x7F77.
        randomNumberBytes = getAsByteArray(0x8A)
    }
}

/**
 * Builds a 0x7F2D message holding keyId (0x89), the command tree (0x57), and the signature tags
 * returned by sign.
 */
private suspend fun BleConnectionController.senAuthenticationReplyMessage(
    challenge: ByteArray,
    dataTree: TLVObject,
) {
    // The applet signs, for this key id, the encoded command tree and the vehicle random
    // together. The same tree is then sent, so it must not change after signing.
    val signature = sign(challenge, dataTree)
    val newTlvObject = TLV.createObjectFrom(
        0x89 to TLV.createValue(keyId),
        0x57 to dataTree,
    )
    // Copies each signature entry (0x9E, 0x9C) into the message next to the key id and the tree.
    signature.forEach { tag, value -> newTlvObject.set(tag, value) }
    sendMessage(0x2000, TLV.createObjectFrom(0x7F2D to newTlvObject))
}

/**
 * Sends the challenge bytes as they are, with no TLV wrapping, as message kind 3.
 */
suspend fun BleConnectionController.sendVerificationReply(challenge: ByteArray) {
    throwSendMessage(
        3,
        0x2000,
        challenge
    )
}

suspend fun BleConnectionController.sendStatusByte(statusByte: Byte) {
    // Wraps the single status byte under tag 0x53 and sends it as kind 7.
    val status = TLV.createObjectFrom(0x53 to TLV.createValueFromBytes(statusByte))
    throwSendMessage(
        7,
        0x2000,
        status.asByteArray()
    )
}

private suspend fun BleConnectionController.sendMessage(type: Int, dataTree: TLVObject) {
    throwSendMessage(
        2,
        type,
        dataTree.asByteArray()
    )
}

/**
 * Asks the applet repository to sign the encoded tree with the challenge for keyId. It throws
 * ApiException(-1) if the result is null or lacks the applet random or the signature.
 */
private suspend fun BleConnectionController.sign(
    challenge: ByteArray,
    dataTree: TLVObject,
): TLVObject {
    val context = AppUtil.getAppContext()
    val service =
        TorderenDigitalKeyRepoFactory.createRepo(context, OperateType.APPLET)
    val result = service.buildKeyInfo(
        keyId,
        dataTree.asByteArray(),
        challenge
    )
    val appletRandom = result?.appletRandom
    val rkeSignature = result?.rkeSignature
    if (appletRandom == null || rkeSignature == null) {
        throw ApiException(-1, "executeRkeCommand fail")
    }

    return TLV.createObjectFrom(
        0x9E to TLV.createValue(rkeSignature),
        0x9C to TLV.createValue(appletRandom),
    )
}

/**
 * Subscribes with a signed 0x7F73 tree and caches the random from the reply.
 */
suspend fun BleConnectionController.subscriptionVehicleStatus() {
    Logger2.debug("rke", "subscriptionVehicleStatus")

    val vehicleRandomNUmber = requestVehicleRandomNumber()

    checkCommandVerificationResponse {
        val dataTree = TLV.createObjectFrom(
            0x7F73 to TLV.createObjectFrom(0x86 to TLVValue.empty)
        )
        senAuthenticationReplyMessage(vehicleRandomNUmber, dataTree)
    }
}

/**
 * Same exchange as subscribing, but with a 0x7F75 tree.
 */
suspend fun BleConnectionController.unsubscribeVehicleStatus() {
    Logger2.debug("rke", "unsubscribeVehicleStatus")

    val vehicleRandomNUmber = requestVehicleRandomNumber()

    checkCommandVerificationResponse {
        val dataTree = TLV.createObjectFrom(
            0x7F75 to TLV.createObjectFrom(0x86 to TLVValue.empty)
        )
        senAuthenticationReplyMessage(vehicleRandomNUmber, dataTree)
    }
}
