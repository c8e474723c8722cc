/*
 * Holds the business side's network configuration, built through the nested Builder and then read,
 * and partly changed, at runtime. Builder collects the context, log level, base URL, environment,
 * region, HTTPS flag and a CloudConfig header manager. build checks the required fields, fills in
 * a default environment and copies every builder field into a new AppConfig. After construction
 * the region, HTTPS flag and other values can still be replaced through the setters, so every
 * holder of the same instance sees the change.
 */
package com.oplus.modularkit.request.app;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.oplus.modularkit.request.log.CloudLogLevel;

import config.CloudConfig;
import config.NetConfig;
import config.OkHttpClientConfig;
import config.RetrofitConfig;
import logging.LogProvider;

/**
 * 业务侧配置类
 *
 */
@Keep
public class AppConfig {
    private Context mContext;
    private CloudLogLevel mLogLevel;
    private LogProvider mLogProvider;
    private String mBaseUrl; //云端统一网关
    private AppEnv mAppEnv;
    private String mRegion; // 区域
    private CloudConfig mBizHeaderManager; //业务自行实现  CloudConfig 接口类
    private NetConfig mNetConfig;
    private OkHttpClientConfig mOkHttpClientConfig;
    private RetrofitConfig mRetrofitConfig;
    /**
     * HTTPS is on unless setIsHttps(false) is called on the builder or on the built config.
     */
    private boolean mIsHttps = true;

    /**
     * 业务定制的OkHttpClient参数，当前未启用
     * @return 始终为 null
     */
    @Nullable
    public OkHttpClientConfig getOkHttpClientConfig() {

        return null;
    }

    /**
     * Each setter returns the same builder so calls can be chained; values stay unchecked until
     * build.
     */
    @Keep
    public static class Builder {
        private Context mContext;
        private CloudLogLevel mLogLevel;
        private LogProvider mLogProvider;
        private String mBaseUrl; //云端统一网关
        private AppEnv mAppEnv;
        private String mRegion; // 区域
        private boolean mIsHttps = true;
        private CloudConfig mBizHeaderManager; //業務自行实现  CloudConfig 接口类
        private NetConfig mNetConfig;
        private OkHttpClientConfig mOkHttpClientConfig;
        private RetrofitConfig mRetrofitConfig;

        /**
         * The context is the only constructor argument and is checked for null only in build.
         */
        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder setLogLevel(CloudLogLevel logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        public Builder setLogProvider(LogProvider logProvider) {
            return this;
        }

        public Builder setBaseUrl(String url) {
            mBaseUrl = url;
            return this;
        }

        public Builder setAppEnv(AppEnv env) {
            mAppEnv = env;
            return this;
        }

        /**
         * Stored as given; a null or empty region later makes getHostByCurrentRegion fall back to
         * the default host.
         */
        public Builder setRegion(String region) {
            mRegion = region;
            return this;
        }

        public Builder setIsHttps(boolean isHttps) {
            this.mIsHttps = isHttps;
            return this;
        }

        /**
         * 业务自行实现  {@link CloudConfig} 接口类
         *
         * @param bizHeaderManager  {@link CloudConfig}
         * @return AppConfig.Builder
         */
        public Builder setBizHeaderManager(CloudConfig bizHeaderManager) {
            mBizHeaderManager = bizHeaderManager;
            return this;
        }

        /**
         * 业务定制的OkHttpClient参数，当前不会被保存
         * @return AppConfig.Builder
         */
        public Builder setOkHttpClientConfig(OkHttpClientConfig interceptor) {
            return this;
        }

        /**
         * 业务定制的Retrofit参数，当前不会被保存
         *
         * @return AppConfig.Builder
         */
        public Builder setRetrofitConfig(RetrofitConfig interceptor) {
            return this;
        }

        public Builder setNetConfig(NetConfig networkConfig) {
            return this;
        }

        /**
         * Validates in order: a null context first, then a null or empty base URL, each throwing
         * IllegalArgumentException; an unset environment becomes RELEASE. E.g. a builder given
         * only a context and a base URL yields RELEASE, HTTPS on and a null region.
         */
        public AppConfig build() {
            if (mContext == null) {
                throw new IllegalArgumentException("context must mot be null");
            }
            if (TextUtils.isEmpty(mBaseUrl)) {
                throw new IllegalArgumentException("base url must mot be null or empty");
            }

            if (mAppEnv == null) {
                mAppEnv = AppEnv.RELEASE;
            }

            return new AppConfig(this);
        }
    }

    /**
     * Private, so instances come only from Builder.build; fields are copied by reference, so the
     * context and CloudConfig objects are shared with the builder.
     */
    private AppConfig(Builder builder) {
        this.mContext = builder.mContext;
        this.mLogLevel = builder.mLogLevel;
        this.mLogProvider = builder.mLogProvider;
        this.mBaseUrl = builder.mBaseUrl;
        this.mAppEnv = builder.mAppEnv;
        this.mRegion = builder.mRegion;
        this.mIsHttps = builder.mIsHttps;
        this.mBizHeaderManager = builder.mBizHeaderManager;
        this.mNetConfig = builder.mNetConfig;
        this.mOkHttpClientConfig = builder.mOkHttpClientConfig;
        this.mRetrofitConfig = builder.mRetrofitConfig;
    }

    public Context getContext() {
        return mContext;
    }

    public CloudLogLevel getLogLevel() {
        return mLogLevel;
    }

    public LogProvider getLogProvider() {
        return null;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Not null right after build, since build substitutes RELEASE, but setAppEnv can still store
     * null.
     */
    public AppEnv getAppEnv() {
        return mAppEnv;
    }

    public String getRegion() {
        return mRegion;
    }

    public boolean isHttps() {
        return mIsHttps;
    }

    public CloudConfig getBizHeaderManager() {
        return mBizHeaderManager;
    }

    /**
     * 业务定制的网络配置，当前未启用
     * @return 始终为 null
     */
    public NetConfig getNetConfig() {
        return null;
    }

    /**
     * 业务定制的Retrofit参数，当前未启用
     *
     * @return 始终为 null
     */
    public RetrofitConfig getRetrofitConfig() {
        return null;
    }


    /**
     * These setters skip build's checks, so a null context or an empty base URL can be set after
     * construction.
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setLogLevel(CloudLogLevel logLevel) {
        this.mLogLevel = logLevel;
    }

    public void setLogProvider(LogProvider logProvider) {
    }

    public void setBaseUrl(String baseUrl) {
        this.mBaseUrl = baseUrl;
    }

    public void setAppEnv(AppEnv appEnv) {
        mAppEnv = appEnv;
    }

    /**
     * Called by NetRequestManager.setRegion on the shared instance, which changes the host that
     * getHostByCurrentRegion resolves.
     */
    public void setRegion(String region) {
        this.mRegion = region;
    }

    public void setIsHttps(boolean isHttps) {
        this.mIsHttps = isHttps;
    }

    public void setBizHeaderManager(CloudConfig bizHeaderManager) {
        this.mBizHeaderManager = bizHeaderManager;
    }

    public void setNetConfig(NetConfig networkConfig) {
    }

    public void setOkHttpClientConfig(@Nullable OkHttpClientConfig okHttpClientConfig) {
    }

    public void setRetrofitConfig(RetrofitConfig retrofitConfig) {
    }
}
