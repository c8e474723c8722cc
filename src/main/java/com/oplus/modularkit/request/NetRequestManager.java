package com.oplus.modularkit.request;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.oplus.modularkit.request.app.AppConfig;
import com.oplus.modularkit.request.utils.CarKeyBleOobPairingPlugin;

import com.oplus.cardigitalkey.utils.Logger2;

/**
 * <p>管理类</p>
 *
 */

@Keep
public class NetRequestManager {

    private static final String TAG = "NetRequestManager";

    private NetRequestManager() {

    }

    /**
     * 嵌套类式单例
     *
     */
    private static class SingletonHolder {
        /**
         * The holder class is loaded only on the first getInstance() call. The instance is
         * therefore created lazily, and JVM class initialization makes that creation thread-safe
         * without locking.
         */
        private static NetRequestManager instance = new NetRequestManager();
    }
    /**
     * 将获得实例的方法设置为静态方法
     * 外部使用时直接通过类名调用该方法即可获取实例对象
     *
     */
    public static NetRequestManager getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * 请求前首先初始化
     *
     * @param appConfig appConfig Detailed configuration information
     *                  详细配置项
     */
    public void init(AppConfig appConfig) {
        // A null config leaves GlobalAppState unset, so host lookups return null and the setters
        // below do nothing.
        if (appConfig == null) {
            Log.e(TAG, "appConfig is null");
            return;
        }
        // Order matters here. GlobalAppState must hold the context before HostConfigManager.init()
        // runs, because init() reads the cached host config through GlobalAppState.getContext().
        GlobalAppState.initConfig(appConfig);
        CarKeyBleOobPairingPlugin.init(appConfig.getContext());
        Logger2.init(appConfig.getContext(), appConfig.getLogLevel(), appConfig.getLogProvider());
        HostConfigManager.init();
    }

    /**
     * 根据区域获取对应的域名，动态域名接口获取的数据生效
     *
     * Obtain the corresponding domain name according to the area
     * and the data obtained by the dynamic domain name interface takes effect.
     *
     * @param region 国家或地区
     * @return 域名地址
     */
    public String getHostByRegion(String region) {
        // This returns null until a host config has been loaded from cache or fetched, so callers
        // must handle null.
        if (GlobalAppState.getHostConfig() == null) {
            return null;
        }
        // An empty region must not reach findHost(). The empty string is contained in every key,
        // so the first map entry would match instead of "default".
        if (TextUtils.isEmpty(region)) {
            return getDefaultHost();
        }
        return GlobalAppState.getHostConfig().getHost(region);
    }

  /**
   * 根据区域获取对应的域名，未匹配时使用 defaultName 对应的域名
   *
   * @return 域名地址
   */
  public String getHostByRegion(String region, String defaultName) {
    if (GlobalAppState.getHostConfig() == null) {
      return null;
    }
    if (TextUtils.isEmpty(region)) {
      return getDefaultHost();
    }
    // Unlike the one-argument overload, an unmatched region falls back to the entry named
    // defaultName. An empty region still uses "default".
    return GlobalAppState.getHostConfig().findHost(region, defaultName);
  }

  /**
     * 获取默認域名
     *
     * @return 域名地址
     */
    public String getDefaultHost() {
        if (GlobalAppState.getHostConfig() == null) {
            return null;
        }
        return GlobalAppState.getHostConfig().getDefault();
    }

    /**
     * 获取当前区域对应的域名域名，动态域名接口获取的数据生效
     *
     * Gets the domain name for the current region,
     * taking effect with data obtained from the dynamic domain name interface
     *
     * @return 域名地址
     */
    public String getHostByCurrentRegion() {
        String host;
        // A missing config and an empty region both resolve to the default host.
        if (GlobalAppState.getAppConfig() == null ||
                TextUtils.isEmpty(GlobalAppState.getAppConfig().getRegion())) {
            host = getDefaultHost();
        } else {
            host = getHostByRegion(GlobalAppState.getAppConfig().getRegion());
        }
        return host;
    }

    /**
     * 设置区域，用于区别，{@link #getHostByRegion(String)} 和 {@link #getHostByCurrentRegion()}
     *
     * Set the area used to distinguish between
    {@link NetRequestManager#getHostByRegion(String)}
     * and
    {@link #getHostByCurrentRegion()}
     *
     * @param region 区域
     */
    public void setRegion(String region) {
        // This changes the shared AppConfig in place, so the next getHostByCurrentRegion() call
        // uses the new region. Calls made before init() are ignored.
        if (GlobalAppState.getAppConfig() == null) {
            Logger2.debug(TAG, "appConfig is null");
            return;
        }
        GlobalAppState.getAppConfig().setRegion(region);
    }

    /**
     * 设置是否支持https
     *
     * @param isHttps true: https, false: http
     */
    public void setIsHttps(boolean isHttps) {
        if (GlobalAppState.getAppConfig() == null) {
            Logger2.debug(TAG, "appConfig is null");
            return;
        }
        GlobalAppState.getAppConfig().setIsHttps(isHttps);
    }
}
