package net.jalvovia;

import androidx.annotation.Nullable;

import com.oplus.cardigitalkey.utils.Logger2;

import config.CloudConfig;

import java.io.IOException;

import net.telmelor.BaseInterceptor;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The last interceptor of ApiClient's chain, over the request body. A request can opt out with
 * {@code @NoIntercept(SkipInterceptor.class)}, as the log upload does. The tree holds no body
 * rule of the cloud config, so a request it handles goes on as it is.
 */
public class SkipInterceptor extends BaseInterceptor {

    @Nullable
    private final CloudConfig config;

    public SkipInterceptor(@Nullable CloudConfig config) {
        this.config = config;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (!shouldIntercept(request)) {
            Logger2.info("SkipInterceptor", "no need intercept");
        }
        return chain.proceed(request);
    }
}
