/*
 * Fallback policy that only stores the controller, logs on each tag change instead of scheduling
 * anything, reports a fixed 30000 ms interval and keeps no state to reset.
 */
package app.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl

/**
 * 默认重试策略
 */
class DefaultRetryPolicy : RetryPolicy {

    private var cloudConfigCtrl: CloudConfigCtrl? = null

    override fun initialize(
        cloudConfigCtrl: CloudConfigCtrl,
        context: Context,
        map: Map<String, String>
    ) {
        this.cloudConfigCtrl = cloudConfigCtrl
    }

    override fun onTagChanged(tag: String) {
        cloudConfigCtrl?.I()?.log("DefaultRetryPolicyTAG", "request failed.....default policy catch")
    }

    override fun getIntervalMillis(): Long {
        // 返回一个标准间隔（ms）
        return 30000L
    }

    override fun reset() {
        // 默认策略无需重置
    }
}
