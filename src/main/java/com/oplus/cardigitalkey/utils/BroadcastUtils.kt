/*
 * Sends digital key events as permission-protected broadcasts and registers a Bluetooth receiver
 * for bond, pairing and adapter state changes. Each send method builds an Intent with its action
 * and extras and hands it to postBroadcast. postBroadcast queues the send on the main thread,
 * where sendBroadcastWithLog logs the extras and then broadcasts. register and unregister use the
 * same bluetoothReceiver instance through the application context, so unregister removes what
 * register added.
 */
package com.oplus.cardigitalkey.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.oplus.cardigitalkey.dkf.event.TorderenDkBroadcastReceiver

/**
 * 广播工具类
 * 发送 digitalKey 的 intent 广播
 */
object BroadcastUtils {
    /**
     * Created on first use and bound to the main Looper, so every broadcast is sent on the main
     * thread in the order it was posted.
     */
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    //蓝牙接收
    private val bluetoothReceiver: TorderenDkBroadcastReceiver = TorderenDkBroadcastReceiver()

    @SuppressLint("SendBroadcastDetector")
    private fun postBroadcast(context: Context, intent: Intent) {
        // Posting lets callers on any thread use the send methods, but the broadcast goes out
        // later, after the caller has returned.
        mainHandler.post {
            sendBroadcastWithLog(intent, context)
        }
    }

    private fun sendBroadcastWithLog(intent: Intent, context: Context) {
        val builder = StringBuilder()
        // Logging only: if the intent has no extras, the log shows an empty extras string and the
        // broadcast is still sent.
        intent.extras?.let {
            it.keySet()?.let { keys ->
                for (key in keys) {
                    val rawValue = intent.extras?.get(key)
                    var value: Any? = null
                    if (rawValue != null) {
                        // Arrays are expanded element by element through reflection, because
                        // appending an array directly would print only its type and hash. For
                        // example, a ByteArray of 1 and 2 is logged as "[1, 2, ]".
                        if (rawValue.javaClass.isArray) {
                            val inBuilder = StringBuilder("[")
                            value = inBuilder
                            val length = java.lang.reflect.Array.getLength(rawValue)
                            for (i in 0 until length) {
                                inBuilder.append(java.lang.reflect.Array.get(rawValue, i))
                                inBuilder.append(", ")
                            }
                            inBuilder.append("]")
                        } else {
                            value = rawValue
                        }
                    }
                    builder.append(key).append("=").append(value)
                }
            }
        }
        Logger2.debug(
            "BroadcastUtils",
            "sendBroadcast: ${intent.action}, extras = $builder"
        )
        // Only receivers that hold this permission get the intent.
        context.sendBroadcast(intent, "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ")
    }

    /**
     * 注册iccoa蓝牙广播
     */
    fun register(context: Context) {
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // The KEY_MISSING action is added to the filter only on API level 36 and above.
        if (Build.VERSION.SDK_INT >= 36) {
            filter.addAction("android.bluetooth.device.action.KEY_MISSING")
        }
        // A priority of 1000 places this receiver early when a matching broadcast is delivered in
        // priority order.
        filter.priority = 1000
        // unregister also goes through the application context, so the registration made here can
        // be found and removed there.
        val applicationContext = context.applicationContext
        // RECEIVER_EXPORTED lets broadcasts sent from outside this app, such as the system
        // Bluetooth actions, reach the receiver.
        applicationContext.registerReceiver(
            bluetoothReceiver,
            filter,
            Context.RECEIVER_EXPORTED
        )
        Logger2.debug(
            "BroadcastUtils",
            "registerTorderenBluetoothBroadcast: success"
        )
    }
    /**
     * 发送开启 UA 的广播
     */
     fun sendStartUaBroadcast(context: Context) {
        postBroadcast(context, Intent("org.solrafen.android.digitalkey.action.START_UA"))
    }
    /**
     * 发送数字密钥数字密钥状态改变通知给三方应用
     */
    fun sendKeyStatusBroadcast(context: Context, digitalKeyId: String, newStatus: Int) {
        val intent = Intent("org.solrafen.android.digitalkey.action.DIGITAL_KEY_STATUS_CHANGED")
        // This method and sendVehicleNotificationBroadcast use fully qualified extra keys, so
        // receivers must read these exact names.
        intent.putExtra("org.solrafen.android.digitalkey.extra.DIGITAL_KEY_ID", digitalKeyId)
        intent.putExtra("org.solrafen.android.digitalkey.extra.DIGITAL_KEY_STATUS", newStatus)
        postBroadcast(context, intent)
    }
    /**
     *发送车端连接状态改变通知给三方应用
     * extra EXTRA_DIGITAL_KEY_ID, EXTRA_DIGITAL_KEY_VEHICLE_CONNECTION_STATUS
     */
    fun sendVehicleConnectionStatusBroadcast(context: Context, digitalKeyId: String, status: Boolean) {
        // This method and sendVehicleOemAppMessageBroadcast use short extra keys, unlike
        // sendKeyStatusBroadcast, so receivers must read these exact names.
        val ingent = Intent("org.solrafen.android.digitalkey.action.DIGITAL_KEY_VEHICLE_CONNECTION_STATUS_UPDATED")
        ingent.putExtra("EXTRA_DIGITAL_KEY_ID", digitalKeyId)
        ingent.putExtra("EXTRA_DIGITAL_KEY_VEHICLE_CONNECTION_STATUS", status)
        postBroadcast(context, ingent)
    }
    /**
     *发送车端消息给三方应用
     * extra EXTRA_DIGITAL_KEY_ID,EXTRA_DIGITAL_KEY_VEHICLE_OEM_APP_MESSAGE
     */
    fun sendVehicleOemAppMessageBroadcast(
        context: Context,
        digitalKeyId: String,
        carKeyMessage: ByteArray
    ) {
        val ingent = Intent("org.solrafen.android.digitalkey.action.ACTION_DIGITAL_KEY_VEHICLE_OEM_APP_MESSAGE_FROM_VEHICLE")
        ingent.putExtra("EXTRA_DIGITAL_KEY_ID", digitalKeyId)
        // The message bytes are stored as a byte array extra, so a receiver reads them back with
        // getByteArrayExtra.
        ingent.putExtra(
            "EXTRA_DIGITAL_KEY_VEHICLE_OEM_APP_MESSAGE",
            carKeyMessage
        )
        postBroadcast(context, ingent)
    }
    /**
     *发送车端通知给三方应用
     * extra DIGITAL_KEY_ID, DIGITAL_KEY_VEHICLE_NOTIFICATION
     */
    fun sendVehicleNotificationBroadcast(context: Context, digitalKeyId: String, notification: ByteArray) {
        val intent = Intent("org.solrafen.android.digitalkey.action.NOTIFICATION_FROM_VEHICLE")
        intent.putExtra("org.solrafen.android.digitalkey.extra.DIGITAL_KEY_ID", digitalKeyId)
        intent.putExtra("org.solrafen.android.digitalkey.extra.DIGITAL_KEY_VEHICLE_NOTIFICATION", notification)
        postBroadcast(context, intent)
    }
    /**
     * 反注册蓝牙广播接收器
     */
    fun unregister(context: Context) {
        // Unregistering a receiver that is not registered, for example after calling unregister
        // twice, throws IllegalArgumentException. That exception, and any other exception here, is
        // logged as a warning and not rethrown.
        try {
            context.applicationContext.unregisterReceiver(bluetoothReceiver)
            Logger2.debug(
                "BroadcastUtils",
                "unregisterTorderenBluetoothBroadcast: success"
            )
        } catch (e: IllegalArgumentException) {
            Logger2.warn(
                "BroadcastUtils",
                "unregisterTorderenBluetoothBroadcast: receiver not registered",
                e
            )
        } catch (e: Exception) {
            Logger2.warn(
                "BroadcastUtils",
                "unregisterTorderenBluetoothBroadcast: failed",
                e
            )
        }
    }
}
