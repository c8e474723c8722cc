/*
 * Reads device identifiers and system details for the rest of the program. Hardware IDs (IMEI,
 * serial, OAID) and the ROM name come back as a fixed all-zero default, or an empty string, when
 * reading fails, so callers do not get exceptions from them. The ROM name is read once through
 * reflection and cached in a static field. getDeviceClaim turns a digit string into a
 * UUID-formatted claim, and getAESImei encrypts the IMEI with a caller-supplied key through
 * AesUtils.
 */
package com.jalrovik.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.oplus.stdid.sdk.StdIDSDK;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import stdid.StdIdConfig;

public class DeviceUtil {
    private static String C_OS_VERSION = "";
    /**
     * Lazily filled cache for getRomName; it stays empty until that method first reads a non-empty
     * value.
     */
    private static String C_OS_ROM_NAME = "";
    private static final String OS_VERSION_UNKNOWN = "0";
    public static final String DEFAULT_CLIENT_ID = "000000000000000";
    public static final String DEFAULT_DEVICE_CLAIM = "00000000-0000-0000-0000-000000000000";
    public static final String DEFAULT_SERIAL = "000000000000000";
    public static final String DEFAULT_OAID = "0000000000000000000000000000000000000000000000000000000000000000";

    /**
     * 获取设备ID
     *
     * @return 设备ID
     */
    @SuppressLint("HardwareIds")
    public static String getIMEI(Context context) {
        String clientId;
        try {
            // Any exception, such as a missing phone permission, yields DEFAULT_CLIENT_ID, and a
            // null IMEI maps to it too.
            clientId = ((TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE)).getImei();
        } catch (Exception e) {
            e.printStackTrace();
            return DEFAULT_CLIENT_ID;
        }
        if (clientId == null) {
            clientId = DEFAULT_CLIENT_ID;
        }
        return clientId;
    }

    /**
     * 获取设备SN
     *
     * @return 设备SN
     */
    public static String getSN() {
        String clientId;
        try {
            // As with the IMEI, a thrown exception or a null serial both give DEFAULT_SERIAL.
            clientId = Build.getSerial();
        } catch (Exception e) {
            e.printStackTrace();
            return DEFAULT_SERIAL;
        }
        if (clientId == null) {
            clientId = DEFAULT_SERIAL;
        }
        return clientId;
    }

    public static boolean isNightMode(Context context) {
        if (context == null) {
            return false;
        }
        // uiMode packs the night flags with the UI type bits, so masking first keeps other bits
        // from spoiling the comparison.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 获取Android系统的版本
     *
     * @return Android系统的版本
     */
    public static int getOSIntVersion() {
        return Build.VERSION.SDK_INT;
    }


    /**
     * 获取Android版本字符串 {@link Build.VERSION#RELEASE}
     *
     * @return Android版本
     */
    public static String getOSName() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取加密的IMEI
     *
     * @return 加密的IMEI
     */
    public static String getAESImei(Context context, String timeKey) {
        String imei = getIMEI(context);
        // The key must be exactly 16 characters; otherwise, or if encryption throws, an empty
        // string is returned instead of the IMEI.
        if (!TextUtils.isEmpty(timeKey) && timeKey.length() == 16) {
            try {
                return AesUtils.encryptWithoutRandomToBase64(imei, timeKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 获取手机Rom版本
     *
     * @return Rom版本
     */
    public static String getMobileRomVersion() {
        return C_OS_VERSION;
    }

    /**
     * 获取Rom名称
     *
     * @return Rom名称
     */
    public static String getRomName() {
        // An empty property value is never cached, so such devices repeat the reflective lookup on
        // every call.
        if (TextUtils.isEmpty(C_OS_ROM_NAME)) {
            String name;
            try {
                // android.os.SystemProperties is hidden from the public SDK, hence the reflective
                // call with an empty default.
                Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
                //noinspection UseOfReflectionOnClassMember
                name = (String) SystemProperties.getMethod("get", String.class, String.class).invoke(SystemProperties, "ro.build.display.id", "");
            } catch (Exception e) {
                e.printStackTrace();
                name = "";
            }
            C_OS_ROM_NAME = name;
        }
        return C_OS_ROM_NAME;
    }

    /**
     * 根据 DeviceContext生成DeviceClaim
     *
     * @param deviceContextStr DeviceContext
     * @return DeviceClaim
     */
    public static String getDeviceClaim(String deviceContextStr) {
        try {
            // The "00" prefix lets a 14-character input reach 16; shorter or null input makes
            // substring throw and falls to the catch.
            String deviceContext = "00" + deviceContextStr;
            String deviceContextLast = deviceContext.substring(deviceContext.length() - 16);// 取末尾16位数据做转换
            byte[] bytes = deviceContextLast.getBytes(StandardCharsets.UTF_8);
            // 进行转换
            for (int i = 0; i < 16; i++) {
                // Each byte becomes 0x69 minus its value, so a digit d turns into 9-d;
                // "0012345678901234" becomes "9987654321098765", giving
                // "99876543-2109-8765-0012-345678901234".
                bytes[i] = (byte) (0x69 - Byte.toUnsignedInt(bytes[i]));
            }
            // 转换后补充数据
            String s = new String(bytes, StandardCharsets.UTF_8) + deviceContextLast;
            if (s.length() != 32) {
                return DEFAULT_DEVICE_CLAIM;
            }
            // 转换UUID格式
            s = s.substring(0, 8) + "-" +
                    s.substring(8, 12) + "-" +
                    s.substring(12, 16) + "-" +
                    s.substring(16, 20) + "-" +
                    s.substring(20, 32);
            // Characters outside hex, such as a letter 'a' turned into byte 0x08, make fromString
            // throw, returning the default.
            return UUID.fromString(s).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return DEFAULT_DEVICE_CLAIM;
        }
    }

    public static String getOaid(Context context) {
        // The SDK is initialised on every call, before its support check.
        StdIDSDK.init(context);
        if (StdIDSDK.isSupported()) {
            String oId = StdIDSDK.getStdIds(context, StdIdConfig.ID_TYPES).a();
            // An empty ID, or an unsupported device, falls back to DEFAULT_OAID.
            if (!Objects.equals(oId, "")) {
                return oId;
            }
        }
        return DEFAULT_OAID;
    }
}
