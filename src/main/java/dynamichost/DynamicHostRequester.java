/*
 * Fetches a host table with one GET to the base URL of the global app config and parses the JSON
 * body into a DynamicHostResponse with Gson; each failure path logs a short reason and returns
 * null instead of throwing.
 */
package dynamichost;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.oplus.cardigitalkey.utils.Logger2;
import com.oplus.modularkit.request.GlobalAppState;
import com.oplus.modularkit.request.netrequest.bean.DynamicHostResponse;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DynamicHostRequester {
    private DynamicHostRequester() {
    }

    /**
     * Asks the app config's base URL for the host table; null without a base URL, on an HTTP
     * error or an unreadable answer.
     */
    public static DynamicHostResponse request() {
        // A missing app config and a missing base URL both end up here as null, which
        // TextUtils.isEmpty treats like an empty string.
        String url = GlobalAppState.getAppConfig() == null ? null : GlobalAppState.getAppConfig().getBaseUrl();
        if (TextUtils.isEmpty(url)) {
            Logger2.debug("DynamicHostRequester", "no base url");
            return null;
        }
        // A new client per call, with only a 5-second connect limit set; read and write timeouts
        // stay at OkHttp's defaults.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS).build();
        // try-with-resources closes the response, and with it the body, on every exit.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                Logger2.debug("DynamicHostRequester", "http " + response.code());
                return null;
            }
            return new Gson().fromJson(body.string(), DynamicHostResponse.class);
        } catch (Exception e) {
            Logger2.debug("DynamicHostRequester", "request error: " + e.getMessage());
            return null;
        }
    }
}
