/*
 * Reads single values from a context's current theme: each getter resolves one attribute through a
 * one-element styled-attribute array, reads index 0 with a fallback, and recycles the TypedArray
 * before returning. The two flag checks instead read the shared ResourceIds attribute array at a
 * fixed index and return false for a null context.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;

import app.resource.ResourceIds;

/**
 * 主题属性工具类
 */
public class ThemeAttributes {
    /**
     * 获取主题属性颜色值
     */
    public static int getDefaultColor(Context context, int attr) {
        // The fallback 0 as a color int is fully transparent black.
        return getColor(context, attr, 0);
    }

    /**
     * 获取主题属性颜色值，带默认值
     */
    public static int getColor(Context context, int attr, int defaultValue) {
        // Wrapping the attribute in a one-element array puts its value at index 0 of the
        // TypedArray.
        int[] styleable = {attr};
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(styleable);
        int result = typedArray.getColor(0, defaultValue);
        // The read must come before recycle, which hands the array back for reuse; the int read
        // stays valid afterwards.
        typedArray.recycle();
        return result;
    }

    /**
     * 获取主题属性尺寸值
     */
    public static int getDimensionPixelSize(Context context, int attr) {
        int[] styleable = {attr};
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(styleable);
        // Yields 0 when the theme leaves the attribute unset; the size is rounded to whole pixels,
        // and a non-zero size gives at least one pixel.
        int result = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();
        return result;
    }

    /**
     * 获取主题属性字符串值
     */
    public static String getString(Context context, int attr) {
        int[] styleable = {attr};
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(styleable);
        // Null when the theme does not define the attribute.
        String result = typedArray.getString(0);
        typedArray.recycle();
        return result;
    }

    /**
     * 获取资源颜色值
     */
    public static int getResourceColor(Context context, int resId) {
        // Context.getColor needs API 23 and throws Resources.NotFoundException for an unknown id.
        return context.getColor(resId);
    }

    /**
     * 检查主题中的布尔值属性
     */
    public static boolean isFlagEnabled(Context context) {
        boolean result = false;
        if (context != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(ResourceIds.themeFlagAttrs);
            // The index picks an entry inside themeFlagAttrs; it is not an attribute id.
            result = typedArray.getBoolean(ResourceIds.themeFlagIndex, false);
            typedArray.recycle();
        }
        return result;
    }

    /**
     * 检查主题中的另一个布尔值属性
     */
    public static boolean isOtherFlagEnabled(Context context) {
        boolean result = false;
        if (context != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(ResourceIds.themeFlagAttrs);
            result = typedArray.getBoolean(ResourceIds.themeOtherFlagIndex, false);
            typedArray.recycle();
        }
        return result;
    }
}
