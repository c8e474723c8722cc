/*
 * Reads three loading-animation settings from XML attributes into private fields when the
 * preference is created. The two shorter constructors supply a default style attribute and then a
 * default style resource, so every path ends in the four-argument constructor, which runs the
 * superclass setup before reading the attributes.
 */
package com.garberex.appcompat.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.resources.AttrIds;
import res.BootstrapResult;
import res.HexText;

public class COUILoadingAnimPreference extends COUIPreference {
    private boolean animEnabled;
    private int animResId;
    private boolean animAutoStart;

    public COUILoadingAnimPreference(Context context, AttributeSet attrs) {
        this(context, attrs, HexText.DEF_STYLE_ATTR);
    }

    public COUILoadingAnimPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, BootstrapResult.DEF_STYLE_RES);
    }

    public COUILoadingAnimPreference(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray attributesArray =
                context.obtainStyledAttributes(
                        attrs, AttrIds.LOADING_ANIM_PREFERENCE, defStyleAttr, defStyleRes);
        // An absent attribute leaves the animation disabled, the resource id at 0 and auto-start
        // off.
        this.animEnabled = attributesArray.getBoolean(AttrIds.ANIM_ENABLED, false);
        this.animResId = attributesArray.getResourceId(AttrIds.ANIM_RES_ID, 0);
        this.animAutoStart = attributesArray.getBoolean(AttrIds.ANIM_AUTO_START, false);
        // The TypedArray is recycled only after all three values are read, because it cannot be
        // read once recycled.
        attributesArray.recycle();
    }
}
