/*
 * Selects the host environment; each constant carries a fixed int code from 0 to 3, returned by
 * getValue.
 */
package com.oplus.modularkit.request.app;

import androidx.annotation.Keep;

/**
 * host选择的环境
 *
 */
@Keep
public enum AppEnv {
    RELEASE(0),
    TEST(1),
    DEV(2),
    PRE(3);

    private final int value;

    AppEnv(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
