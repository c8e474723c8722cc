/*
 * Adds common, extra and OpenID headers to each request that shouldIntercept accepts. The three
 * maps are merged in that order, so a later source overwrites an earlier one for the same key.
 */
package net.telmelor;

import android.content.Context;
import android.text.TextUtils;

import com.oplus.modularkit.request.GlobalAppState;
import com.oplus.modularkit.request.utils.DeviceUtils;
import com.oplus.modularkit.request.utils.OpenIDHelper;

import config.CloudConfig;
import headers.CommonHeaders;
import headers.ExtraHeaders;
import com.oplus.cardigitalkey.utils.Logger2;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor extends BaseInterceptor {

    private final Context context;
    private final CloudConfig params;

    public HeaderInterceptor(Context context, CloudConfig params) {
        this.context = context;
        this.params = params;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        if (!shouldIntercept(request)) {
            Logger2.info("HeaderInterceptor", "no need intercept");
            return chain.proceed(request);
        }

        // If building or merging headers throws, the request proceeds with the headers added
        // before the failure.
        try {
            // 通用header
            Map<String, String> headers = CommonHeaders.getHeaders(context, params);
            // 额外header
            headers.putAll(ExtraHeaders.getHeaders(context, params));
            // openIdHeader
            headers.putAll(OpenIDHelper.getOpenIdHeader(GlobalAppState.getContext()));
            if (!headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with an empty key or value are dropped; the value is trimmed and
                    // passed through formatHeaderValue before use.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        value = DeviceUtils.formatHeaderValue(value.trim());
                        // addHeader appends, so a header already on the request with the same name
                        // ends up with two values; the request is rebuilt once per entry.
                        request = request.newBuilder().addHeader(key.trim(), value).build();
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error("HeaderInterceptor", e.getMessage());
        }
        // Any exception from the rest of the chain, including an IOException, is logged and
        // rethrown wrapped in a new IOException.
        try {
            return chain.proceed(request);
        } catch (Exception e) {
            Logger2.error("HeaderInterceptor", e.getMessage());
            throw new IOException(e);
        }
    }

}
