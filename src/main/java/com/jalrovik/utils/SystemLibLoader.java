/*
 * Thin wrappers over System library loading, plus name mapping and ABI lookup for SoLoader's APK
 * install path.
 */
package com.jalrovik.utils;

import android.os.Build;
import android.text.TextUtils;

class SystemLibLoader {
    public static void loadLibrary(String name) {
        System.loadLibrary(name);
    }

    public static void loadPath(String absolutePath) {
        System.load(absolutePath);
    }

    public static String mapLibraryName(String libraryName) {
        // Names already shaped like "libfoo.so" pass through; otherwise "foo" maps to "libfoo.so"
        // on Android.
        if (libraryName.startsWith("lib") && libraryName.endsWith(".so")) {
            return libraryName;
        } else {
            return System.mapLibraryName(libraryName);
        }

    }

    public static String[] supportedAbis() {
        String[] abis = Build.SUPPORTED_ABIS;
        // SUPPORTED_ABIS is preferred; the older CPU_ABI and CPU_ABI2 fields are used only when it
        // is empty.
        if (abis.length > 0) {
            return abis;
        }
        String cpu2 = Build.CPU_ABI2;
        if (!TextUtils.isEmpty(cpu2)) {
            return new String[]{Build.CPU_ABI, cpu2};
        } else {
            return new String[]{Build.CPU_ABI};
        }
    }

}
