/*
 * Turns digital-key events into string maps and hands them to StatisticsUploader, grouped by area
 * into nested objects for exceptions, authentication, key state, ranging, sharing and car control.
 * Every report goes through uploadEvent, which returns without doing anything until init has run.
 * Most reports shorten key ids with abbreviateText, but the sharing and car control reports send
 * keyId exactly as given. Exception, sharing and car control reports also check RusManager's
 * statistics switch before uploading. Exception reports additionally go to ExceptionEventReporter
 * whether or not that switch is on.
 */
package app.report

import android.content.Context
import android.os.PowerManager
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import statistics.ExceptionEventReporter
import statistics.StatisticsInitializer
import statistics.StatisticsUploader
import java.util.concurrent.ConcurrentLinkedQueue

object DigitalKeyStatistics {

    // ---------------------------------------------------------------------------------------------
    // Useful Fields ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    @Volatile
    var phase = "PHASE_APPLICATION_INIT"
        @JvmName("phaseValue") set

    /**
     * Each of these three strings is volatile, so a value written on one thread is seen by readers
     * on other threads without extra locking.
     */
    @Volatile
    var stage = "APPLICATION_INIT"
        /**
         * The setter is renamed to stageValue so it does not clash with the explicit
         * setStage(String).
         */
        @JvmName("stageValue") set

    @Volatile
    var postInitCode = "CODE_NOTHING_HAPPENED_AFTER_APP_INIT"
        /**
         * The setter is renamed to postInitCodeValue so it does not clash with the explicit
         * setPostInitCode(String).
         */
        @JvmName("postInitCodeValue") set

    /**
     * These explicit static setters give Java callers a plain setXxx call on the class.
     */
    @JvmStatic
    fun setPostInitCode(code: String) {
        postInitCode = code
    }

    @JvmStatic
    fun setStage(value: String) {
        stage = value
    }

    @JvmStatic
    fun setPhase(value: String) {
        phase = value
    }

    /**
     * Stays false until init returns. Until then uploadEvent drops every event, with no log and no
     * upload.
     */
    @Volatile
    private var initialized = false

    private val pendingEvents = ConcurrentLinkedQueue<Any>()

    // 长度不小于 24 时只保留前 8 位和后 16 位
    private fun abbreviateText(s: String?): String {
        // Examples: null or "" gives "". A 23-char id comes back unchanged. A 30-char id keeps
        // chars 0..7 plus chars 14..29, 24 in all. A 24-char id also comes back unchanged, because
        // 8 plus 16 covers the whole string.
        return if (s.isNullOrEmpty()) ""
        else if (s.length < 24) s
        else s.take(8) + s.takeLast(16)
    }

    /**
     * The flag is set only after initialize returns normally. If initialize throws, later reports
     * are still dropped.
     */
    fun init(context: Context) {
        StatisticsInitializer.initialize(context, null)
        initialized = true
    }

    /**
     * The single exit point for all the nested reporters. It logs the full map at debug level,
     * including fields such as message or carId. It then forwards logTag, evenId and the map,
     * together with the fixed first id, to StatisticsUploader.
     */
    @JvmStatic
    fun uploadEvent(context: Context, logTag: String, evenId: String, map: Map<String, String>?) {
        if (!initialized) {
            return
        }
        Logger2.debug(
            "SDigitalKeyFrameworkStatistics",
            "uploadRegularly, logTag:$logTag  ,evenId:$evenId  value : $map"
        )
        //上报
        map?.apply {
            // Inside apply, this is the non-null map. A null map is still logged above, but
            // nothing is uploaded.
            StatisticsUploader.upload(context, "118203", logTag, evenId, this)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Public Statistics Methods --------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    object ExceptionStatistics {

        /**
         * 数字钥匙 feature的 异常统计收集
         */
        @JvmStatic
        fun reportException(
            context: Context,
            tag: String,
            processId: String,
            exceptionName: String,
            vehicleBrandId: String?,
            vehicleOemName: String?,
            phase: String?,
            cmd: String?,
            subCode: String?
        ) {

            // The error log is written before anything else, so it appears even when the processId
            // conversion below throws.
            Logger2.error(
                "SDigitalKeyFrameworkStatistics",
                "-----Exception-----, " +
                        "process id = $processId, " +
                        "exceptionName = $exceptionName, " +
                        "phase = $phase, " +
                        "cmd = $cmd, " +
                        "subCode = $subCode"
            )
            // toInt throws NumberFormatException for a non-numeric processId such as "" or "abc".
            // In that case neither the exception report nor the upload happens.
            val pid = processId.toInt()
            // Mapping by pid: 0 reports the first code, while 3, 6, 7 and 8 all report the same
            // second code. 9 reports the third code. Any other value, such as 1, 2 or 4, sends
            // nothing to ExceptionEventReporter but still reaches the upload below. A null subCode
            // is sent as "".
            when (pid) {
                0 -> {
                    ExceptionEventReporter.report(268664833,subCode?:"")
                }
                3 -> {
                    ExceptionEventReporter.report(268664834,subCode?:"")
                }
                6 -> {
                    ExceptionEventReporter.report(268664834,subCode?:"")
                }

                7 -> {
                    ExceptionEventReporter.report(268664834,subCode?:"")
                }

                8 -> {
                    ExceptionEventReporter.report(268664834,subCode?:"")
                }

                9 -> {
                    ExceptionEventReporter.report(268664835,subCode?:"")
                }
            }
            // The statistics switch is read from the app context, not from the context passed in,
            // which is used only for the upload. Because the switch is checked after the
            // ExceptionEventReporter call, it gates only the upload.
            val appContext = AppUtil.getAppContext()
            val v = RusManager.getInstance(appContext).handler.isStatisticsEnabled()

            if (v) {
                // Each null argument becomes "", so the map always has all eight keys. The subCode
                // value is stored under the lowercase key "subcode".
                uploadEvent(
                    context,
                    "11820305",
                    "processException",
                    HashMap<String, String>().apply {
                        put("tag", tag)
                        put("processId", processId)
                        put("exceptionName", exceptionName)
                        put("vehicleBrandId", vehicleBrandId ?: "")
                        put("vehicleOemName", vehicleOemName ?: "")
                        put("phase", phase ?: "")
                        put("cmd", cmd ?: "")
                        put("subcode", subCode ?: "")
                    }
                )
            }
        }
    }

    /**
     * Both reports share the group 11820351 and build identical maps. They differ only in the
     * event name: 1182035101 for the first attempt and 1182035102 for the retry.
     */
    object AuthStatistics {

        /**
         * 认证结果统计收集
         */
        @JvmStatic
        fun reportAuthResult(
            context: Context,
            companyId: String?,
            keyId: String?,
            result: Int,
            keyType: Int?,
            authType: String
        ) {
            // A null companyId becomes "". A null keyType is not defaulted, so keyType.toString()
            // sends the literal string "null".
            uploadEvent(
                context,
                "11820351",
                "1182035101",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId ?: "")
                    put("keyId", abbreviateText(keyId))
                    put("result", result.toString())
                    put("keyType", keyType.toString())
                    put("authType", authType)
                }
            )
        }

        /**
         * 认证结果统计收集
         */
        @JvmStatic
        fun reportAuthRetryResult(
            context: Context,
            companyId: String?,
            keyId: String?,
            result: Int,
            keyType: Int?,
            authType: String
        ) {
            // Apart from the event name, this builds the same map as reportAuthResult, so a null
            // keyType again becomes "null".
            uploadEvent(
                context,
                "11820351",
                "1182035102",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId ?: "")
                    put("keyId", abbreviateText(keyId))
                    put("result", result.toString())
                    put("keyType", keyType.toString())
                    put("authType", authType)
                }
            )
        }
    }

    object KeyCompanyStatistics {

        /**
         * 上报错误数值
         */
        @JvmStatic
        fun reportKeyResult(context: Context, keyId: ByteArray, result: Int) {

            // Both fields are derived from the raw key bytes. companyId is the hex of
            // DigitalKeyUtil.r applied to keyId.
            uploadEvent(
                context,
                "11820355",
                "1182035501",
                hashMapOf<String, String>().apply {
                    put(
                        "companyId", ByteUtils.toHex(
                            DigitalKeyUtil.r(keyId)
                        )
                    )
                    // The key bytes are hex-encoded first and then shortened. A hex string of 24
                    // chars or more keeps only its first 8 and last 16 chars.
                    put("keyId", abbreviateText(ByteUtils.toHex(keyId)))
                    put("result", result.toString())
                }
            )
        }
    }

    object KeyActionStatistics {

        /**
         * 密钥actions Event情况统计收集
         */
        @JvmStatic
        fun reportKeyAction(
            context: Context,
            companyId: String,
            keyId: String,
            action: Boolean,
            result: Int
        ) {
            // The Boolean action is sent as "true" or "false". companyId is non-null here and is
            // sent unchanged.
            uploadEvent(
                context,
                "11820353",
                "1182035301",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId)
                    put("keyId", abbreviateText(keyId))
                    put("action", action.toString())
                    put("result", result.toString())
                }
            )
        }
    }

    object DigitalKeyMessageStatistics {

        /**
         * 消息统计收集
         */
        @JvmStatic
        fun reportKeyMessage(context: Context, companyId: String, keyId: String, message: String) {

            // Only keyId is shortened; message is sent in full.
            uploadEvent(
                context,
                "11820354",
                "1182035401",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId)
                    put("keyId", abbreviateText(keyId))
                    put("message", message)
                }
            )
        }
    }

    /**
     * 钥匙Action、State、Info统计收集
     */
    object KeyStateStatistics {

        /**
         * The three lifecycle reports share the group 11820350 and the same map shape. Each sets a
         * fixed action string and its own event name: 1182035002 for terminated, 1182035003 for
         * suspended and 1182035004 for resumed.
         */
        @JvmStatic
        fun reportTerminated(
            context: Context,
            companyId: String,
            keyId: String,
            result: Int
        ) {
            uploadEvent(
                context,
                "11820350",
                "1182035002",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId)
                    put("keyId", abbreviateText(keyId))
                    put("action", "TERMINATED")
                    put("result", result.toString())
                }
            )
        }

        @JvmStatic
        fun reportSuspended(
            context: Context,
            companyId: String,
            keyId: String,
            result: Int
        ) {
            uploadEvent(
                context,
                "11820350",
                "1182035003",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId)
                    put("keyId", abbreviateText(keyId))
                    put("action", "SUSPENDED")
                    put("result", result.toString())
                }
            )
        }

        @JvmStatic
        fun reportResumed(
            context: Context,
            companyId: String,
            keyId: String,
            result: Int
        ) {
            uploadEvent(
                context,
                "11820350",
                "1182035004",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId)
                    put("keyId", abbreviateText(keyId))
                    put("action", "RESUMED")
                    put("result", result.toString())
                }
            )
        }

        @JvmStatic
        fun reportKeyInfo(
            context: Context,
            companyId: String,
            keyId: String,
            databean: TorderenDkDatabean?,
            keyType: Int,
            supportType: Int,
            rke: Boolean,
            result: Int
        ) {
            // reportKeyInfo uses the same group with event name 1182035001. It adds vehicle and
            // support details and has no action field.
            uploadEvent(
                context,
                "11820350",
                "1182035001",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId)
                    put("keyId", abbreviateText(keyId))
                    // A null databean, or a null vehicleId, sends "" as carId.
                    put("carId", databean?.vehicleId ?: "")
                    // oemData is hex-decoded only when present. If databean or oemData is null,
                    // let is skipped and DigitalKeyUtil.o receives null.
                    put("ssoid", DigitalKeyUtil.o(databean?.oemData?.let { ByteUtils.hexToBytes(it) }))
                    put("RKE", rke.toString())
                    put("supportType", supportType.toString())
                    put("keyType", keyType.toString())
                    put("result", result.toString())
                }
            )
        }
    }

    /**
     * All four ranging reports use the group 11820352 and shorten keyId. They differ in event name
     * and in what goes under "result".
     */
    object RangingStatistics {

        /**
         * 状态统计收集
         */
        @JvmStatic
        fun reportRangingEvent(
            context: Context,
            companyId: String,
            keyId: String,
            event: String,
            resultCode: String
        ) {

            // The event name and resultCode are passed through as strings, with no conversion.
            uploadEvent(
                context,
                "11820352",
                "1182035206",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId)
                    put("keyId", abbreviateText(keyId))
                    put("rangingEvent", event)
                    put("result", resultCode)
                }
            )
        }

        /**
         * 结果描述信息
         */
        @JvmStatic
        fun reportRangingResult(context: Context, companyId: String, keyId: String, result: Int) {

            uploadEvent(
                context,
                "11820352",
                "1182035202",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId)
                    put("keyId", abbreviateText(keyId))
                    put("result", result.toString())
                }
            )
        }

        @JvmStatic
        fun reportRangingStart(context: Context, companyId: String, keyId: String, position: Int) {

            uploadEvent(
                context,
                "11820352",
                "1182035203",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId)
                    put("keyId", abbreviateText(keyId))
                    // The ranging start position is stored under the key "result", not under a key
                    // of its own.
                    put("result", position.toString())
                }
            )
        }

        /**
         * RSSI本体
         */
        @JvmStatic
        fun reportRssiState(context: Context, companyId: String, keyId: String, rssi: Int) {
            // The app context is used to look up PowerManager. The context passed in is used only
            // for the upload.
            val appContext = AppUtil.getAppContext()

            // The safe cast yields null when the service is missing or is not a PowerManager,
            // instead of throwing.
            val manager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager

            uploadEvent(
                context,
                "11820352",
                "1182035201",
                hashMapOf<String, String>().apply {
                    put("companyId", companyId)
                    put("keyId", abbreviateText(keyId))
                    put("rssi", rssi.toString())
                    // With a PowerManager, this sends "true" when the screen is interactive and
                    // "false" otherwise. When manager is null, the call chain yields null and
                    // toString() sends the literal "null".
                    put("screenState", manager?.isInteractive.toString())
                }
            )
        }
    }

    /**
     * All six sharing reports use the group 11820301 with a descriptive event name. Each uploads
     * only when RusManager's statistics switch is on. Their keyId and friendKeyId values are sent
     * unshortened.
     */
    object KeySharingStatistics {

        @JvmStatic
        fun reportAcceptSharing(
            context: Context,
            keyId: String,
            tag: String,
            vehicleOemName: String,
            carId: String,
            mailboxId: String,
            friendlyName: String,
            accessProfile: String,
            serverHost: String,
            expiration: String,
            timeConsuming: String,
            timeLeft: String
        ) {
            // The switch is read from the app context on every call, so a change to it applies to
            // the next report.
            val appContext = AppUtil.getAppContext()

            val v = RusManager.getInstance(appContext).handler.isStatisticsEnabled()

            if (v) {
                uploadEvent(
                    context,
                    "11820301",
                    "acceptDigitalKeySharing",
                    HashMap<String, String>().apply {
                        // Every argument is non-null, so the map always has eleven entries, with
                        // values copied as given.
                        put("keyId", keyId)
                        put("tag", tag)
                        put("vehicleOemName", vehicleOemName)
                        put("carId", carId)
                        put("mailboxId", mailboxId)
                        put("friendlyName", friendlyName)
                        put("accessProfile", accessProfile)
                        put("serverHost", serverHost)
                        put("expiration", expiration)
                        put("timeConsuming", timeConsuming)
                        put("timeLeft", timeLeft)
                    }
                )
            }
        }

        @JvmStatic
        fun reportCancelSharing(
            context: Context,
            tag: String,
            carId: String,
            mailboxId: String,
            expiration: String,
            role: String
        ) {
            // cancelDigitalKeySharing sends no keyId, only the tag, car, mailbox, expiration and
            // role.
            val appContext = AppUtil.getAppContext()

            val v = RusManager.getInstance(appContext).handler.isStatisticsEnabled()

            if (v) {
                uploadEvent(
                    context,
                    "11820301",
                    "cancelDigitalKeySharing",
                    HashMap<String, String>().apply {
                        put("tag", tag)
                        put("carId", carId)
                        put("mailboxId", mailboxId)
                        put("expiration", expiration)
                        put("role", role)
                    }
                )
            }
        }

        /**
         * reportDisableKey and reportEnableKey build the same three-field map and differ only in
         * the event name.
         */
        @JvmStatic
        fun reportDisableKey(
            context: Context, tag: String, carId: String, keyId: String
        ) {
            val appContext = AppUtil.getAppContext()

            val v = RusManager.getInstance(appContext).handler.isStatisticsEnabled()

            if (v) {
                uploadEvent(
                    context,
                    "11820301",
                    "disableDigitalKey",
                    HashMap<String, String>().apply {
                        put("tag", tag)
                        put("carId", carId)
                        put("keyId", keyId)
                    }
                )
            }
        }

        @JvmStatic
        fun reportEnableKey(context: Context, tag: String, carId: String, keyId: String) {
            val appContext = AppUtil.getAppContext()

            val v = RusManager.getInstance(appContext).handler.isStatisticsEnabled()

            if (v) {
                uploadEvent(
                    context,
                    "11820301",
                    "enableDigitalKey",
                    HashMap<String, String>().apply {
                        put("tag", tag)
                        put("carId", carId)
                        put("keyId", keyId)
                    }
                )
            }
        }

        /**
         * The request report has the same fields as the accept report, minus keyId, serverHost,
         * expiration and timeLeft.
         */
        @JvmStatic
        fun reportRequestSharing(
            context: Context,
            tag: String,
            vehicleOemName: String,
            carId: String,
            mailboxId: String,
            friendlyName: String,
            accessProfile: String,
            timeConsuming: String
        ) {
            val appContext = AppUtil.getAppContext()

            val v = RusManager.getInstance(appContext).handler.isStatisticsEnabled()

            if (v) {
                uploadEvent(
                    context,
                    "11820301",
                    "requestDigitalKeySharing",
                    HashMap<String, String>().apply {
                        put("tag", tag)
                        put("vehicleOemName", vehicleOemName)
                        put("carId", carId)
                        put("mailboxId", mailboxId)
                        put("friendlyName", friendlyName)
                        put("accessProfile", accessProfile)
                        put("timeConsuming", timeConsuming)
                    }
                )
            }
        }

        @JvmStatic
        fun reportTerminateFriendKey(
            context: Context,
            tag: String,
            keyId: String,
            friendKeyId: String
        ) {
            // The owner's keyId and the friend's key id are both sent in full.
            val appContext = AppUtil.getAppContext()
            val v = RusManager.getInstance(appContext).handler.isStatisticsEnabled()

            if (v) {
                uploadEvent(
                    context,
                    "11820301",
                    "terminateFriendDigitalKey",
                    HashMap<String, String>().apply {
                        put("tag", tag)
                        put("keyId", keyId)
                        put("friendKeyId", friendKeyId)
                    }
                )
            }
        }
    }

    /**
     * 车控事件 Event情况统计收集
     */
    object CarControl {

        /**
         * All car control reports use the group 11820306, are gated by the statistics switch and
         * hard-code the tag "ccc". Only reportActionFail adds an action field.
         */
        @JvmStatic
        fun reportLockCarSuccess(context: Context, keyId: String, carId: String) {
            val appContext = AppUtil.getAppContext()
            val v = RusManager.getInstance(appContext).handler.isStatisticsEnabled()

            if (v) {
                uploadEvent(
                    context,
                    "11820306",
                    "lockCarSuccess",
                    HashMap<String, String>().apply {
                        put("tag", "ccc")
                        put("keyId", keyId)
                        put("carId", carId)
                    }
                )
            }
        }

        /**
         * action is passed through as text, so the failed action is identified only by the
         * caller's string.
         */
        @JvmStatic
        fun reportActionFail(context: Context, keyId: String, carId: String, action: String) {
            val appContext = AppUtil.getAppContext()
            val v = RusManager.getInstance(appContext).handler.isStatisticsEnabled()

            if (v) {
                uploadEvent(
                    context,
                    "11820306",
                    "notifyActionFail",
                    HashMap<String, String>().apply {
                        put("tag", "ccc")
                        put("keyId", keyId)
                        put("carId", carId)
                        put("action", action)
                    }
                )
            }
        }

        @JvmStatic
        fun reportEngineStartSuccess(context: Context, keyId: String, carId: String) {
            val appContext = AppUtil.getAppContext()
            val v = RusManager.getInstance(appContext).handler.isStatisticsEnabled()

            if (v) {
                uploadEvent(
                    context,
                    "11820306",
                    "startEngineSuccess",
                    HashMap<String, String>().apply {
                        put("tag", "ccc")
                        put("keyId", keyId)
                        put("carId", carId)
                    }
                )
            }
        }

        @JvmStatic
        fun reportUnlockCarSuccess(context: Context, keyId: String, carId: String) {
            val appContext = AppUtil.getAppContext()
            val v = RusManager.getInstance(appContext).handler.isStatisticsEnabled()

            if (v) {
                uploadEvent(
                    context,
                    "11820306",
                    "unlockCarSuccess",
                    HashMap<String, String>().apply {
                        put("tag", "ccc")
                        put("keyId", keyId)
                        put("carId", carId)
                    }
                )
            }
        }
    }
}
