/*
 * Works out where a popup of a given size should go beside an anchor view, inside the visible
 * window area. All state is static and shared, so updateAnchor or updateAnchorWithOffset must run
 * first. That call clears offset, bounds and paddings, then fills displayFrame, anchorBounds,
 * rootOffset, windowLocation and lastPosition, which computePosition reads. computePosition
 * centers the popup on the anchor, puts it below when it fits and above otherwise, then clamps it.
 * The clamps use the four bound getters, which take customBounds when set, else displayFrame,
 * shrunk by insetsPadding.
 */
package ui.popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * 根据锚点视图计算弹层的显示位置。
 */
public class PopupPositioner {

    /**
     * Visible display area in the anchor window's coordinates, clipped to the root view; null
     * until the first update.
     */
    private static Rect displayFrame;
    private static Rect anchorBounds;
    private static Rect customBounds;
    /**
     * Root view's position on screen minus its position in its window, giving the window's offset
     * on screen.
     */
    private static int[] rootOffset = new int[2];
    private static int[] offset = new int[2];
    private static Point lastPosition = new Point();

    private static Rect insetsPadding = new Rect();
    private static Rect paddingRect = new Rect();
    private static int[] windowLocation = new int[2];

    /**
     * 计算弹层的位置
     *
     * @param width  弹层宽度
     * @param height 高度
     */
    public static Point computePosition(Context context, int width, int height, boolean padExtraWidth) {
        Point position = new Point();
        // Example: an anchor center x of 500 and a width of 200 give x 400. With an offset set, y
        // starts at the offset point rather than the anchor's bottom edge.
        int x = lastPosition.x - width / 2;
        int y = hasOffset() ? lastPosition.y : anchorBounds.bottom;
        int yBoundsAnchor = hasOffset() ? lastPosition.y : anchorBounds.top;
        // 判断弹层从底部是否能放下，2个padding

        int spaceBelow = getBottomBound() - y;
        // Example: bottom bound 2000, anchor bottom 800, height 300, paddings 16 each. spaceBelow
        // is 1200, which covers 332, so y becomes 816. With bottom bound 1000 it does not fit, and
        // an anchor top of 700 gives 700 - 300 - 16 = 384.
        boolean fitsOnBottom
                = spaceBelow >= paddingRect.top + height + paddingRect.bottom; // 下边放得下
        if (!fitsOnBottom) {
            y = yBoundsAnchor - height - paddingRect.bottom; // 下边放不下，放到锚点上方
        } else if (y + paddingRect.top + height < getBottomBound()) {
            // 下边offset按照paddingRect.top，否则按照0
            y += paddingRect.top;
        }

        // The right clamp runs before the left clamp, so a popup wider than the bounds ends at the
        // left edge plus padding. For example, right bound 1080, padding 16 and width 200 cap x at
        // 864.
        x = Math.min(x, getRightBound() - paddingRect.right - width);
        x = Math.max(getLeftBound() + paddingRect.left, x);

        // 屏幕dp宽度与真实宽度一致时，补偿窗口相对屏幕的横向偏移
        if (padExtraWidth && isDensityAligned(context)) {
            int xOffset = rootOffset[0];
            if (xOffset > 0) {
                x = x + xOffset;
            }
        }

        // Applied last, so the top bound wins over the below/above choice when the popup would run
        // off the top.
        y = Math.max(getTopBound() + paddingRect.top, y);

        position.set(x, y);
        return position;
    }

    public static int getBottomBound() {
        return (customBounds != null ? customBounds.bottom : displayFrame.bottom)
                - insetsPadding.bottom;
    }

    public static int getLeftBound() {
        return (customBounds != null ? customBounds.left : displayFrame.left) + insetsPadding.left;
    }

    public static int getRightBound() {
        return (customBounds != null ? customBounds.right : displayFrame.right)
                - insetsPadding.right;
    }

    public static int getTopBound() {
        return (customBounds != null ? customBounds.top : displayFrame.top) + insetsPadding.top;
    }

    public static int getAnchorCenterX() {
        // Use the total offset.
        return hasOffset() ? offset[0] + windowLocation[0] : anchorBounds.centerX();
    }

    public static int getAnchorCenterY() {
        return hasOffset() ? offset[1] + windowLocation[1] : anchorBounds.centerY();
    }

    public static Rect getDisplayFrame() {
        return displayFrame;
    }

    /**
     * Whether any offset has been set via {@link #setOffset} or {@link #updateAnchorWithOffset}.
     */
    public static boolean hasOffset() {
        return offset[0] != 0 || offset[1] != 0;
    }

    /**
     * Example: a real width of 1080 px at density 2.75 is 392.7 dp, so a screenWidthDp of 392 or
     * 393 counts as aligned.
     */
    public static boolean isDensityAligned(Context context) {
        int width = context.getResources().getConfiguration().screenWidthDp;
        float density = context.getResources().getDisplayMetrics().density;
        int realWidth = WindowUtils.getRealWidth(context);
        return width == Math.floor(realWidth / density) || width == Math.ceil(realWidth / density);
    }

    /**
     * Use the given anchor view to position/size self.
     */
    public static void updateAnchor(View anchor) {
        updateAnchorWithOffset(anchor,0, 0);
    }

    /**
     * 更新anchor数据
     *
     * @param anchor
     * @param offsetX
     * @param offsetY
     */
    public static void updateAnchorWithOffset(View anchor, int offsetX, int offsetY) {
        resetState();

        if (offsetX != 0 || offsetY != 0) {
            setOffset(offsetX, offsetY); // 首次偏移
        }
        int[] screenPosition = new int[2];
        displayFrame = new Rect();
        anchorBounds = new Rect();
        //获取此视图可见的显示给用户的部分rect
        anchor.getWindowVisibleDisplayFrame(displayFrame);
        //获取全局坐标下的可见区域rect
        anchor.getGlobalVisibleRect(anchorBounds);

        Rect rootDisplay = new Rect();
        //获取跟视图可见区域rect
        anchor.getRootView().getGlobalVisibleRect(rootDisplay);
        anchor.getRootView().getLocationOnScreen(screenPosition);
        //根视图是获取的window坐标系数据，为构建统一坐标系，更新root的rect与屏幕左上角值
        rootDisplay.offset(screenPosition[0], screenPosition[1]);
        // Intersects the window's visible frame with the root view's on-screen rect, edge by edge.
        displayFrame.left = Math.max(displayFrame.left, rootDisplay.left);
        displayFrame.top = Math.max(displayFrame.top, rootDisplay.top);
        displayFrame.right = Math.min(displayFrame.right, rootDisplay.right);
        displayFrame.bottom = Math.min(displayFrame.bottom, rootDisplay.bottom);

        anchor.getRootView().getLocationOnScreen(screenPosition);
        int rootOnScreenX = screenPosition[0];
        int rootOnScreenY = screenPosition[1];
        //获取Root View在窗口上的位置
        anchor.getRootView().getLocationInWindow(screenPosition);

        int rootInWindowX = screenPosition[0];
        int rootInWindowY = screenPosition[1];
        //计算窗口与整个屏幕的偏移
        rootOffset[0] = rootOnScreenX - rootInWindowX;
        // Example: a root at (0, 100) on screen and (0, 0) in its window gives rootOffset (0,
        // 100), so displayFrame moves up 100 into window coordinates.
        rootOffset[1] = rootOnScreenY - rootInWindowY;

        //偏移区域的值，将显示区域转换到窗口坐标系
        displayFrame.offset(-rootOffset[0], -rootOffset[1]);

        // Update windowLocation
        //获取视图的x，y坐标，相对于包含(窗口内的)元素的左上角，并将信息保存到 数组。
        anchor.getLocationInWindow(windowLocation);

        lastPosition.x = getAnchorCenterX();
        lastPosition.y = getAnchorCenterY();
    }

    private static void resetState() {
        setOffset(0, 0); // 重置偏移、自定义边界与内边距
        setCustomBounds(null);
        insetsPadding.set(0, 0, 0, 0);
        paddingRect.set(0, 0, 0, 0);
    }

    /**
     * Define custom bounds for the popup window instead of using the display frame.
     */
    public static void setCustomBounds(Rect customBounds) {
        PopupPositioner.customBounds = customBounds;
    }

    /**
     * Apply an offset (will factor into anchorCenterX/Y methods).
     */
    public static void setOffset(int x, int y) {
        offset[0] = x;
        offset[1] = y;
    }
}
