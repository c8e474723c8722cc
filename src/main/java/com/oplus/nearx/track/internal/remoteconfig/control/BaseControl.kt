/*
 * Builds and drives one cloud-config controller per product for a tracking subclass. The lazy
 * control property assembles a CloudConfigCtrl from productInfo, the current TrackConfig
 * environment, the region, the OS version, matching bundled assets and a network gate, and every
 * public method goes through it. A subclass only supplies the entity class through getEntityClass,
 * which is read when control is first touched. checkUpdate keeps lastCheckTime across calls so
 * that it tries an update at most once every 30 seconds.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.Env
import com.oplus.nearx.track.internal.common.TrackEnv
import com.oplus.nearx.track.internal.common.content.TrackConfig
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigLogger
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigParams
import com.oplus.nearx.track.internal.utils.LoggerProvider
import com.oplus.nearx.track.internal.utils.PhoneMsgUtil
import s4.e_2
import q7.c_2
import java.io.File
import kotlin.math.abs

/**
 * 基础控制器类
 * 负责管理远程配置的基础功能，包括初始化、更新、版本管理等
 *
 * @property productInfo 产品信息
 */
abstract class BaseControl<T>(protected val productInfo: c_2) {

    /**
     * MIN_CHECK_TIME is compared with the absolute gap since the last check, so a call 20,000 ms
     * after the previous one is skipped.
     */
    companion object {
        /** 日志标签 */
        private const val TAG = "BaseControl"

        /** 最小检查更新时间间隔（毫秒） */
        private const val MIN_CHECK_TIME = 30 * 1000L
    }

    /** 最后一次检查更新的时间戳 */
    private var lastCheckTime = 0L

    /** 云配置控制器 */
    protected val control: CloudConfigCtrl by lazy {
        // The controller is built on first access from any public method, so productInfo and
        // TrackConfig must be ready by then; productInfo.c() is sent as the product id and
        // productInfo.a() seeds the request params.
        val productId = productInfo.c()
        val controlParams = RemoteConfigParams(productInfo.a())
        val serviceResolver = createServiceResolver()
        val entityList = listOf(getEntityClass())
        newCloudConfigCtrl(
            productId = productId,
            params = controlParams,
            resolver = serviceResolver,  // 显式传入
            entityClasses = *entityList.toTypedArray()
        )
    }

    /**
     * 获取配置版本信息
     * @return Pair<String, Int> 配置版本信息
     */
    fun getConfigVersion(): Pair<String, Int> = control.c0()

    /**
     * 解析环境配置
     * @return Env 环境配置
     */
    private fun resolveEnv(): Env {
        // Only TrackEnv.TEST selects the test environment; every other value falls back to
        // RELEASE.
        return when (TrackConfig.getEnv()) {
            TrackEnv.TEST -> Env.TEST
            else -> Env.RELEASE
        }
    }

    /**
     * 获取实体类类型
     * @return Class<*> 实体类类型
     */
    abstract fun getEntityClass(): Class<*>

    /**
     * The resolver ignores the requested service class and answers every lookup with
     * productInfo.b() and version 1.
     */
    private fun createServiceResolver(): e_2 {
        return object : e_2 {

            override fun a(service: Class<*>): Pair<String, Int> = productInfo.b() to 1

        }
    }

    /**
     * 加载本地资源
     * @param context 上下文
     * @param productId 产品ID
     * @return Array<String>? 本地资源列表
     */
    private fun loadLocalAssets(context: Context, productId: String): Array<String>? {
        // Returns null when the folder listing is null. The filter tests the file name within
        // track_default against the product id with a leading "compass_" removed.
        return context.assets.list("track_default")?.map {
            "track_default${File.separator}$it"
        }?.filter {
            // For productId compass_abc the prefix is abc, so track_default/abc_rules.json is kept
            // and track_default/xyz.json is dropped.
            it.removePrefix("track_default${File.separator}").startsWith(productId.removePrefix("compass_"))
        }?.toTypedArray()
    }

    /**
     * 创建云配置控制器
     * @param context 上下文
     * @param productId 产品ID
     * @param params 配置参数
     * @param resolver 服务解析器
     * @param entityClasses 实体类列表
     * @return CloudConfigCtrl 云配置控制器实例
     */
    private fun newCloudConfigCtrl(
        context: Context = TrackConfig.getContext(),
        productId: String,
        params: RemoteConfigParams,
        resolver: e_2,
        vararg entityClasses: Class<*>
    ): CloudConfigCtrl {
        // Environment, logging, product id, entity resolver and device info are always set; the OS
        // version is sent as blank when it is unknown.
        val builder = CloudConfigCtrl.a_2()
            // 环境
            .a(resolveEnv())
            // 日志
            .h(LogLevel.LEVEL_VERBOSE)
            .g(RemoteConfigLogger())
            // 产品id
            .k(productId)
            // 模块
            .b(com.heytap.nearx.cloudconfig.d_2())
            // 实体类及其解析器
            .e(resolver, *entityClasses)  // 使用传入的 resolver
            // 设备信息
            .l(
                com.heytap.nearx.cloudconfig.device.a_2(
                    regionCode = TrackConfig.getRegion(),
                    extInfos = mapOf("C_OS_VERSION" to (PhoneMsgUtil.getOsVersion() ?: ""))
                )
            )

        // 可选配置
        loadLocalAssets(context, productId)?.takeIf { it.isNotEmpty() }?.let { localAssets ->
            LoggerProvider.getLogger().d(
                TAG,
                "productId of [$productId], localAssets is [${localAssets.contentToString()}]!"
            )
            // takeIf skips an empty match list, so the builder gets no asset call at all rather
            // than an empty one.
            builder.f(*localAssets)
        }

        // m() is called only in debug builds; c(context) comes last and returns the built
        // controller.
        return builder
            .p(u4.a_2(3, 30L))
            .j(NetworkChecker())
            .o(2 * 3600)
            .apply { if (TrackConfig.isDebug()) m() }
            .n(params)
            .c(context)
    }

    /**
     * 检查更新
     * @return Boolean 是否检查更新成功
     */
    fun checkUpdate(): Boolean {
        val currentTime = System.currentTimeMillis()

        // abs keeps the throttle working if the clock moves backwards; because lastCheckTime
        // starts at 0, the first call always passes.
        val isTimeToUpdate = abs(currentTime - lastCheckTime) > MIN_CHECK_TIME

        LoggerProvider.getLogger().d(
            TAG,
            "[${productInfo.c()}] [${this::class.java.simpleName}] checkUpdate lastCheckTime=$lastCheckTime, " +
                    "interval =${abs(currentTime - lastCheckTime)}, isTimeToUpdate=$isTimeToUpdate"
        )

        if (isTimeToUpdate) {
            // The timestamp is stored before the attempt, so a failed check also blocks retries
            // for the next 30 seconds.
            lastCheckTime = currentTime
            if (control.t()) {
                LoggerProvider.getLogger().d(
                    TAG,
                    "[${productInfo.c()}] [${this::class.java.simpleName}] checkUpdate productId of [${productInfo.c()}], checkUpdate success!"
                )
                return true
            } else {
                LoggerProvider.getLogger().d(
                    TAG,
                    "[${productInfo.c()}] [${this::class.java.simpleName}] checkUpdate productId of [${productInfo.c()}], checkUpdate fail!"
                )
            }
        }
        // False covers both a throttled call and a failed attempt, so callers cannot tell them
        // apart.
        return false
    }

    /**
     * 刷新控制器
     * @param productId 产品ID
     * @param updateTimeInterval 更新时间间隔
     */
    fun refreshControl(productId: String, updateTimeInterval: Int) {
        // Calls for other product ids are ignored, so the same request can be sent to every
        // control.
        if (productId == productInfo.c()) {
            control.W(updateTimeInterval)
        }
    }

    /**
     * 释放资源
     */
    open fun release() {
        // Because control is lazy, this call builds the controller if nothing used it before.
        control.z()
    }

    /**
     * 网络检查器实现类
     * 用于检查网络连接状态
     */
    class NetworkChecker : com.heytap.nearx.net.a_2 {

        /**
         * Reads TrackConfig.isNetworkEnabled on each call, so a change to that setting takes
         * effect without rebuilding the controller.
         */
        override fun a(): Boolean {
            return TrackConfig.isNetworkEnabled()
        }

    }
}
