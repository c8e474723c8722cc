/*
 * Extension helpers on BleConnectionController read the current data channel from connectionFlow,
 * watch it for typed messages and send messages through it. Readers take the first connection, ask
 * it for messages of one type and accept only status 0x2000. Other statuses become exceptions. The
 * TLV reader merges several messages until every required tag has arrived. A map-backed property
 * delegate stores values in the controller's deviceInfo under each property's name.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.BluetoothDevice
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLV
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLVObject
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.core.getWorkScope
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

val BleConnectionController.connectedDevice: BluetoothDevice?
    get() = activeConnection?.device

/**
 * The replay cache is read without suspending, so this is null while nothing has been replayed.
 */
val BleConnectionController.activeConnection: BluetoothDataChannel?
    get() = connectionFlow.replayCache.firstOrNull()

// link state 2 means connected
val BleConnectionController.isConnected: Boolean
    get() = getLinkState() == 2

/**
 * 监听蓝牙连接中的特定类型数据，同步等待
 * @param types 类型
 * @param observer 回调
 * @return 启动的任务
 */
fun BleConnectionController.observe(vararg types: Int, observer: (BluetoothDataTransferMessage) -> Unit): Job {
    // The returned job loops forever and relaunches the collector each time it completes.
    // Cancelling this job is the only way the loop ends.
    return getWorkScope().launch {
        // relaunch the collecting job each time it ends
        while (true) {
            launch {
                // flatMapLatest moves to the new channel's message stream whenever connectionFlow
                // emits, and it cancels collection from the previous channel.
                connectionFlow.flatMapLatest { con ->
                    con.observeMessages(*types)
                }.onEach {
                    observer(it)
                }.collect()
            }.apply {
                // This runs on every completion, including cancellation, and the cause is null
                // when collection ended normally.
                invokeOnCompletion {
                    Logger2.error(
                        "IBluetoothDeviceTransceiver",
                        "observe error, isConnected = ${isConnected} ${ByteUtils.toHex(keyId)}",
                        it
                    )
                }
            }.join()
        }
    }
}

/**
 * Map存储的delegate
 * @param T 参数类型
 * @param defaultValue 默认数据
 */
fun <T> mapBackedProperty(defaultValue: T): ReadWriteProperty<BleConnectionController, T> {
    // This lock belongs to the single delegate object that this call returns, so it only orders
    // reads and writes made through that delegate.
    val lock = ReentrantReadWriteLock()
    return object : ReadWriteProperty<BleConnectionController, T> {

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: BleConnectionController, property: KProperty<*>): T =
            lock.read {
                // If the entry is missing or holds null, the elvis returns defaultValue.
                thisRef.deviceInfo[property.name] as? T ?: defaultValue
            }

        override fun setValue(thisRef: BleConnectionController, property: KProperty<*>, value: T) {
            lock.write {
                thisRef.deviceInfo[property.name] = value
            }
        }
    }
}

/**
 * 在线程中读取数据，若指定type状态码不为成功则抛出异常
 * @param type 类型
 * @return 数据
 * @exception(ApiException 返回指定的错误)
 */
suspend fun BleConnectionController.readMessageData(type: Int): ByteArray {
    // This suspends until a connection is available and then until the first message of the given
    // type arrives.
    return connectionFlow.first()
        .observeMessages(type)
        .first().also {
            if (it.status != 0x2000) {
                throw ApiException(it.status, "status is ${it.status}")
            }
        }.data
}

/**
 * 在线程中读取TLV数据，若所需tag数据未收集完成，则会一直等待，并返回全部特定指令数据
 * @param type 类型
 * @param requiredTags
 * @return 数据
 * @exception(ApiException 返回指定的错误)
 */
suspend fun BleConnectionController.readMessageTlvObject(type: Int, vararg requiredTags: Int): TLVObject {
    Logger2.debug("IBluetoothDeviceTransceiver", "readMessageTlvObject type = $type, tags = ${requiredTags.map { "0x${it.toString(16)}" }}")
    // Each required tag is removed from this copy the first time it appears.
    val tagsList = requiredTags.toMutableList()
    return connectionFlow.first()
        .observeMessages(type)
        .map {
            // Any other status aborts the whole read and passes the status in hex, for example
            // 0x1F becomes "1F".
            if (it.status == 0x2000) {
                TLV.parse(it.data)
            } else {
                throw BluetoothInteractiveMessageApiException(
                    20014,
                    String.format("%X", it.status),
                    "status is ${it.status}"
                )
            }
        }
        .transformWhile {
            // A message is kept only if it supplied at least one tag that is still missing.
            // Messages that repeat collected tags or carry only other tags are dropped.
            var isCollect = false
            it.forEach { (t, _) ->
                if (tagsList.remove(t.asInt())) {
                    isCollect = true
                }
            }
            if (isCollect) {
                //收集一次数据
                emit(it)
            }
            // Collection ends right after the message that fills the last tag. For tags 1 and 2,
            // message {1} continues and message {1,2} stops. With no tags, the first message ends
            // it and the result is empty.
            tagsList.isNotEmpty()
        }
        .fold(TLV.createObject()) { acc, value ->
            value.forEach { tag, tagValue ->
                acc[tag] = tagValue
            }
            // When a tag appears in more than one kept message, the value from the later message
            // overwrites the earlier one.
            return@fold acc
        }
}

/**
 * 发送消息同步
 * @param type 类型
 * @param status 状态码
 * @param data 数据
 * @return 发送是否成功
 */
suspend fun BleConnectionController.sendMessage(type: Int, status: Int, data: ByteArray): Boolean {
    // The link state is checked first, so an unconnected controller returns false at once without
    // waiting on connectionFlow.
    if (!isConnected) {
        return false
    }
    return connectionFlow.first().let { stream ->
        val message = BluetoothDataTransferMessage.create(
            version = 1,
            type = type, status = status, data = data
        )
        stream.sendMessage(message)
    }
}

/**
 * 发送数据
 * @param type 类型
 * @param status 状态码
 * @param data 数据
 * @exception(ApiException 返回指定的错误)
 */
suspend fun BleConnectionController.throwSendMessage(type: Int, status: Int, data: ByteArray) {
    Logger2.debug(
        "IBluetoothDeviceTransceiver",
        "throwSendMessage: type = ${type}, status = ${status.toString(16)}, data = ${data.toHexString()}"
    )
    // Every false result, including the not-connected case, becomes ApiException with code -1.
    if (!sendMessage(type = type, status = status, data = data)) {
        throw ApiException(-1, "send message is fail")
    }
}
