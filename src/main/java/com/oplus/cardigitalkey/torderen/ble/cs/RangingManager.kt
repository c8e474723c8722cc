/*
 * Decides whether a CS ranging start may go ahead and keeps per-device ranging state for the whole
 * process. canStartRanging first applies either a per-day forced-start budget kept in shared
 * preferences or a per-address minimum interval, then checks the headset profile to see whether
 * any headset audio is connected. The start time and the forced-start budget are not changed by
 * that check. Callers record them through recordStartTime and updateForcedStartRecord. Sessions
 * and start times are kept in maps keyed by Bluetooth address, and both startRanging overloads
 * hand off to top-level handlers.
 */
package com.oplus.cardigitalkey.torderen.ble.cs

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.prefs.SharedPreferenceUtils
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.handleRangingControl
import com.oplus.cardigitalkey.torderen.ble.handleRangingControlResponse
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.SystemPropertyUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object RangingManager {

    // The name other callers use for the object itself.
    val instance: RangingManager get() = this

    /**
     * Filled lazily by getSession; an entry stays until removeSession drops it.
     */
    private val sessions = mutableMapOf<String, RangingSession>()
    /**
     * Wall-clock milliseconds of the last recorded start per address, read by isIntervalElapsed.
     */
    private val lastStartTimes = mutableMapOf<String, Long>()
    /**
     * These three values are read once, when the object is first used, so they stay fixed for the
     * life of the process.
     */
    private val maxRangingCount = RusManager.getInstance(AppUtil.getAppContext()).handler.getRangingTimeout()
    /**
     * In seconds; isIntervalElapsed multiplies it by 1000.
     */
    private val rangingIntervalSeconds = RusManager.getInstance(AppUtil.getAppContext()).handler.getRangingInterval()
    /**
     * Used as the daily forced-start budget: a fresh record stores this value minus one.
     */
    private val forcedStartHistoryDays = RusManager.getInstance(AppUtil.getAppContext()).handler.getMaxForcedStart()

    /**
     * The stored record has the form "<yyyyMMdd>,<remaining>". A forced start is allowed when the
     * record is empty, does not have exactly two fields, or belongs to another day. On the same
     * day it is allowed only while remaining is above zero, so "<today>,0" gives false.
     */
    private fun isForcedStartAllowed(): Boolean {
        Logger2.debug("RangingManager", "checkForcedStart ")
        val sp = SharedPreferenceUtils.getString(AppUtil.getAppContext(), "RangingManager", "maxForcedStart", "")
        Logger2.debug("RangingManager", "checkForcedStart sp = $sp ")
        if (sp.isNullOrEmpty())  return true
        val list = sp.split(",")
        if (list.size != 2) return true
        val dateFormat = SimpleDateFormat("yyyyMMdd")
        val date = Date(System.currentTimeMillis())
        val str = dateFormat.format(date)
        Logger2.debug("RangingManager", "checkForcedStart: str = $str list[0] = ${list[0]}")
        if (str != list[0]) return true
        // A non-numeric second field makes toInt throw NumberFormatException out of this method.
        return list[1].toInt() > 0
    }

    /**
     * With no recorded start this gives true; otherwise strictly more than the interval must have
     * passed. For example, with a 30 s interval a gap of exactly 30000 ms still gives false.
     */
    private fun isIntervalElapsed(device: BluetoothDevice): Boolean {
        val lastStart = lastStartTimes[device.address] ?: return true
        return System.currentTimeMillis() - lastStart > rangingIntervalSeconds*1000
    }

    /**
     * Resolves true when no connected headset device has audio connected, and false on error,
     * disconnect, cancellation or after 1 s. It binds the HEADSET profile proxy asynchronously and
     * waits on the IO dispatcher.
     */
    private suspend fun checkResource(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                Logger2.debug("RangingManager", "checkResource start ")
                withTimeout(1000L) { // 外层1秒超时
                    suspendCancellableCoroutine<Boolean> { cont ->
                        val adapter = (AppUtil.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                        // Ensures the continuation is resumed and the proxy closed at most once
                        // across the connect, disconnect and cancellation paths.
                        val flag = AtomicBoolean(false)
                        // Holds the proxy once connected so that complete can close it.
                        val profileProxy = Ref.ObjectRef<BluetoothProfile?>()

                        fun complete(result: Boolean) {
                            if (flag.compareAndSet(false, true)) {
                                profileProxy.element?.let { proxy ->
                                    try {
                                        Logger2.debug("RangingManager", "complete, closeProfileProxy ")
                                        adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                                    } catch (e: Exception) {
                                        Logger2.error("RangingManager", "closeProfileProxy error: ${e.message}")
                                    }
                                }
                                // Kept inside the compareAndSet because resuming a continuation
                                // twice throws IllegalStateException.
                                cont.resume(result)
                            }
                        }
                        val serviceListener = object : BluetoothProfile.ServiceListener {
                            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                                Logger2.debug("RangingManager", "onServiceConnected profile: $profile, proxy: $proxy ")
                                // If the caller has already gone, the proxy just handed over is
                                // closed here.
                                if(!cont.isActive) {
                                    // Marks the work done so a later onServiceDisconnected or
                                    // cancellation call to complete does nothing.
                                    flag.set(true)
                                    proxy?.let {
                                        try {
                                            adapter.closeProfileProxy(BluetoothProfile.HEADSET, it)
                                        } catch (e: Exception) {
                                            Logger2.error("RangingManager", "closeProfileProxy error: ${e.message}")
                                        }
                                    }
                                    return
                                }
                                // The result stays true if the profile is not HEADSET, the proxy
                                // is null, or BLUETOOTH_CONNECT is not granted.
                                var result = true
                                profileProxy.element = proxy
                                try {
                                    if (profile == BluetoothProfile.HEADSET && proxy != null &&
                                        ContextCompat.checkSelfPermission(
                                            AppUtil.getAppContext(),
                                            Manifest.permission.BLUETOOTH_CONNECT
                                        ) == PackageManager.PERMISSION_GRANTED
                                    ) {
                                        val headset = proxy as? BluetoothHeadset
                                        val connected = headset?.connectedDevices
                                        if (connected.isNullOrEmpty()) {
                                            result = true
                                        } else {
                                            // For example, with two connected devices of which one
                                            // has audio connected, the result is false.
                                            result = !connected.any {
                                                headset?.isAudioConnected(it) == true
                                            }
                                        }
                                    }
                                    complete(result)
                                } catch (e: Exception) {
                                    Logger2.error("RangingManager", "checkResource error: ${e.message}")
                                    // Any exception from the proxy calls, such as a
                                    // SecurityException, counts as resource busy.
                                    complete(false)
                                }
                            }

                            override fun onServiceDisconnected(profile: Int) {
                                Logger2.error("RangingManager", "onServiceDisconnected profile: $profile")
                                // If this arrives before a connect, the wait ends with false.
                                // After completion it only clears the held proxy.
                                complete(false)
                                profileProxy.element = null
                            }
                        }
                        // On timeout this closes any proxy already obtained. Resuming a cancelled
                        // continuation is ignored.
                        cont.invokeOnCancellation {
                            complete(false)
                        }
                        // If the adapter is null, no listener fires and the 1 s timeout returns
                        // false.
                        adapter?.getProfileProxy(AppUtil.getAppContext(), serviceListener, BluetoothProfile.HEADSET)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // withTimeout throws TimeoutCancellationException, which is turned into false here
                // rather than cancelling the caller.
                Logger2.warn("RangingManager", "checkResource outer timeout")
                false
            }
        }
    }

    /**
     * A permitted forced start skips only the interval check. A forced start with no budget left
     * falls through to the interval rule. The resource check applies in every case.
     */
    suspend fun canStartRanging(device: BluetoothDevice, forcedStart: Boolean): Boolean {
        Logger2.info("RangingManager", "canStartRanging ${lastStartTimes[device.address]}, forcedStart: $forcedStart")
        if (forcedStart && isForcedStartAllowed()) {
            Logger2.info("RangingManager", "canStartRanging forcedStart successfully")
        } else if (!isIntervalElapsed(device)) {
            Logger2.info("RangingManager", "canStartRanging return false because of interval")
            return false
        }

        Logger2.debug("RangingManager", "canStartRanging checkResource before")
        if (!checkResource()) {
            Logger2.info("RangingManager", "canStartRanging return false because of resource")
            return false
        }
        return true
    }


    fun recordStartTime(device: BluetoothDevice) {
        // Starts the interval that canStartRanging enforces for this address.
        lastStartTimes[device.address] = System.currentTimeMillis()
    }

    fun clearStartTime(device: BluetoothDevice) {
        // After this, the next interval check for the address passes at once.
        lastStartTimes.remove(device.address)
    }

    fun getMaxRangingCount(): Int {
        return maxRangingCount
    }

    /**
     * The car asks to range while this phone has no CS key params: it is answered that CS ranging
     * is not available here (tag 51 = FF).
     */
    suspend fun startRanging(connector: BleConnectionController) = handleRangingControl(connector)

    /**
     * The car asks to start CS ranging: the session is prepared as its tag 86 asks and the car is
     * answered with the result.
     */
    suspend fun startRanging(connector: BleConnectionController, request: TlvElementList) =
        handleRangingControlResponse(request, connector)

    /**
     * Repeated calls for one address return the same instance until removeSession is called.
     */
    fun getSession(device: BluetoothDevice): RangingSession {
        return sessions[device.address] ?: RangingSession(device).also {
            sessions[device.address] = it
        }
    }

    fun removeSession(device: BluetoothDevice) {
        sessions.remove(device.address)
    }

    fun isCsKeyParamsEnabled(): Boolean {
        // The value is lowercased first, so "TRUE" also counts. A missing property yields null and
        // so false.
        val prop = SystemPropertyUtil.getSystemProperty(AppUtil.getAppContext(), "persist.sys.oplus.bt.cs_key_params")?.lowercase()
        return prop == "true" // 仅当值为"true"时返回true
    }

    /**
     * Spends one forced start. An empty or malformed record, or one from another day, is reset to
     * today with budget minus one. Otherwise the same-day count is decremented. With a budget of
     * 3, three forced starts succeed in a day: the record goes to 2, 1, then 0, and
     * isForcedStartAllowed then refuses.
     */
    fun updateForcedStartRecord() {
        val sp = SharedPreferenceUtils.getString(AppUtil.getAppContext(), "RangingManager", "maxForcedStart", "")
        Logger2.debug("RangingManager", "checkForcedStart sp = $sp ")

        val dateFormat = SimpleDateFormat("yyyyMMdd")
        val date = Date(System.currentTimeMillis())
        val str = dateFormat.format(date)

        if (sp.isNullOrEmpty()) {
            val list = arrayListOf(str, forcedStartHistoryDays - 1)
            SharedPreferenceUtils.putString(
                AppUtil.getAppContext(),
                "RangingManager",
                "maxForcedStart",
                list.joinToString(",")
            )
            return
        }
        val list = sp.split(",")
        if (list.size != 2) {
            val outputList = arrayListOf(str, forcedStartHistoryDays - 1)
            SharedPreferenceUtils.putString(
                context = AppUtil.getAppContext(),
                spName = "RangingManager",
                key = "maxForcedStart",
                value = outputList.joinToString(",")
            )
            return
        }
        if (str != list[0]) {
            val outputList = arrayListOf(str, forcedStartHistoryDays - 1)
            SharedPreferenceUtils.putString(
                context = AppUtil.getAppContext(),
                spName = "RangingManager",
                key = "maxForcedStart",
                value = outputList.joinToString(",")
            )
            return
        }

        // The count is not floored, so calling this with the count already at 0 stores -1.
        val count = list[1].toInt()
        // Keeps the stored date string as it is and writes only the reduced count.
        val outputList = arrayListOf(list[0], count - 1)
        SharedPreferenceUtils.putString(
            context = AppUtil.getAppContext(),
            spName = "RangingManager",
            key = "maxForcedStart",
            value = outputList.joinToString(",")
        )
    }
}
