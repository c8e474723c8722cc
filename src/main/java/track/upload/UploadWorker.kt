/*
 * Funnels tracking events and upload requests onto one dedicated background thread, where a
 * Handler hands each message to the TrackUploadManager given at construction. The public send
 * methods build a Message that carries the app id in arg1 and the data type in arg2. Two private
 * senders queue it immediately or after a delay, and they drop a request when one with the same id
 * is already pending. All handling runs on that one looper, so the addTrack, upload and flush
 * calls made from this worker never overlap.
 */
package track.upload

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.oplus.nearx.track.internal.common.DataType
import com.oplus.nearx.track.internal.common.UploadType
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.upload.TrackUploadManager
import com.oplus.nearx.track.internal.utils.LoggerProvider

/**
 *任务通信通道实现。
 *
 */
internal class UploadWorker(private val appId: Long, uploadManager: TrackUploadManager) {

    /**
     * Business data and APM data use separate ids for the same command, so their requests are
     * deduplicated independently, and the immediate and delayed variants never suppress each
     * other.
     */
    companion object {
        private const val TAG = "Worker"

        // Message ids handled by the worker thread
        private const val MSG_TYPE_UPDATE = 10
        private const val MSG_COMMAND_TIMING_UPLOAD = 100
        private const val MSG_COMMAND_DELAYED_TIMING_UPLOAD = 101
        private const val MSG_COMMAND_APM_TIMING_UPLOAD = 110
        private const val MSG_COMMAND_APM_DELAYED_TIMING_UPLOAD = 111
        private const val MSG_COMMAND_HASH_UPLOAD = 300
        private const val MSG_COMMAND_DELAYED_HASH_UPLOAD = 301
        private const val MSG_COMMAND_APM_HASH_UPLOAD = 310
        private const val MSG_COMMAND_APM_DELAYED_HASH_UPLOAD = 311
        private const val MSG_SAVE_DATA = 400
    }

    /**
     * The lock is held around the pending check and the send, so two callers cannot both see no
     * pending message and queue duplicates.
     */
    private val lock = Any()
    private val handler: Handler

    init {
        // The thread starts here and the handler binds to its looper, so messages can be queued as
        // soon as construction returns; 5 is passed as the thread priority.
        val thread = HandlerThread("com.oplus.nearx.track.internal.upload.TrackUploadManager.Worker", 5)
        thread.start()
        handler = WorkerHandler(thread.looper, uploadManager)
    }

    private fun sendImmediately(message: Message) {
        synchronized(lock) {
            val messageHandler: Handler? = handler
            if (messageHandler == null) {
                LoggerProvider.getLogger().w(TAG, "Dead worker dropping a message: ${message.what}")
            } else if (!messageHandler.hasMessages(message.what) || message.what == MSG_TYPE_UPDATE) {
                LoggerProvider.getLogger().d(TAG, "appId=[$appId] send immediately messageId=[${message.what}]---current thread[${Thread.currentThread()}]")
                handler.sendMessage(message)
            }
        }
    }

    private fun sendDelayed(message: Message, delayMillis: Long) {
        synchronized(lock) {
            val messageHandler: Handler? = handler
            if (messageHandler == null) {
                LoggerProvider.getLogger().w(TAG, "Dead worker dropping a message: ${message.what}")
            } else if (!messageHandler.hasMessages(message.what)) {
                LoggerProvider.getLogger().d(TAG, "appId=[$appId] delay " + delayMillis + "ms send messageId=[" + message.what + "]---current thread[" + Thread.currentThread() + "]")
                handler.sendMessageDelayed(message, delayMillis)
            } else {
                LoggerProvider.getLogger().w(TAG, "appId=[$appId] mHandler has Messages what: ${message.what}")
            }
        }
    }

    fun requestFlush() {
        val msg = Message.obtain()
        msg.what = MSG_SAVE_DATA
        // arg1 holds only the low 32 bits of appId, and the handler uses it just for logging.
        msg.arg1 = appId.toInt()
        sendImmediately(msg)
    }


    /**
     * 发送具体数据
     *
     * @param trackBean 原始数据
     */
    fun sendTrack(trackBean: TrackBean) {
        val msg = Message.obtain()
        msg.what = MSG_TYPE_UPDATE
        msg.obj = trackBean
        msg.arg1 = appId.toInt()
        sendImmediately(msg)
    }

    /**
     * 延时发送上传 hash 的消息。带延时
     *
     * @param timing timing 延时时间
     * @param dataType 数据类型 BIZ APM
     */
    fun sendDelayedHash(timing: Long, dataType: Int) {
        val msg = Message.obtain()
        // Any dataType other than the BIZ value maps to the APM id, while arg2 still carries the
        // raw value that is passed on to upload.
        msg.what = if (dataType == DataType.BIZ.value()) MSG_COMMAND_DELAYED_HASH_UPLOAD else MSG_COMMAND_APM_DELAYED_HASH_UPLOAD
        msg.arg1 = appId.toInt()
        msg.arg2 = dataType
        sendDelayed(msg, timing)
    }

    /**
     * 立刻发送上传 hash 的消息
     */
    fun sendHash(dataType: Int) {
        val msg = Message.obtain()
        msg.what = if (dataType == DataType.BIZ.value()) MSG_COMMAND_HASH_UPLOAD else MSG_COMMAND_APM_HASH_UPLOAD
        msg.arg1 = appId.toInt()
        msg.arg2 = dataType
        sendImmediately(msg)
    }

    /**
     * 延时发送定时 Upload消息
     *
     * @param delay 延时单位ms
     */
    fun sendDelayedTiming(delay: Long, dataType: Int) {
        val msg = Message.obtain()
        msg.what = if (dataType == DataType.BIZ.value()) MSG_COMMAND_DELAYED_TIMING_UPLOAD else MSG_COMMAND_APM_DELAYED_TIMING_UPLOAD
        msg.arg1 = appId.toInt()
        msg.arg2 = dataType
        sendDelayed(msg, delay)
    }

    /**
     * 立刻发送定时 Upload消息
     */
    fun sendTiming(dataType: Int) {
        val msg = Message.obtain()
        msg.what = if (dataType == DataType.BIZ.value()) MSG_COMMAND_TIMING_UPLOAD else MSG_COMMAND_APM_TIMING_UPLOAD
        msg.arg1 = appId.toInt()
        msg.arg2 = dataType
        sendImmediately(msg)
    }

    /**
     * Runs on the worker thread and turns each message id into one manager call. The timing ids
     * all map to one upload type, and the hash ids map to another.
     */
    private class WorkerHandler(looper: Looper, private val uploadManager: TrackUploadManager) :
            Handler(looper) {

        override fun handleMessage(msg: Message) {
            try {
                val appId = msg.arg1.toLong()
                val dataType = msg.arg2
                LoggerProvider.getLogger().d(TAG, "appId[" + appId + "] do upload messageId=[" + msg.what + "]")
                when (msg.what) {
                    MSG_TYPE_UPDATE -> {
                        // Only MSG_TYPE_UPDATE carries an object. It must be a TrackBean, or the
                        // cast throws ClassCastException, which the catch below logs.
                        val trackBean = msg.obj as TrackBean
                        uploadManager.addTrack(trackBean)
                    }
                    MSG_COMMAND_TIMING_UPLOAD, MSG_COMMAND_DELAYED_TIMING_UPLOAD, MSG_COMMAND_APM_TIMING_UPLOAD, MSG_COMMAND_APM_DELAYED_TIMING_UPLOAD -> uploadManager.upload(UploadType.TIMING.value(), dataType)
                    MSG_COMMAND_HASH_UPLOAD, MSG_COMMAND_DELAYED_HASH_UPLOAD, MSG_COMMAND_APM_HASH_UPLOAD, MSG_COMMAND_APM_DELAYED_HASH_UPLOAD -> uploadManager.upload(UploadType.HASH.value(), dataType)
                    MSG_SAVE_DATA -> uploadManager.flush()
                    else -> LoggerProvider.getLogger().w(TAG, "Unexpected message received by TrackData worker: $msg")
                }
            } catch (t: RuntimeException) {
                // Only RuntimeException is caught, so a failing upload is logged and the looper
                // keeps serving later messages, while an Error still ends the thread.
                LoggerProvider.getLogger().w(TAG, "Worker throw an unhandled exception", t)
            }

        }
    }

}
