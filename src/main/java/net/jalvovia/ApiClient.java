/*
 * Builds and caches one OkHttpClient and one Retrofit per instance from settings copied out of a
 * Builder. getOkHttpClient makes the client on its first call: default timeouts, then TLS settings
 * from a ClientConfig held weakly in a static Builder field, then a fixed-order interceptor chain,
 * then event listeners. getRetrofit reuses that client and adds any call adapter and converter
 * factories from the same config. Provider interceptors are spliced into the chain at a shared
 * AtomicInteger position that moves past each inserted block.
 */
package net.jalvovia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.heytap.okhttp.extension.HeyConfig;
import com.oplus.modularkit.request.GlobalAppState;
import com.oplus.modularkit.request.app.AppEnv;

import config.CloudConfig;
import header.DefaultCloudConfig;
import com.oplus.cardigitalkey.utils.Logger2;

import net.telmelor.CloudHostConfigInterceptor;
import net.telmelor.CloudReplaceHostInterceptor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {
    EventListener.Factory eventListenerFactory;
    EventListener eventListener;
    /**
     * Copied from the static Builder.configRef when the instance is built, so later changes to
     * that field do not reach this client; a null or collected config skips TLS settings and extra
     * Retrofit factories.
     */
    private final WeakReference<ClientConfig> configRef;
    private final String baseUrl;
    private final HeyConfig.Builder heyConfigBuilder;
    private final CloudConfig headerSource;
    private final boolean sslEnabled;
    /**
     * The same list object as the Builder's, so instances built from one Builder share and grow
     * one chain.
     */
    private final LinkedList<Interceptor> interceptors;
    private final List<InterceptorProvider> providers;
    /**
     * Next insertion point in interceptors; null until addInterceptors starts it at 0.
     */
    private AtomicInteger interceptorIndex;
    private Retrofit retrofit;
    private OkHttpClient okHttpClient;

    ApiClient(Builder builder) {
        this.sslEnabled = builder.sslEnabled;
        this.baseUrl = builder.baseUrl;
        this.interceptors = builder.interceptors;
        this.configRef = Builder.configRef;
        this.heyConfigBuilder = builder.heyConfigBuilder;
        this.headerSource = builder.headerSource;
        this.interceptorIndex = builder.interceptorIndex;
        this.eventListener = builder.eventListener;
        this.eventListenerFactory = builder.eventListenerFactory;
        this.providers = builder.providers;
    }

    /**
     * 添加前置拦截器
     */
    private void addEarlyInterceptors() {
        // 使用增强的 for 循环遍历所有提供者
        for (InterceptorProvider provider : this.providers) {
            List<Interceptor> dynamicInterceptorsList = provider.dynamicInterceptors();
            // getAndAdd returns the current position and moves it past the inserted block, so
            // providers' lists follow one another in provider order: from index 0, providers
            // giving 2 then 1 interceptors land at 0-1 and 2, and the index ends at 3.
            this.interceptors.addAll(
                    interceptorIndex.getAndAdd(dynamicInterceptorsList.size()), dynamicInterceptorsList
            );
        }
    }

    /**
     * 添加网络拦截器
     */
    private void addNetworkInterceptors() {
        // Same splicing as the early group, run last so these land at the tail of the chain.
        for (InterceptorProvider provider : this.providers) {
            List<Interceptor> networkInterceptorsList = provider.networkInterceptors();
            this.interceptors.addAll(
                    interceptorIndex.getAndAdd(networkInterceptorsList.size()), networkInterceptorsList
            );
        }
    }

    /**
     * 添加后置拦截器
     */
    private void addLateInterceptors() {
        // Same splicing, run after the host interceptors and before logging.
        for (InterceptorProvider provider : this.providers) {
            List<Interceptor> baseInterceptorsList = provider.baseInterceptors();
            this.interceptors.addAll(
                    interceptorIndex.getAndAdd(baseInterceptorsList.size()), baseInterceptorsList
            );
        }
    }

    /**
     * 应用拦截器
     */
    private void applyInterceptors(OkHttpClient.Builder okHttpClientBuilder) {
        // By the time getOkHttpClient calls this, addInterceptors has already put five fixed
        // interceptors in the list.
        if (CollectionUtils.isNullOrEmpty(this.interceptors)) {
            return;
        }
        for (Interceptor interceptor : this.interceptors) {
            // Every entry, including those from networkInterceptors(), is added as an application
            // interceptor and runs in list order.
            okHttpClientBuilder.addInterceptor(interceptor);
        }
    }

    /**
     * 创建日志拦截器
     */
    private HttpLoggingInterceptor createLoggingInterceptor() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor((s) -> {
            ApiClient.this.logNetwork(s);
        });
        // Non-release environments log full bodies; release logs only request and response lines.
        if (!AppEnv.RELEASE.equals(GlobalAppState.getAppConfig().getAppEnv())) {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        }
        return loggingInterceptor;
    }

    /**
     * 创建头部拦截器
     */
    private HeaderInterceptor createHeaderInterceptor() {
        CloudConfig cloudConfigSource = this.headerSource;
        // Falls back to DefaultCloudConfig for headers, while createBodyInterceptor still receives
        // the possibly null field.
        if (cloudConfigSource == null) {
            cloudConfigSource = new DefaultCloudConfig();
        }

        return new HeaderInterceptor(
                GlobalAppState.getContext(),
                cloudConfigSource
        );
    }

    private static void logNetwork(String s) {
        Logger2.debug("Net", s);
    }

    private Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        return gsonBuilder.create();
    }

    private Retrofit.Builder createRetrofitBuilder(Gson gson) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // Caller factories are added before Gson, so Retrofit tries them first and Gson is the
        // last converter.
        if (this.configRef != null && this.configRef.get() != null) {
            ClientConfig clientConfig = this.configRef.get();
            if (clientConfig.getCallAdapterFactory() != null) {
                retrofitBuilder.addCallAdapterFactory(clientConfig.getCallAdapterFactory());
            }

            if (clientConfig.getConverterFactory() != null) {
                retrofitBuilder.addConverterFactory(clientConfig.getConverterFactory());
            }
        }

        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(gson);
        retrofitBuilder.addConverterFactory(gsonConverterFactory);
        // Retrofit rejects a base URL that is not HTTP(S) or whose path does not end in '/'.
        retrofitBuilder.baseUrl(this.baseUrl);
        return retrofitBuilder;
    }

    private SkipInterceptor createBodyInterceptor() {
        return new SkipInterceptor(this.headerSource);
    }

    // 按固定顺序组装拦截器链
    private void addInterceptors() {
        // Starts insertion at the head of the list; any entries already there are pushed after the
        // inserted ones.
        if (this.interceptorIndex == null) {
            this.interceptorIndex = new AtomicInteger(0);
        }

        // With one provider giving one interceptor of each kind, the chain becomes dynamic,
        // header, host config, host replace, base, logging, body, network at indices 0 to 7.
        addEarlyInterceptors();
        this.interceptors.add(this.interceptorIndex.getAndIncrement(), this.createHeaderInterceptor());
        this.interceptors.add(this.interceptorIndex.getAndIncrement(), new CloudHostConfigInterceptor());
        this.interceptors.add(this.interceptorIndex.getAndIncrement(), new CloudReplaceHostInterceptor());
        addLateInterceptors();
        this.interceptors.add(this.interceptorIndex.getAndIncrement(), this.createLoggingInterceptor());
        this.interceptors.add(this.interceptorIndex.getAndIncrement(), this.createBodyInterceptor());
        addNetworkInterceptors();
    }

    private void applyEventListeners(OkHttpClient.Builder okHttpClientBuilder) {
        // OkHttp turns a single listener into a factory, so when both are set the factory applied
        // next replaces it.
        if (this.eventListener != null) {
            okHttpClientBuilder.eventListener(this.eventListener);
        }

        if (this.eventListenerFactory != null) {
            okHttpClientBuilder.eventListenerFactory(this.eventListenerFactory);
        }
    }

    private void applyConfig(OkHttpClient.Builder okHttpClientBuilder) {
        if (this.configRef == null) {
            return;
        }
        if (this.configRef.get() == null) {
            return;
        }
        ClientConfig clientConfig = this.configRef.get();
        if (this.heyConfigBuilder != null) {
            // config(HeyConfig) is an API of HeyTap's own OkHttp build; the served OkHttp has none,
            // so the config is built and only logged.
            logNetwork("HeyConfig " + this.heyConfigBuilder.build(GlobalAppState.getContext()) + " not applied");
        }

        // TLS is customised only when enabled on the Builder and not disabled by the config; if
        // any of the three pieces is null the builder keeps OkHttp's default TLS setup.
        if (this.sslEnabled && !clientConfig.isSslDisabled()) {
            SSLSocketFactory socketFactory = clientConfig.getSocketFactory();
            X509TrustManager trustManager = clientConfig.getTrustManager();
            HostnameVerifier hostnameVerifier = clientConfig.getHostnameVerifier();
            if (socketFactory == null || trustManager == null || hostnameVerifier == null) {
                return;
            }
            okHttpClientBuilder.sslSocketFactory(socketFactory, trustManager);
            okHttpClientBuilder
                    .hostnameVerifier(hostnameVerifier)
                    .sslSocketFactory(socketFactory, trustManager);

        }
    }

    public OkHttpClient getOkHttpClient() {
        // Built once per instance; later calls return the cached client and ignore later config
        // changes.
        if (this.okHttpClient == null) {
            OkHttpClient.Builder okHttpClientBuilder = this.createOkHttpBuilder();
            this.applyConfig(okHttpClientBuilder);
            // addInterceptors must fill the list before applyInterceptors copies it into the
            // builder.
            this.addInterceptors();
            this.applyInterceptors(okHttpClientBuilder);
            this.applyEventListeners(okHttpClientBuilder);
            this.okHttpClient = okHttpClientBuilder.build();
        }

        return this.okHttpClient;
    }

    public Retrofit getRetrofit() {
        if (this.retrofit == null) {
            Gson gson = this.createGson();
            Retrofit.Builder retrofitBuilder = this.createRetrofitBuilder(gson);
            // Retrofit shares the cached OkHttpClient, building it first if needed.
            retrofitBuilder.client(this.getOkHttpClient());
            this.retrofit = retrofitBuilder.build();
        }

        return this.retrofit;
    }

    public OkHttpClient.Builder createOkHttpBuilder() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // Allows 5 seconds to connect and 30 seconds each for reads and writes.
        okHttpClientBuilder.connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS);
        return okHttpClientBuilder;
    }

    public static final class Builder {
        /**
         * Static, so one config is shared by every Builder and by each ApiClient built while it is
         * set; held weakly, so the caller must keep its own reference or the config is dropped.
         */
        public static WeakReference<ClientConfig> configRef;
        final String baseUrl;
        final LinkedList<Interceptor> interceptors;
        final List<InterceptorProvider> providers;
        /**
         * False unless setSslEnabled(true) is called, which leaves TLS customisation off.
         */
        boolean sslEnabled;
        CloudConfig headerSource;
        HeyConfig.Builder heyConfigBuilder;
        AtomicInteger interceptorIndex;
        EventListener eventListener;
        EventListener.Factory eventListenerFactory;

        public Builder(String baseUrl) {
            this.baseUrl = baseUrl;
            this.interceptors = new LinkedList<>();
            this.providers = new ArrayList<>();
        }

        public ApiClient build() {
            return new ApiClient(this);
        }

        public Builder setSslEnabled(boolean enabled) {
            this.sslEnabled = enabled;
            return this;
        }
    }

    /**
     * ApiClient asks every provider for each of the three groups and splices them into the chain
     * in provider order.
     */
    public interface InterceptorProvider {
        /**
         * Provides interceptors inserted after the header and host interceptors,
         * before the logging interceptor.
         *
         * @return A list of interceptors. Default implementation returns an empty list.
         */
        default List<Interceptor> baseInterceptors() {
            return new ArrayList<>();
        }

        /**
         * Provides interceptors appended at the end of the chain, after the body interceptor.
         *
         * @return A list of interceptors. Default implementation returns an empty list.
         */
        default List<Interceptor> networkInterceptors() {
            return new ArrayList<>();
        }

        /**
         * Provides interceptors inserted at the start of the chain, before the header interceptor.
         *
         * @return A list of interceptors. Default implementation returns an empty list.
         */
        default List<Interceptor> dynamicInterceptors() {
            return new ArrayList<>();
        }
    }
}
