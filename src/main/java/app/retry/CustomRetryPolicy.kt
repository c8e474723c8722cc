/*
 * Runs a repeating check on a single background thread. Each tick reads the network state and
 * calls the config controller's u(true), drawing down a retry budget. A new tag passed to
 * onTagChanged restarts the schedule. Once the budget is spent, a tag change refills it and sends
 * one failure report instead, with step -10 or -9 depending on the last network state seen.
 * initialize must run before the first tag change, because the report and the task dereference
 * context, params and deviceInfo. The synchronized entry points and the task all lock the policy
 * object's monitor.
 */
package app.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.device.DeviceInfo
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 自定义重试策略（带循环次数上限）
 *
 * 使用定时拉取（Pull）方式实现：
 * retryIntervalSeconds：每隔n s判断一次网络是否正常
 * retryCount: 重试次数上限，如果达到上限，上报重试失败
 *
 */
class CustomRetryPolicy(
    private var retryCount: Int,
    private var retryIntervalSeconds: Long
) : RetryPolicy {

    private var cloudConfigCtrl: CloudConfigCtrl? = null
    private var context: Context? = null
    private var deviceInfo: DeviceInfo? = null
    private var recordTag: String = ""

    // 当前剩余重试次数
    private var remainingRetries = 0

    // 网络连接状态
    private var netConnected = false

    private val offStateMessage = "网络处于关闭状态....重试失败"
    private val connectedMessage = "网络处于连接状态....重试失败"

    private var params: MutableMap<String, String>? = null

    private var scheduler: ScheduledExecutorService? = Executors.newScheduledThreadPool(1)
    private var retryTask: ScheduledFuture<*>? = null // 定时任务句柄


    /**
     * Non-positive arguments fall back to 1 retry and a 30 s interval, so (0, -5) becomes (1, 30),
     * and the budget starts full.
     */
    init {
        // 参数无效时使用默认值
        if (retryCount <= 0) {
            retryCount = 1
        }
        if (retryIntervalSeconds <= 0) {
            retryIntervalSeconds = 30
        }
        remainingRetries = retryCount
    }

    override fun initialize(
        cloudConfigCtrl: CloudConfigCtrl,
        context: Context,
        map: Map<String, String>
    ) {
        this.context = context
        this.cloudConfigCtrl = cloudConfigCtrl
        deviceInfo = DeviceInfo(context)
        // The caller's map is copied, so the keys written here and in buildParams never reach it.
        this.params = map.toMutableMap()
        this.params!!["net_type"] = DeviceInfo.b(context)
        this.params!!["client_version"] = "2.4.0.4"
    }

    /**
     * Each call overwrites four keys in the shared params map and returns an immutable snapshot of
     * it; it throws if initialize has not set params.
     */
    private fun buildParams(state: Int, success: String, errorMessage: String): Map<String, String> {
        params!!["time_stamp"] = System.currentTimeMillis().toString()
        params!!["step"] = state.toString()
        params!!["is_success"] = success
        params!!["error_message"] = errorMessage

        return params!!.toMap()
    }

    @Synchronized
    override fun onTagChanged(tag: String) {
        // Repeating the current tag does nothing; only a different tag reschedules or reports.
        if (recordTag != tag) {
            recordTag = tag
            resetSchedule()
        }
    }

    override fun getIntervalMillis(): Long {
        // A 30 s interval gives 30000.
        return retryIntervalSeconds * 1000
    }

    @Synchronized
    override fun reset() {
        remainingRetries = retryCount
    }

    // ========= 内部行为 =========

    /**
     * 重置定时任务
     */
    private fun resetSchedule() {
        // With budget left, any running task is replaced by a fresh one. With none left, the
        // budget is refilled and a failure is reported instead of scheduling, so the next new tag
        // starts a fresh cycle.
        if (remainingRetries > 0) {
            if (retryTask != null) {
                cancelTask()
            }
            retryTask = scheduleTask()
        } else {
            remainingRetries = retryCount
            cloudConfigCtrl?.d(
                context!!,
                "10010",
                "10013",
                buildParams(
                    if (netConnected) -10 else -9,
                    "false",
                    if (netConnected) connectedMessage else offStateMessage
                )
            )
        }
    }

    /**
     * 取消定时任务
     */
    private fun cancelTask() {
        if (retryTask != null) {
            cloudConfigCtrl?.I()?.log("CustomPolicyTAG", "custom retry policy cancel Task")
            // The handle is cleared only when cancel reports success.
            if (retryTask?.cancel(true) == true) {
                retryTask = null
            }
        }
    }

    /**
     * 提交一个定时任务，定时检测网络
     */
    private fun scheduleTask(): ScheduledFuture<*> {
        val task = Runnable {
            // The policy lock makes each tick mutually exclusive with onTagChanged and reset.
            if (!scheduler!!.isShutdown) synchronized(this@CustomRetryPolicy) {
                netConnected = deviceInfo!!.G()
                // cancel(true) interrupts the running thread, so a tick cancelled after sampling
                // returns without retrying.
                if (Thread.currentThread().isInterrupted) {
                    cloudConfigCtrl?.I()?.log("CustomPolicyTAG", "custom retry policy exception")
                    return@Runnable
                }
                // When offline, a retry happens regardless of budget. When online, it happens only
                // while budget remains; otherwise the budget is refilled.
                if (!netConnected) {
                    retryNow()
                } else if (netConnected && remainingRetries > 0) {
                    retryNow()
                } else {
                    remainingRetries = retryCount
                }
            }
        }
        // The first check runs one full interval after scheduling, for example 30 s, and then
        // every 30 s until cancelled.
        return scheduler!!.scheduleAtFixedRate(
            task,
            retryIntervalSeconds,
            retryIntervalSeconds,
            TimeUnit.SECONDS
        )
    }

    /**
     * 立即执行重试
     */
    private fun retryNow() {
        cloudConfigCtrl?.I()?.log("CustomPolicyTAG", "custom retry policy netState:$netConnected start")
        cloudConfigCtrl?.u(true)
        // The task stops itself after retrying, so a later tag change is needed to schedule the
        // next attempt.
        remainingRetries--
        cancelTask()
    }

}
