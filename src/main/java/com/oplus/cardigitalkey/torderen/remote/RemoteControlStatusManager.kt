/*
 * Runs remote vehicle commands for a digital key and reports the vehicle's control status
 * afterwards. executeRemoteControl looks up the key and builds a JSON request carrying a seconds
 * counter and a version. It signs a digest of that JSON and sends the same JSON with the signature
 * through remoteControl. It then asks the key's cached assistant for the status. getAssistant
 * shares one VehicleControlStatusAssistant per key id across both entry points, guarded by a lock.
 */
package com.oplus.cardigitalkey.torderen.remote

import android.content.Context
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLV
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.torderen.network.remoteControl
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.HashUtil
import com.oplus.cardigitalkey.utils.Logger2
import oma.SignOmaTask
import java.time.LocalDateTime
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

internal object RemoteControlStatusManager {
    /**
     * Keyed by RemoteUtils.bytesToString(keyId), so ids with equal contents share one entry even
     * though ByteArray compares by identity. Nothing here removes entries.
     */
    private val assistantCache = HashMap<String, VehicleControlStatusAssistant>()

    /**
     * The calendar starts at epoch 0 in the default time zone, and the date and time fields are set
     * from this value.
     */
    private fun LocalDateTime.localDateTimeToMillis(): Long {
        val calendar = Calendar.getInstance()
        calendar.time = Date(0) // 初始时间设置为 0 时
        calendar.set(year, monthValue - 1, dayOfMonth, hour, minute, second)
        // Integer division truncates the sub-second part, e.g. 123_999_999 nanos becomes 123 ms.
        calendar[Calendar.MILLISECOND] = nano / 1_000_000
        Logger2.debug("ControlStatusManager", "localDateTimeToTime $year")
        return calendar.timeInMillis
    }

    internal suspend fun fetchControlStatus(context: Context, keyId: ByteArray, databean: TorderenDkDatabean): List<ControlFunctionStatus> {
        // No counter is passed here, unlike the query made after a command.
        return getAssistant(keyId, databean).queryAllVehicleStatus(context, databean)
    }

    internal suspend fun executeRemoteControl(
        context: Context,
        keyId: ByteArray,
        paramName: String,
        paramId: Int,
        paramType: String,
        paramValue: Array<String>
    ): List<ControlFunctionStatus> {
        // An unknown key fails with ApiException before any assistant is created or cached.
        val keyData = DigitalKeyManager.getInstance(context).findKeyById(keyId) ?: run {
            throw ApiException(20100, "digitalKeyData is null")
        }
        val assistant = getAssistant(keyId, keyData)
        val remoteStartDate = DigitalKeyUtil.parseLocalDateTime(keyData.startDate)
        val nowMillis = System.currentTimeMillis()
        val startMillis = remoteStartDate.localDateTimeToMillis()

        // Whole seconds since the key's start date, clamped to 0 when the start lies in the
        // future, e.g. a 90_500 ms gap gives 90.
        val counter = Math.max(0L, TimeUnit.MILLISECONDS.toSeconds(nowMillis - startMillis)).toInt()
        val version = DigitalKeyUtil.getTimestamp(keyData, context)
        val vehicleStatusJson = ControlFunctionStatusFactory.create(paramName, paramId, paramType, paramValue)
        val remoteControlRequestData = RemoteControlRequestData(VehicleStatus(version = 0, vehicleStatusList = mutableListOf(vehicleStatusJson)), ExtraInfo(counter, version))
        Logger2.debugLong("ControlStatusManager", "remoteControlRequestData: $remoteControlRequestData")
        val remoteControlRequestDataJson = RemoteUtils.gson.toJson(remoteControlRequestData)
        Logger2.debugLong("ControlStatusManager", "remoteControlRequestDataJson: $remoteControlRequestDataJson")
        // The bytes hashed here come from the same JSON string later sent as the body, so the
        // signature covers exactly what is transmitted. The JSON is wrapped under TLV tag 0x54,
        // digested, and only the digest is signed.
        val signRequestTLV = TLV.createObjectFrom(0x54 to TLV.createValue(remoteControlRequestDataJson.toByteArray()))
        val sdkRequestBytes = HashUtil.digest(signRequestTLV.asByteArray())
        val sign = SignOmaTask(context, keyId, sdkRequestBytes).sign() ?: run {
            throw ApiException(-1, "sign is null")
        }
        // This timestamp is fetched separately from version and passes 15L, so the two values may
        // differ.
        val timestamp = DigitalKeyUtil.getTimestamp(keyData, context, 15L)

        val response = remoteControl(
            context,
            RemoteUtils.bytesToString(keyId),
            timestamp,
            remoteControlRequestDataJson,
            RemoteUtils.bytesToString(sign),
            keyData.brandId
        )
        RemoteUtils.checkResult(response)

        // Status is queried only after checkResult returns, using the same counter that was put
        // into the request.
        val vehicleStatusList = assistant.queryAllVehicleStatus(context, keyData, counter)
        Logger2.debug("ControlStatusManager", "executeRemoteControl vehicleStatus $vehicleStatusList")
        return vehicleStatusList
    }

    internal fun getAssistant(
        keyId: ByteArray,
        digitalKey: TorderenDkDatabean,
    ): VehicleControlStatusAssistant {
        // Locking makes lookup and insert atomic, so concurrent callers for one key get a single
        // instance. digitalKey is used only on creation, and later calls keep the first bean.
        synchronized(assistantCache) {
            val bytesToString = RemoteUtils.bytesToString(keyId)
            var vehicleControlStatusAssistant = assistantCache[bytesToString]
            if (vehicleControlStatusAssistant == null) {
                vehicleControlStatusAssistant = VehicleControlStatusAssistant(keyId, digitalKey)
                assistantCache[bytesToString] = vehicleControlStatusAssistant
            }
            return vehicleControlStatusAssistant
        }
    }
}
