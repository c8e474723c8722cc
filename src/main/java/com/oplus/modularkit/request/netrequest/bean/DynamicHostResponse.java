package com.oplus.modularkit.request.netrequest.bean;

import androidx.annotation.Keep;

/**
 * The dynamic-host answer: a JSON map of region code to host URL, and how long it stays fresh
 * (minutes).
 */
@Keep
public class DynamicHostResponse {
    private String countryDomainMapping;
    private long refreshInterval;

    public String getCountryDomainMapping() {
        return countryDomainMapping;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }
}
