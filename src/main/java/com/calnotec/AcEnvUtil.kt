/*
 * Builds the JSON environment description sent with account requests and the basic app identity
 * (package name and version) used by IPC calls. Package name and version are looked up through
 * ApkUtils.appContext on first use and kept for later calls.
 */
package com.calnotec

import android.content.Context
import appversion.AppVersionUtil
import cache.SpCache
import com.google.gson.GsonBuilder
import com.platform.usercenter.account.ams.apis.beans.AcEnvInfo
import com.platform.usercenter.account.ams.ipc.BasicInfoBean
import com.platform.usercenter.account.ams.ipc.IpcRequest
import com.platform.usercenter.common.util.AcRequestHelper
import com.platform.usercenter.common.util.AcLogUtil
import java.nio.charset.StandardCharsets

object AcEnvUtil {

    private val gson by lazy { GsonBuilder().create() }

    /**
     * Returns the Gson JSON of an AcEnvInfo made from the caller's ids and the stored SpCache
     * value. Any exception while building or serializing it gives an empty string instead of being
     * thrown.
     */
    fun getEnvInfo(context: Context, appId: String, appKey: String, pkgSign: String, deviceId: String): String {
        // A null cache becomes empty. The size check below counts UTF-8 bytes, not characters:
        // 400,000 three-byte characters are 1,200,000 bytes, which exceeds the 1,048,576 limit.
        var cache = SpCache.getCache(context) ?: ""
        // 超过1M时置空
        if (cache.toByteArray(StandardCharsets.UTF_8).size > 1024 * 1024) {
            cache = ""
        }
        return try {
            AcEnvInfo(appId, appKey, context.packageName, pkgSign, deviceId, cache).let {
                gson.toJson(it)
            }
        } catch (e: Exception) {
            AcLogUtil.e("AcEnvUtil", "getEnvInfo error, ", e)
            ""
        }
    }

    var pkgName: String? = null

    /**
     * An empty stored name counts as unset, so the lookup repeats until a non-empty name is found.
     * ApkUtils.appContext must be set, or the !! throws.
     */
    fun getPkgName2(): String {
        val res = (pkgName ?: "").ifEmpty {
            val name = ApkUtils.appContext!!.packageName
            pkgName = name
            name
        }
        return res
    }

    private var pkgVersion: String? = null

    /**
     * Kept in the same way as the package name. The version is read for the package name that
     * getPkgName2 returns, so it also needs ApkUtils.appContext.
     */
    fun getPkgVersion(): String {
        val res = (pkgVersion ?: "").ifEmpty {
            val version = AppVersionUtil.getVersionName(ApkUtils.appContext!!, getPkgName2())
            pkgVersion = version
            version
        }
        return res
    }

    fun getBasicInfo(): BasicInfoBean {
        return BasicInfoBean(getPkgName2(), getPkgVersion(), "1.0.4.1")
    }

    /**
     * 账号中心的登录状态：1 已登录，2 未登录，0 未知（账号中心无应答）
     */
    fun isAccountLogin(context: Context): Int {
        // Goes through requestIpcSync. A failed response and a response with null data both map to
        // 0.
        val request = IpcRequest()
        request.requestType = AcRequestHelper.REQUEST_LOGIN_STATUS
        request.basicInfo = gson.toJson(getBasicInfo())
        val response = AcRequestHelper.requestIpcSync(context, request, Int::class.java)
        return if (response.isSuccess()) response.data ?: 0 else 0
    }

}
