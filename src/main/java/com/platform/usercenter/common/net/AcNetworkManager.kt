/*
 * Keeps one process-wide API client and the base URL it was built for, and picks that URL from an
 * explicit argument, a host cached for an app, or a table keyed by environment code and oversea
 * flag. setDefaultEnv stores the code and flag that getUrlByEnvironment turns into an address.
 * Both getBaseUrl overloads return a stored mBaseUrl first. getRetrofit is the synchronized entry
 * point and goes through getNetworkModule, which rebuilds the client whenever the requested URL
 * differs from mBaseUrl. reset clears both fields, so the next request rebuilds from scratch.
 */
package com.platform.usercenter.common.net

import android.text.TextUtils
import androidx.annotation.Keep
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper
import net.jalvovia.ApiClient
import retrofit2.Call
import retrofit2.Retrofit

@Keep
class AcNetworkManager private constructor() {

    /**
     * Built lazily by getNetworkModule, and null again after reset.
     */
    private var mNetworkModule: ApiClient? = null

    /**
     * Set only from an explicit baseUrl or a cached auth host. While it is non-empty, every URL
     * lookup returns it and the environment settings are ignored.
     */
    private var mBaseUrl: String? = null

    private var mIsOpOversea = false
    private var mEnv = 0

    private fun getNetworkBuilder(baseUrl: String?, isOverSea: Boolean): ApiClient.Builder {
        // SSL is switched on exactly when the oversea flag is true.
        return ApiClient.Builder(baseUrl).setSslEnabled(isOverSea)
    }

    /**
     * Starts from the release address for the region, then overrides it for codes 1 to 3. For
     * example, env 2 with oversea true gives SERVER_OPS_IN_TEST_URL. Env 3 with oversea true gives
     * that same address. Env 0 or any other code keeps the release address.
     */
    private fun getUrlByEnvironment(): String {
        var url = if (mIsOpOversea) {
            SERVER_OPS_RELEASE_URL
        } else {
            SERVER_RELEASE_URL
        }
        when (mEnv) {
            1 -> {
                url = if (mIsOpOversea) {
                    SERVER_OPS_US_TEST_URL
                } else {
                    SERVER_TEST1_URL
                }
            }
            2 -> {
                url = if (mIsOpOversea) {
                    SERVER_OPS_IN_TEST_URL
                } else {
                    SERVER_TEST3_URL
                }
            }
            3 -> {
                url = if (mIsOpOversea) {
                    SERVER_OPS_IN_TEST_URL
                } else {
                    SERVER_DEV_URL
                }
            }
        }
        return url
    }

    /**
     * 通过app的唯一标识获取baseUrl
     */
    fun getBaseUrl(appId: String?): String? {
        if (!TextUtils.isEmpty(mBaseUrl)) {
            return mBaseUrl
        }
        var source: AuthResponse? = null
        // The cache is read only when an appId is given, under the "AuthLocal" key with appId as
        // the entry name.
        if (!TextUtils.isEmpty(appId)) {
            source = AcRequestHelper.loadCache("AuthLocal", appId!!, AuthResponse::class.java) as AuthResponse?
        }
        // The fallback environment URL is returned but not stored, so a later call still consults
        // the cache.
        if (source == null || TextUtils.isEmpty(source.host)) {
            return getUrlByEnvironment()
        }
        mBaseUrl = source.host
        return mBaseUrl
    }

    /**
     * 通过retrofit的Call获取Host地址
     */
    fun getHostByCall(call: Call<*>): String {
        val url = call.request().url
        return url.host
    }

    /**
     * 通过baseUrl获取NetworkModule
     */
    fun getNetworkModule(baseUrl: String?, isOpOversea: Boolean): ApiClient? {
        // A null baseUrl counts as different from any non-null mBaseUrl, so such calls rebuild
        // each time. A change of isOpOversea alone never triggers a rebuild.
        if (mNetworkModule == null || baseUrl != mBaseUrl) {
            val url = baseUrl ?: getBaseUrl()
            // Only an explicit URL is remembered. A URL obtained through getBaseUrl() is used for
            // this build but is not stored.
            if (baseUrl != null) {
                mBaseUrl = baseUrl
            }
            mNetworkModule = getNetworkBuilder(url, isOpOversea).build()
            AcLogUtil.i(TAG, "getNetworkModule baseUrl: $url")
        }
        return mNetworkModule
    }

    /**
     * 通过baseUrl获取Retrofit
     */
    @Synchronized
    fun getRetrofit(baseUrl: String?, isOpOversea: Boolean): Retrofit? {
        return getNetworkModule(baseUrl, isOpOversea)?.getRetrofit()
    }

    /**
     * 重置NetworkManager，对外暴露，注意场景
     */
    fun reset() {
        // Clearing both fields makes the next getNetworkModule call rebuild, and lets environment
        // changes take effect again.
        mBaseUrl = null
        mNetworkModule = null
    }

    /**
     * 设置默认环境，切换地址
     */
    fun setDefaultEnv(env: Int, isOpOversea: Boolean) {
        // mBaseUrl and the client stay as they are, so the new environment affects URLs only while
        // mBaseUrl is empty.
        mIsOpOversea = isOpOversea
        mEnv = env
        AcLogUtil.i(TAG, "setDefaultEnv $env" + isOpOversea)
    }

    fun getBaseUrl(): String? {
        if (!TextUtils.isEmpty(mBaseUrl)) {
            return mBaseUrl
        }
        return getUrlByEnvironment()
    }

    /**
     * The holder class is loaded on first access to instance, which gives lazy, JVM-guarded
     * creation of the single instance.
     */
    private object InstanceHolder {
        val INSTANCE = AcNetworkManager()
    }

    companion object {
        private const val TAG = "AcNetworkManager"

        // The server addresses are hidden strings, emptied in this tree; a cached AuthResponse.host
        // or a baseUrl passed to getNetworkModule gives the address instead.

        private val SERVER_RELEASE_URL = ""
        private val SERVER_OPS_RELEASE_URL = ""
        private val SERVER_OPS_US_TEST_URL = ""
        private val SERVER_OPS_IN_TEST_URL = ""
        private val SERVER_TEST1_URL = ""
        private val SERVER_TEST3_URL = ""
        private val SERVER_DEV_URL = ""

        @JvmStatic
        val instance: AcNetworkManager
            get() = InstanceHolder.INSTANCE
    }
}
