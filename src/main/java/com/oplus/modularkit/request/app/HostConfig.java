/*
 * Maps region codes to hosts, with a "default" entry as fallback; the constructor copies the given
 * map into its own ConcurrentHashMap.
 */
package com.oplus.modularkit.request.app;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostConfig {

    private static final String DEFAULT = "default";
    private final Map<String, String> hostMap;

    public HostConfig(Map<String, String> hostMap) {
        this.hostMap = new ConcurrentHashMap<>();
        this.hostMap.putAll(hostMap);
    }

    public String getDefault() {
        return hostMap.get(DEFAULT);
    }

    /**
     * 获取地址
     *
     * @param code region
     * @return url
     */
    public String getHost(String code) {
        return findHost(code, DEFAULT);
    }

    public String findHost(String code, String defaultName) {
        // Matches by case-insensitive substring of the key, so code "us" matches key "US" and also
        // "RUS"; when several keys match, the first in the map's unordered iteration wins.
        for (Map.Entry<String, String> hostItem : hostMap.entrySet()) {
            if (hostItem.getKey().toUpperCase(Locale.ROOT)
                    .contains(code.toUpperCase(Locale.ROOT))) {
                return hostItem.getValue();
            }
        }
        return hostMap.get(defaultName);
    }
}
