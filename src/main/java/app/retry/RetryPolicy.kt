package app.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl

/**
 * 重试策略接口
 */
interface RetryPolicy {

    /**
     * 初始化重试策略
     */
    fun initialize(
        cloudConfigCtrl: CloudConfigCtrl,
        context: Context,
        map: Map<String, String>
    )

    /**
     * 当前重试标记变化时，重置重试策略
     */
    fun onTagChanged(tag: String)

    /**
     * 获取当前重试间隔
     */
    fun getIntervalMillis(): Long

    /**
     * 重置重试策略
     */
    fun reset()
}
