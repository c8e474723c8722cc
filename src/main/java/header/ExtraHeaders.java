package header;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import config.CloudConfig;

public final class ExtraHeaders {
    private ExtraHeaders() {
    }

    /**
     * The config's own headers, in a map the caller may change.
     */
    public static Map<String, String> getHeaders(Context context, CloudConfig config) {
        Map<String, String> headers = new HashMap<>();
        if (config != null && config.getExtraHeaders() != null) {
            headers.putAll(config.getExtraHeaders());
        }
        return headers;
    }
}
