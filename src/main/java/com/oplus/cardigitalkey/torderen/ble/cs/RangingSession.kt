/*
 * Runs one Bluetooth channel-sounding distance measurement against a single device, reaching the
 * platform distance-measurement API entirely through reflection. A caller first checks
 * preStartCSMeasurementSession, then calls startMeasurementSession, which builds the parameters,
 * starts the platform session and hands it a proxy callback. That callback moves rangingState from
 * PENDING to ACTIVE, starts a timeout timer, may take a wake lock and listens for headset audio.
 * On failure or stop it resets the state, deregisters from RangingManager and releases those
 * resources. stopMeasurementSession is the shared teardown used by the timer, the audio receiver
 * and the stop callback.
 */
package com.oplus.cardigitalkey.torderen.ble.cs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.CancellationSignal
import android.os.CountDownTimer
import android.os.PowerManager
import app.report.DigitalKeyStatistics
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.toByteArray2
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.ble.sendMessage
import com.oplus.cardigitalkey.torderen.core.getWorkScope
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.ToastUtil
import kotlinx.coroutines.launch
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * 测距会话
 */
class RangingSession(private val device: BluetoothDevice) {
    /**
     * Created in onStarted; its onFinish ends the session after getMaxRangingCount() seconds, and
     * stopMeasurementSession cancels it.
     */
    private var timeoutTimer: CountDownTimer? = null
    /**
     * Holds one RANGING_STATE value: IDLE before start or after resetSession, PENDING while the
     * reflective start runs, ACTIVE after onStarted, and STOPPED after the timeout.
     */
    private var rangingState = RANGING_STATE_IDLE
    /**
     * Returned by the platform start call; cancelling it is how stopMeasurementSession ends the
     * measurement.
     */
    private var cancellationSignal: CancellationSignal? = null
    /**
     * Non-null only when acquireWakeLock ran with the screen off.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        private const val TAG = "RangingSession"
        private const val RANGING_STATE_IDLE = 0
        private const val RANGING_STATE_PENDING = 1
        private const val RANGING_STATE_ACTIVE = 2
        private const val RANGING_STATE_STOPPED = 3
        private const val WAKE_LOCK_TAG = "DKF:CSRangingWakeLock"
        /**
         * Shared by every RangingSession, so callbacks from all sessions run one at a time on the
         * same thread.
         */
        private val callbackExecutor: Executor = Executors.newSingleThreadExecutor()
    }

    /**
     * 测距开始前检查会话状态与测距间隔
     * @return ResultCode
     */
    suspend fun preStartCSMeasurementSession(isPreDiscovery: Boolean): Int {
        // Only an idle session may start. 255 is the refusal code, and 0 lets the caller go on to
        // startMeasurementSession.
        if (rangingState != RANGING_STATE_IDLE) {
            Logger2.instance.warn(TAG, "startMeasurementSession refuse because of the state")
            return 255
        }
        val useable = RangingManager.instance.canStartRanging(device, isPreDiscovery)
        // When RangingManager refuses, the START_RANGING event is reported with result "1", but
        // only if a connector for the device is found.
        if (!useable) {
            TORDERENBleConnectorManager.instance.findConnector(device)?.let {
                DigitalKeyStatistics.RangingStatistics.reportRangingEvent(
                    AppUtil.getAppContext(),
                    ByteUtils.toHex(DigitalKeyUtil.extractId(it.keyId)),
                    ByteUtils.toHex(it.keyId),
                    "START_RANGING",
                    "1"
                )
            }
            Logger2.instance.warn(TAG, "startMeasurementSession refuse because of the interval")
            return 255
        }
        return 0
    }

    /**
     * 通过反射开启CS测距会话
     */
    fun startMeasurementSession(isPreDiscovery: Boolean): Int {
        Logger2.instance.info(TAG, "startMeasurementSession")
        try {
            // Set before any reflective call, so preStartCSMeasurementSession refuses a second
            // start while this one is pending. Every failure path below puts it back to IDLE
            // through resetSession.
            rangingState = RANGING_STATE_PENDING
            val carrierFrequenciesClass =
                Class.forName("android.bluetooth.le.ChannelSoundingParams")
            val carrierFrequenciesConstructor =
                carrierFrequenciesClass.getDeclaredConstructor(Int::class.java, Int::class.java, Int::class.java)
            val carrierFrequenciesObject =
                carrierFrequenciesConstructor.newInstance(0, 2, 3)

            val paramsClass =
                Class.forName("android.bluetooth.le.DistanceMeasurementParams")
            val paramsConstructor =
                paramsClass.getDeclaredConstructor(
                    BluetoothDevice::class.java,
                    Int::class.java,
                    Int::class.java,
                    Int::class.java,
                    carrierFrequenciesClass
                )
            // Uses the same getMaxRangingCount() value that later sets the timeout timer length
            // and the wake-lock timeout.
            val params =
                paramsConstructor.newInstance(
                    device,
                    RangingManager.getMaxRangingCount(),
                    2,
                    2,
                    carrierFrequenciesObject
                )

            val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
            // If this method or any class looked up here is absent, the exception lands in the
            // catch below and the call returns 255.
            val distanceMeasurementManager =
                Class.forName("android.bluetooth.BluetoothAdapter")
                    .getDeclaredMethod("getDistanceMeasurementManager")
                    .invoke(defaultAdapter)

            // 获取Callback类
            val callbackClass =
                Class.forName("android.bluetooth.le.DistanceMeasurementSession\$Callback")

            // 创建Callback代理实例
            val callback = Proxy.newProxyInstance(
                callbackClass.classLoader,
                arrayOf(callbackClass)
            ) { _, method, args ->
                when (method.name) {
                    "onStarted" -> {
                        Logger2.instance.info(TAG, "startMeasurementSession started")
                        // Resources are taken and the event reported before the state becomes
                        // ACTIVE and the start time is recorded.
                        acquireWakeLock()
                        registerAudioReceiver()
                        if (isPreDiscovery) {
                            RangingManager.instance.updateForcedStartRecord()
                        }
                        TORDERENBleConnectorManager.instance.findConnector(device)?.let {
                            DigitalKeyStatistics.RangingStatistics.reportRangingEvent(
                                AppUtil.getAppContext(),
                                ByteUtils.toHex(DigitalKeyUtil.extractId(it.keyId)),
                                ByteUtils.toHex(it.keyId),
                                "START_RANGING",
                                "0"
                            )
                        }
                        rangingState = RANGING_STATE_ACTIVE
                        RangingManager.instance.recordStartTime(device)
                        // CountDownTimer builds a Handler on the thread that constructs it. It is
                        // therefore created in the block handed to ToastUtil.postToMain, not on
                        // the executor thread, which has no Looper.
                        ToastUtil.postToMain {
                            Logger2.instance.info(TAG, "startMeasurementSession CountDownTimer ${RangingManager.getMaxRangingCount().toLong()}")
                            timeoutTimer =
                                    object : CountDownTimer(RangingManager.getMaxRangingCount() * 1000L, RangingManager.getMaxRangingCount() * 1000L) {
                                        override fun onTick(millisUntilFinished: Long) {
                                        } override fun onFinish() {
                                            Logger2.instance.info(TAG, "startMeasurementSession CountDownTimer timeout}")
                                            timeoutTimer = null
                                            // If onStopped or onStartFail has already reset the
                                            // state to IDLE, it stays IDLE; otherwise it is marked
                                            // STOPPED.
                                            if (rangingState != RANGING_STATE_IDLE) {rangingState =
                                                RANGING_STATE_STOPPED
                                            }
                                            // Cancels the platform session, then reports
                                            // STOP_RANGING with reason "3".
                                            stopMeasurementSession()
                                            TORDERENBleConnectorManager.instance.findConnector(device)?.let {
                                                DigitalKeyStatistics.RangingStatistics.reportRangingEvent(
                                                    AppUtil.getAppContext(),
                                                    ByteUtils.toHex(DigitalKeyUtil.extractId(it.keyId)),
                                                    ByteUtils.toHex(it.keyId),
                                                    "STOP_RANGING",
                                                    "3"
                                                )
                                            }
                                        }
                                    }.start()
                        }
                    }

                    "onStartFail" -> {
                        Logger2.instance.error(TAG, "startMeasurementSession failed ${args[0]}")
                        // The session leaves RangingManager, and the failure code in args[0] is
                        // reported as the START_RANGING result. The release calls that follow cope
                        // with the wake lock and receiver never having been set up.
                        resetSession()
                        TORDERENBleConnectorManager.instance.findConnector(device)?.let {
                            DigitalKeyStatistics.RangingStatistics.reportRangingEvent(
                                AppUtil.getAppContext(),
                                ByteUtils.toHex(DigitalKeyUtil.extractId(it.keyId)),
                                ByteUtils.toHex(it.keyId),
                                "START_RANGING",
                                args[0].toString()
                            )
                        }
                        releaseWakeLock()
                        unregisterAudioReceiver()
                    }

                    "onStopped" -> {
                        Logger2.instance.info(TAG, "startMeasurementSession stopped ${args[0]}")
                        // Cleanup order: state and registration are reset first, then the signal
                        // and timer are cancelled, then the stop message is sent and local
                        // resources are released.
                        resetSession()
                        stopMeasurementSession()
                        sendStopData()
                        releaseWakeLock()
                        unregisterAudioReceiver()
                    }

                    else -> Logger2.instance.info(TAG, "startMeasurementSession unexpected event")
                }
                Unit
            }

            // 调用startMeasurementSession方法
            // 创建单线程执行器
            val executor = callbackExecutor
            cancellationSignal =
                Class.forName("android.bluetooth.le.DistanceMeasurementManager").getDeclaredMethod(
                    "startMeasurementSession",
                    paramsClass,
                    Executor::class.java,
                    callbackClass
                ).invoke(distanceMeasurementManager, params, executor, callback) as CancellationSignal
            if (cancellationSignal == null) {
                resetSession()
            }
        } catch (e: Exception) {
            Logger2.instance.error(TAG, "startMeasurementSession error", e)
            resetSession()
            return 255
        }
        return 0
    }

    /**
     * Repeated calls from the timer, the receiver and onStopped do nothing further, because both
     * fields are nulled after cancelling. It leaves rangingState and RangingManager unchanged; the
     * callbacks handle those.
     */
    fun stopMeasurementSession() {
        Logger2.instance.info(TAG, "stopMeasurementSession")
        cancellationSignal?.cancel()
        cancellationSignal = null
        timeoutTimer?.cancel()
        timeoutTimer = null
    }

    /**
     * Returns the session to IDLE so preStartCSMeasurementSession accepts a new start, and removes
     * it from RangingManager.
     */
    private fun resetSession() {
        rangingState = RANGING_STATE_IDLE
        RangingManager.instance.removeSession(device)
    }

    /**
     * Called only from onStarted, so a session that never started has no receiver.
     */
    private fun registerAudioReceiver() {
        val filter = IntentFilter("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")
        AppUtil.getAppContext().registerReceiver(mBroadcastReceiver, filter)
    }

    private fun unregisterAudioReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. This happens when onStartFail runs with no prior onStarted, and the case is
        // only logged.
        try {
            AppUtil.getAppContext().unregisterReceiver(mBroadcastReceiver)
        } catch (e: IllegalArgumentException) {
            Logger2.instance.warn(TAG, "ignore IllegalArgumentException")
        }
    }

    private fun acquireWakeLock() {
        val pm = AppUtil.getAppContext().applicationContext
            .getSystemService(Context.POWER_SERVICE) as PowerManager
        // 屏幕未点亮时持有唤醒锁，防止测距期间CPU休眠
        if (!pm.isInteractive) {
            // The screen-on case takes no lock. The timeout passed to acquire lets the lock expire
            // after getMaxRangingCount() seconds even if releaseWakeLock is never reached.
            Logger2.instance.info(TAG, "wakelock acquire")
            wakeLock =
                pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    WAKE_LOCK_TAG
                )
            wakeLock?.acquire(RangingManager.getMaxRangingCount() * 1000L)
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            // isHeld is checked because releasing a reference-counted lock that has already timed
            // out would throw.
            if (it.isHeld) {
                it.release()
            }
        }
        wakeLock = null
    }

    /**
     * 在工作协程中向车端发送停止测距数据
     */
    private fun sendStopData() {
        TORDERENBleConnectorManager.instance.findConnector(device)?.let {
            // The send runs in a coroutine launched on getWorkScope(), not on the callback thread.
            // Nothing is sent when no connector is found for the device.
            getWorkScope().launch {
                // The payload is two encoded TLV elements joined together, tag 0x50 and then tag
                // 0x51, each holding the single byte 0x01.
                val actualBytes = (TlvElement(0x50.toByte().toByteArray2(), 0x01.toByte().toByteArray2()).encode() +
                        TlvElement(0x51.toByte().toByteArray2(), 0x01.toByte().toByteArray2()).encode())
                it.sendMessage(
                    1,
                    8192,
                    actualBytes)
            }
        }
    }

    // 耳机通话音频连接时停止测距
    private val mBroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent ?: return
                // A missing EXTRA_STATE defaults to disconnected, so only an explicit
                // audio-connected state stops ranging. Any other audio state leaves the session
                // running.
                val state =
                    intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    stopMeasurementSession()
                }
            }
        }
}
