package config;

import java.util.Map;

/**
 * The business's settings for ApiClient's requests: the headers it adds to each one.
 */
public interface CloudConfig {
    Map<String, String> getExtraHeaders();
}
