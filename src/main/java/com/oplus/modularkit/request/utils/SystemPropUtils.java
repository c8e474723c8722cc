/*
 * Reads device values. The identifier comes from DeviceUtils. An integer comes from reflectively
 * calling a no-argument method whose class and method names are supplied by ReflectConstants. A
 * string comes from a primary setting, with a second setting used when the primary is empty.
 */
package com.oplus.modularkit.request.utils;

import java.lang.reflect.Method;

public class SystemPropUtils {
    public static String getDeviceIdentifier() {
            return DeviceUtils.getDeviceId();
    }

    public static int getIntProperty() {
        try {
            Class<?> systemPropertiesClass = Class.forName(ReflectConstants.getClassName());
            Method getIntMethod = systemPropertiesClass.getDeclaredMethod(ReflectConstants.getMethodName());
            // Any failure, such as a missing class, a missing method or an invocation error,
            // returns 0.
            return (int) getIntMethod.invoke(systemPropertiesClass);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getStringProperty() {
        String deviceTokenKey = SettingsUtils.getStringSetting(ReflectConstants.getSettingKeyPrimary(), "");
        // Only an exactly empty primary value triggers the fallback lookup.
        return "".equals(deviceTokenKey)
                ? SettingsUtils.getStringSetting(ReflectConstants.getSettingKeyFallback(), "")
                : deviceTokenKey;
    }
}
