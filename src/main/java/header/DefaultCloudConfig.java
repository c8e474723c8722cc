package header;

import java.util.Collections;
import java.util.Map;

import config.CloudConfig;

/**
 * Used when the business sets no CloudConfig: no extra headers.
 */
public class DefaultCloudConfig implements CloudConfig {
    @Override
    public Map<String, String> getExtraHeaders() {
        return Collections.emptyMap();
    }
}
