/*
 * Static helpers for windows and views: finding the Activity behind a Context, screen size in
 * pixels and dp, a tablet-width check, view visibility, shadow settings and single-side margins.
 * The real-size getters fall back to a zero Point when the context, WindowManager or Display is
 * missing.
 */
package ui.popup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.oplus.cardigitalkey.R;

public class WindowUtils {

    /**
     * Get the Activity from a Context.
     *
     * @return The Activity or null if none is found.
     */
    public static Activity getActivity(Context context) {
        // Unwraps nested ContextWrappers until an Activity is found; the application context or
        // null ends the loop and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;

            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Clamps the pointer index to the number of pointers in the event.
     *
     * @param event        The event.
     * @param pointerIndex The index of the pointer.
     * @return The clamped pointer index.
     */
    public static int clampPointerIndex(MotionEvent event, int pointerIndex) {
        // For example, with 3 pointers an index of 5 becomes 2 and -1 becomes 0.
        return Math.min(Math.max(0, pointerIndex), event.getPointerCount() - 1);
    }

    /**
     * 获取屏幕高度
     *
     * @param context
     * @return
     */
    public static int getScreenHeight(Context context) {
        // getMetrics gives the app's display area, which can leave out system decoration;
        // getRealScreenSize includes it.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * 获取真实的屏幕高度
     *
     * @return
     */
    public static int getRealHeight(Context context) {
        return getRealScreenSize(context).y;
    }

    /**
     * 获取设备真实的分辨率
     *
     * @param context
     */
    public static Point getRealScreenSize(Context context) {
        // Left at (0,0) when any step is unavailable, so callers get zero width and height.
        Point point = new Point();
        if (context == null) {
            return point;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return point;
        }
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            return point;
        }
        display.getRealSize(point);
        return point;
    }

    /**
     * 获取真实的屏幕宽度
     *
     * @return
     */
    public static int getRealWidth(Context context) {
        return getRealScreenSize(context).x;
    }

    /**
     * 判断View是否可见
     *
     * @param view
     * @return
     */
    public static boolean isViewVisible(View view) {
        // All three must hold: getLocalVisibleRect is false when the view is clipped away
        // entirely, and isShown also requires every ancestor to be visible.
        Rect rect = new Rect();
        boolean localVisible = view.getLocalVisibleRect(rect);
        int visibility = view.getVisibility();
        boolean isShown = view.isShown();

        return localVisible && visibility == View.VISIBLE && isShown;
    }

    /**
     * 屏幕宽度是否不小于840dp（平板或展开的折叠屏）
     *
     * @param context
     * @return
     */
    public static boolean isTablet(Context context) {
        // The width is the current real width, so it follows rotation. For example, 2400 px at
        // density 2.75 gives about 873 dp, which is a tablet; a missing display gives 0 and false.
        return pxToDp(context, getRealWidth(context)) >= 840;
    }

    /**
     * px转换为dp
     *
     * @param context
     * @param pxValue
     * @return
     */
    public static int pxToDp(Context context, int pxValue) {
        // Divides by density and rounds to the nearest int; for example, 100 px at density 3 gives
        // 33.
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(pxValue / scale);
    }

    /**
     * 设置阴影层级与阴影颜色
     */
    public static void applyElevation(View view, int elevationId, int strokeColorSpot) {
        // Reads the stroke size as a pixel offset from resources and hands it on with the other
        // two values unchanged.
        int wrappedStrokeId = view.getResources().getDimensionPixelOffset(R.dimen.elevation_stroke);
        setElevationShadow(view, elevationId, strokeColorSpot, wrappedStrokeId);
    }

    // 设置阴影

    /**
     * @param view
     * @param elevationId       阴影层级（px）
     * @param strokeColorSpotId 阴影颜色
     * @param strokeWrappedId   描边尺寸
     */
    public static void setElevationShadow(View view, int elevationId, int strokeColorSpotId,
                                          int strokeWrappedId) {
        if (view == null) {
            return;
        }
        // The argument is passed as a color int; the elevation int is used as pixels.
        view.setOutlineSpotShadowColor(strokeColorSpotId);
        view.setElevation(elevationId);
    }

    /**
     * @param view
     * @param whichMargin 0:marginLeft 1:marginTop 2:marginRight 3:marginBottom 4:marginEnd 5:marginStart
     * @param marginPx    单位px
     */
    public static void setMargin(View view, int whichMargin, int marginPx) {
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                // Indexes outside 0 to 5 change nothing, but the params are still set again.
                switch (whichMargin) {
                    case 0:
                        ((ViewGroup.MarginLayoutParams) lp).leftMargin = marginPx;
                        break;
                    case 1:
                        ((ViewGroup.MarginLayoutParams) lp).topMargin = marginPx;
                        break;
                    case 2:
                        ((ViewGroup.MarginLayoutParams) lp).rightMargin = marginPx;
                        break;
                    case 3:
                        ((ViewGroup.MarginLayoutParams) lp).bottomMargin = marginPx;
                        break;
                    case 4:
                        ((ViewGroup.MarginLayoutParams) lp).setMarginEnd(marginPx);
                        break;
                    case 5:
                        ((ViewGroup.MarginLayoutParams) lp).setMarginStart(marginPx);
                        break;
                    default:
                        break;
                }
                // Setting the params again asks the view for a new layout, so the changed margin
                // takes effect.
                view.setLayoutParams(lp);
            }
        }
    }
}
