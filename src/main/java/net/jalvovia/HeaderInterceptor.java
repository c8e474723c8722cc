package net.jalvovia;

import android.content.Context;

import com.oplus.modularkit.request.GlobalAppState;
import com.oplus.modularkit.request.utils.DeviceUtils;
import com.oplus.modularkit.request.utils.OpenIDHelper;
import com.oplus.modularkit.request.utils.StringUtils;

import config.CloudConfig;
import com.oplus.cardigitalkey.utils.Logger2;
import header.CommonHeaders;
import header.ExtraHeaders;

import net.telmelor.BaseInterceptor;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HeaderInterceptor adds common headers, extra headers and the OpenID headers
 * to each request that needs to be intercepted.
 *
 * <p>Requests for which {@link #shouldIntercept} returns false are passed on unchanged.
 * Headers with an empty key or value are skipped.
 */
public class HeaderInterceptor extends BaseInterceptor {

    private final CloudConfig headerSource;
    private final Context context;

    /**
     * Constructor for the HeaderInterceptor.
     *
     * @param context  The context used for retrieving common and extra headers.
     * @param cloudConfigSource The configuration source for cloud-specific headers.
     */
    public HeaderInterceptor(final Context context,
                             final CloudConfig cloudConfigSource) {
        this.context = context;
        this.headerSource = cloudConfigSource;
    }

    /**
     * Intercepts the outgoing request and adds the required headers.
     *
     * @param chain The interceptor chain, allowing modification of the request.
     * @return The response for the request with the added headers.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        // Requests excluded by shouldIntercept go on untouched.
        if (!shouldIntercept(original)) {
            Logger2.info("HeaderInterceptor", "no need intercept");
            return chain.proceed(original);
        }

        try {
            // Later maps win on duplicate keys: extra headers override common ones, and OpenID
            // headers override both. This map must be mutable; otherwise putAll throws and the
            // request goes out without these headers.
            Map<String, String> headerMap = CommonHeaders.getHeaders(this.context, this.headerSource);
            Map<String, String> extraHeadersMap = ExtraHeaders.getHeaders(this.context, this.headerSource);
            headerMap.putAll(extraHeadersMap);
            Map<String, String> openIdMap = OpenIDHelper.getOpenIdHeader(GlobalAppState.getContext());
            headerMap.putAll(openIdMap);
            if (!headerMap.isEmpty()) {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with an empty key or value are skipped. For the rest, the key is
                    // trimmed and the value is trimmed, then formatted.
                    if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
                        String newValue = DeviceUtils.formatHeaderValue(value.trim());
                        original = original.newBuilder()
                                .addHeader(key.trim(), newValue)
                                .build();
                    }
                }
            }
        } catch (Exception e) {
            // A failure while gathering headers is only logged. The request still goes out,
            // keeping any headers applied before the failure.
            Logger2.error("HeaderInterceptor", e.getMessage());
        }
        try {
            return chain.proceed(original);
        } catch (Exception e) {
            Logger2.error("HeaderInterceptor", e.getMessage());
            throw new IOException(e);
        }
    }
}
