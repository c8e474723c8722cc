/*
 * Rewrites the scheme and host of each outgoing request to those of a configured base URL.
 * resolveHost picks the URL for the app's region from GlobalAppState's host configuration, or the
 * default entry when no region is set. getSchemeOf and getHostOf split that URL with HttpUrl.
 * Whenever the configuration is missing or a piece comes back empty, the request goes on
 * unchanged. Requests marked NoDynamicHost or opted out through NoIntercept are not rewritten.
 */
package net.telmelor;

import android.text.TextUtils;

import com.oplus.modularkit.request.GlobalAppState;
import com.oplus.modularkit.request.netrequest.annotation.NoDynamicHost;
import com.oplus.modularkit.request.utils.AnnotationUtils;

import com.oplus.cardigitalkey.utils.Logger2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 按配置的地址替换请求的scheme和host
 */
public class CloudReplaceHostInterceptor extends BaseInterceptor {

    private String getDefaultHost() {
        if (GlobalAppState.getHostConfig() == null) {
            return null;
        }
        return GlobalAppState.getHostConfig().getDefault();
    }

    /**
     * Returns null when there is no host configuration. A missing app config or an empty region
     * falls back to the default entry rather than a regional one.
     */
    private String resolveHost(Request request) {
        if (request == null) {
            return null;
        }

        if (GlobalAppState.getHostConfig() == null) {
            return null;
        }

        if (GlobalAppState.getAppConfig() == null || TextUtils.isEmpty(GlobalAppState.getAppConfig().getRegion())) {
            return getDefaultHost();
        }

        String region = GlobalAppState.getAppConfig().getRegion();
        return GlobalAppState.getHostConfig().getHost(region);
    }

    private boolean needsHostReplace(Request request) {
        NoDynamicHost noDynamicHost = AnnotationUtils.getAnnotation(request, NoDynamicHost.class);
        return noDynamicHost == null;
    }

    /**
     * HttpUrl.parse returns null for text it cannot read as an http or https URL. An unparseable
     * configured URL therefore yields null here, and intercept leaves the request alone.
     */
    private String getHostOf(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                HttpUrl httpUrl = HttpUrl.parse(url);
                if (httpUrl != null) {
                    return httpUrl.host();
                }
            } catch (Exception e) {
                Logger2.info("CloudReplaceHostInterceptor", "exception = " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * An app config with isHttps false forces "http" without parsing. The configured URL's own
     * scheme only counts when https is allowed or there is no app config.
     */
    private String getSchemeOf(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (GlobalAppState.getAppConfig() != null && !GlobalAppState.getAppConfig().isHttps()) {
                return "http";
            }
            try {
                HttpUrl httpUrl = HttpUrl.parse(url);
                if (httpUrl != null) {
                    return httpUrl.scheme();
                }
            } catch (Exception e) {
                Logger2.info("CloudReplaceHostInterceptor", "exception = " + e.getMessage());
            }
        }
        return null;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        if (!shouldIntercept(request)) {
            Logger2.info("CloudReplaceHostInterceptor", "no need intercept");
            return chain.proceed(request);
        }

        if (!needsHostReplace(request)) {
            Logger2.debug("CloudReplaceHostInterceptor", "not intercept, no need change host");
            return chain.proceed(request);
        }

        String url = resolveHost(request);
        Logger2.info("CloudReplaceHostInterceptor", "url = " + url);
        if (TextUtils.isEmpty(url)) {
            return chain.proceed(request);
        }

        String scheme = getSchemeOf(url);
        String host = getHostOf(url);

        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
            return chain.proceed(request);
        }

        HttpUrl oldHttpUrl = request.url();
        // Only scheme and host change. The original path, query and fragment are kept, and the
        // configured URL's own port and path are not applied.
        HttpUrl newHttpUrl = oldHttpUrl.newBuilder().scheme(scheme).host(host).build();
        Logger2.info("CloudReplaceHostInterceptor", "final url = " + newHttpUrl.toString());

        return chain.proceed(request.newBuilder().url(newHttpUrl).build());
    }

}
