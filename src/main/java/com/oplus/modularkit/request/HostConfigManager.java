/*
 * Loads the region-to-host mapping into GlobalAppState, either from a cached dynamic-host response
 * or from a fresh network request. init reads the cached JSON and its save time from preferences,
 * and applies the mapping only while it is within the response's refresh interval. fetchHostConfig
 * skips the request when a HostConfig is already set, and on success caches the response with the
 * current time. Both paths parse the country-domain JSON into a map and build a HostConfig only
 * from a non-empty map. GlobalAppState's Context must be set before init or saveResponse run,
 * because preferences are read and written through it.
 */
package com.oplus.modularkit.request;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oplus.modularkit.request.app.HostConfig;
import com.oplus.modularkit.request.netrequest.bean.DynamicHostResponse;
import com.oplus.modularkit.request.utils.PreferenceUtils;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dynamichost.DynamicHostRequester;
import com.oplus.cardigitalkey.utils.Logger2;

public class HostConfigManager {

  /**
   * 从动态域名接口中获取配置
   *
   * @return true：配置更新成功，false：配置更新失败
   */
  public static boolean fetchHostConfig() {
    try {
      // An in-memory config, including one restored by init, counts as success, so no request is
      // made once either path has succeeded.
      if (GlobalAppState.getHostConfig() != null) {
        Logger2.debug("HostConfigManager", "getHostConfig, host config is already in memory");
        return true;
      }

      DynamicHostResponse response = DynamicHostRequester.request();
      if (response == null || TextUtils.isEmpty(response.getCountryDomainMapping())) {
        Logger2.debug("HostConfigManager",
            "getHostConfig, response is null or country domain content is empty");
        return false;
      }
      HostConfig hostConfig = createHostConfig(response.getCountryDomainMapping());
      if (hostConfig != null) {
        // The response is saved only after its mapping produced a HostConfig, so the cache holds
        // only mappings that createHostConfig accepted.
        saveResponse(response);
        GlobalAppState.setHostConfig(hostConfig);
        return true;
      } else {
        Logger2.debug("HostConfigManager", "getHostConfig, hostConfig is null");
      }
    } catch (Exception e) {
      Logger2.debug("HostConfigManager", "getHostConfig, exception = " + e.getMessage());
    }

    return false;
  }

  /**
   * 从缓存中加载HostConfig，检查过期时间，未过期时生效
   */
  public static void init() {
    String hostConfigContent = PreferenceUtils.getString3(GlobalAppState.getContext(),
        "key_host_config");
    if (TextUtils.isEmpty(hostConfigContent)) {
      Logger2.debug("HostConfigManager", "init, hostConfigContent is null or empty");
      return;
    }
    Gson gson = new Gson();
    Type type = new TypeToken<DynamicHostResponse>() {
    }.getType();
    DynamicHostResponse dynamicHost = null;
    try {
      dynamicHost = gson.fromJson(hostConfigContent, type);
    } catch (Exception exception) {
      Logger2.debug("HostConfigManager", "init, exception = " + exception.getMessage());
    }
    if (dynamicHost == null) {
      Logger2.debug("HostConfigManager", "init, dynamicHost is null");
      return;
    }
    long previousSuccessTime = PreferenceUtils.getLong3(GlobalAppState.getContext(),
        "key_pre_success_time", 0L);
    //unit: minute
    long minutes = (System.currentTimeMillis() - previousSuccessTime) / (60 * 1000L);
    if (minutes > dynamicHost.getRefreshInterval()) {
      Logger2.debug("HostConfigManager", "init, dynamic host is expired");
    } else {
      Logger2.debug("HostConfigManager", "init, dynamic host is not expired");
      if (TextUtils.isEmpty(dynamicHost.getCountryDomainMapping())) {
        Logger2.debug("HostConfigManager", "init, dynamicHost.getCountryDomainMapping() is null or empty");
        return;
      }
      HostConfig hostConfig = createHostConfig(dynamicHost.getCountryDomainMapping());
      if (hostConfig != null) {
        GlobalAppState.setHostConfig(hostConfig);
      }
    }
  }

  private static HostConfig createHostConfig(String countryDomainMapping) {
    Map<String, String> configMap = parseHostMap(countryDomainMapping);

    Logger2.debug("HostConfigManager", "createHostConfig, host config map = " + configMap);
    if (configMap.isEmpty()) {
      return null;
    }
    HostConfig hostConfig = new HostConfig(configMap);
    return hostConfig;
  }

  private static Map<String, String> parseHostMap(String json) {
    Map<String, String> map = new ConcurrentHashMap<>();
    if (!TextUtils.isEmpty(json)) {
      try {
        Gson gson = new Gson();
        // On a parse failure the empty map created above is returned, which createHostConfig
        // treats as no config.
        map = gson.fromJson(json, new
            TypeToken<Map<String, String>>() {
            }.getType());
      } catch (Exception e) {
        Logger2.error("HostConfigManager", e.getMessage());
      }
    }
    return map;
  }

  private static void saveResponse(DynamicHostResponse response) {
    if (response == null) {
      return;
    }
    Gson gson = new Gson();
    String content = gson.toJson(response);
    PreferenceUtils.putString3(GlobalAppState.getContext(),
        "key_host_config", content);
    PreferenceUtils.putLong3(GlobalAppState.getContext(),
        "key_pre_success_time", System.currentTimeMillis());
  }
}
