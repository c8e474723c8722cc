/*
 * Gathers the status of a vehicle's remote-control functions for one digital key and returns it as
 * a single list. queryAllVehicleStatus can poll for pushed status tied to a given counter.
 * Otherwise it starts a server query, takes its timestamp and polls for the pushed result, making
 * up to 15 attempts. Counter-less callers that overlap share one load through a loading flag and a
 * replayed shared flow. Each result is merged into a cache that keeps controllable entries from
 * earlier calls.
 */
package com.oplus.cardigitalkey.torderen.remote

import android.content.Context
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.torderen.network.queryPushVehicleStatus
import com.oplus.cardigitalkey.torderen.network.queryVehicleStatus
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import java.util.Date
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class VehicleControlStatusAssistant(private val keyId: ByteArray, private val digitalKey: TorderenDkDatabean) :
    DisposableHandle {
    /**
     * True while a counter-less load is running; only the caller whose compareAndSet succeeds sets
     * it, and that caller clears it after emitting.
     */
    private val loadingState = MutableStateFlow(false)
    /**
     * Replay of one lets callers reach first() after the emit and still get the result; failures
     * are emitted too, so every waiting caller rethrows the same error.
     */
    private val statusFlow = MutableSharedFlow<Result<Map<String, ControlFunctionStatus>>>(replay = 1)
    /**
     * Keyed by function name and guarded by its own monitor in queryAllVehicleStatus.
     */
    private val statusCache = HashMap<String, ControlFunctionStatus>()

    override fun dispose() {
    }

    /**
     * Each pass sends one request. Empty data moves to the next attempt with no wait, and a thrown
     * error waits one second before retrying. Entries from every pass build up in one map, so
     * later passes overwrite earlier ones by function name.
     */
    private suspend fun analysisPushVehicleStatus(
        context: Context,
        keyId: ByteArray,
        queryTimestamp: Long?,
        counter: Int?
    ): Map<String, ControlFunctionStatus> {
        val statusMap = HashMap<String, ControlFunctionStatus>()
        var index = 0
        while (index < 15) {
            try {
                val response = queryPushVehicleStatus(
                    context, RemoteUtils.bytesToString(keyId),
                    digitalKey.brandId, counter, queryTimestamp
                )
                val status = response.data
                if (status != null) {
                    // A null timestamp is formatted as epoch zero; the value is only logged.
                    val time = DigitalKeyUtil.getDateFormat().format(Date(queryTimestamp ?: 0))
                    Logger2.debug(
                        "ControlStatusManager", "handleRemotePushVehicleStatusInfo" +
                                "-index = $index, counter = $counter: $time $status"
                    )
                    val remoteStatusData =
                        status.remoteStatusData?.run {
                            RemoteUtils.gson.fromJson(
                                this, PushVehicleStatusDataInfo::class.java
                            )
                        }
                    val latestRemoteStatusData =
                        status.remoteLatestStatusData?.run {
                            RemoteUtils.gson.fromJson(
                                this, PushVehicleStatusDataInfo::class.java
                            )
                        }
                    mergePushStatus(statusMap, remoteStatusData, latestRemoteStatusData)
                    // Without a counter, polling stops once latest data arrives; with a counter,
                    // it stops when the server echoes the same counter together with status data.
                    if (counter == null && latestRemoteStatusData != null) {
                        Logger2.debug("ControlStatusManager", "remoteLatestStatusData count = ${index + 1}")
                        break
                    } else if (counter == status.counter && status.remoteStatusData != null) {
                        Logger2.debug("ControlStatusManager", "remoteStatusData count = ${index + 1}, counter = $counter")
                        break
                    }
                } else {
                    // No data yet: retry at once without waiting
                    index++
                    continue
                }
            } catch (e: Throwable) {
                // Failed attempt: retry after the delay below
            }
            delay(1000)
            index++
        }
        // A break leaves index below 15, so reaching 15 means no stop condition was met in any
        // attempt.
        if (index >= 15) {
            throw ApiException(-1, "query push vehicle status timeout")
        }
        return statusMap
    }

    private fun buildUpdateTimeStatus(
        data: PushVehicleStatusDataInfo
    ): ControlFunctionStatus {
        return ControlFunctionStatus(
            "DigitalKeyFramework.function_name_update_time",
            1,
            null,
            DigitalKeyUtil.parseTime(data.updateTime).toString(),
            null,
            false
        )
    }

    /**
     * Latest data is applied first and regular status data second, so the second wins on shared
     * function names and on the update-time entry.
     */
    private fun mergePushStatus(
        statusMap: MutableMap<String, ControlFunctionStatus>,
        remoteStatusData: PushVehicleStatusDataInfo?,
        latestRemoteStatusData: PushVehicleStatusDataInfo?
    ) {
        Logger2.debug(
            "ControlStatusManager", "handleRemotePushVehicleStatusInfo: $remoteStatusData" +
                    " $latestRemoteStatusData"
        )
        latestRemoteStatusData?.let { statusInfo ->
            statusInfo.vehicleStatus.vehicleStatusList.forEach {
                statusMap[it.funcName] = it
            }
            statusMap["DigitalKeyFramework.function_name_update_time"] = buildUpdateTimeStatus(statusInfo)
        }
        remoteStatusData?.run {
            vehicleStatus.vehicleStatusList.forEach {
                statusMap[it.funcName] = it
            }
            statusMap["DigitalKeyFramework.function_name_update_time"] = buildUpdateTimeStatus(this)
        }
    }

    private suspend fun loadPushVehicleStatus(
        context: Context,
        digitalKey: TorderenDkDatabean,
        keyId: ByteArray,
        counter: Int?
    ): Map<String, ControlFunctionStatus> {
        // Only counter-less loads start a new server query; its timestamp, or the current time if
        // none is returned, is passed on to the polling step.
        val queryTimestamp = if (counter == null) {
            val response = queryVehicleStatus(
                context, RemoteUtils.bytesToString(keyId),
                DigitalKeyUtil.getQueryParam(digitalKey, context, 15L), digitalKey.brandId
            )
            RemoteUtils.checkResult(response)
            response.data?.queryTimestamp ?: System.currentTimeMillis()
        } else {
            null
        }
        return analysisPushVehicleStatus(context, keyId, queryTimestamp, counter)
    }

    suspend fun queryAllVehicleStatus(
        context: Context,
        digitalKey: TorderenDkDatabean,
        counter: Int? = null
    ): List<ControlFunctionStatus> {
        // Calls with a counter skip the shared load, and each polls on its own.
        val statusMap = if (counter != null) {
            loadPushVehicleStatus(context, digitalKey, keyId, counter)
        } else {
            // Only one counter-less load runs at a time; other callers skip this block and wait at
            // first() for the value it emits.
            // Clearing the replay cache together with setting the flag makes waiting callers
            // suspend until this load emits, instead of reading the previous result.
            val isLoader = synchronized(statusFlow) {
                loadingState.compareAndSet(false, true).also { if (it) statusFlow.resetReplayCache() }
            }
            if (isLoader) {
                val loadResult = try {
                    Result.success(loadPushVehicleStatus(context, digitalKey, keyId, null))
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                statusFlow.emit(loadResult)
                // The replay cache is read back here only for the log line.
                val result = statusFlow.replayCache.lastOrNull()
                Logger2.debug("ControlStatusManager", "loading vehicleStatus isSuccess ${result?.isSuccess}")
                // Clearing the flag after the emit lets the next counter-less caller start a fresh
                // load.
                loadingState.value = false
            }
            val result = statusFlow.first()
            result.getOrThrow()
        }
        // Non-controllable entries from earlier calls are dropped before the new map is merged in,
        // but controllable ones stay. For example, a cache of {door controllable, temp not} merged
        // with {window} yields {door, window}.
        synchronized(statusCache) {
            statusCache.values.removeIf { !it.controllable }
            statusCache.putAll(statusMap)
            return statusCache.values.toList()
        }
    }
}
