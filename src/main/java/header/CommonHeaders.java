package header;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import config.CloudConfig;

public final class CommonHeaders {
    private CommonHeaders() {
    }

    /**
     * The client's package, version, device and locale, in a map the caller may change.
     */
    public static Map<String, String> getHeaders(Context context, CloudConfig config) {
        Map<String, String> headers = new HashMap<>();
        if (context == null) {
            return headers;
        }
        headers.put("X-Client-Package", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            headers.put("X-Client-Version", String.valueOf(info.getLongVersionCode()));
        } catch (Exception ignored) {
            // version left out when the package manager cannot tell
        }
        headers.put("X-Client-Model", Build.MODEL);
        headers.put("X-Client-OS", String.valueOf(Build.VERSION.SDK_INT));
        headers.put("X-Client-Locale", Locale.getDefault().toLanguageTag());
        return headers;
    }
}
