/*
 * A horizontal LinearLayout that remembers the width and height sizes from its latest measure
 * spec, so other code can read them through the two getters. Apart from that record, measuring and
 * configuration changes are left to LinearLayout.
 */
package com.garberex.appcompat.button;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class COUIHorizontalButtonLayout extends LinearLayout {
    /**
     * Holds the size part of the latest width spec, or 0 before the first measure pass.
     */
    private int maxWidth;
    private int maxHeight;

    private boolean limitHeight = false;
    private boolean unusedFlag = false;

    public COUIHorizontalButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxHeight() {
        return this.maxHeight;
    }

    public int getMaxWidth() {
        return this.maxWidth;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are recorded before delegating, so the getters match the pass in progress; with an
        // UNSPECIFIED spec the size is often 0.
        this.maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        this.maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setLimitHeight(boolean limitHeight) {
        this.limitHeight = limitHeight;
    }
}
