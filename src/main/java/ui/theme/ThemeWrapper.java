/*
 * Builds a themed Context for a view from its attributes. wrapContext looks up a style override
 * through styleAttrs with the given default style attribute and resource. When one is found and
 * the context is not already a ContextThemeWrapper on that same style, it wraps the context in
 * that style. It then layers on the theme from android:theme or, failing that, from
 * ThemeStyleIds.themeAttr. Otherwise the context is returned as is.
 */
package ui.theme;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import app.resources2.ThemeStyleIds;

public class ThemeWrapper {


    private static final int[] themeAttrs = {android.R.attr.theme, ThemeStyleIds.themeAttr};

    private static final int[] styleAttrs = {ThemeStyleIds.themeOverlayAttr};

    private static int resolveThemeAttr(Context context,
                                        AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, themeAttrs);
        // Indexes 0 and 1 follow the order of themeAttrs; 0 stands for an unset attribute.
        int themeResId = array.getResourceId(0, 0);
        final int appTheme = array.getResourceId(1, 0);
        array.recycle();
        if (themeResId == 0) {
            // If we don't have a 'theme' set, default to the app theme
            themeResId = appTheme;
        }
        return themeResId;
    }

    private static int resolveStyleOverride(Context context, AttributeSet attrs,
                                            int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int resolvedStyle = array.getResourceId(0, 0);
        array.recycle();
        return resolvedStyle;
    }

    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr,
                                        int defStyleRes) {
        final int originalContextStyle = resolveStyleOverride(context, attrs, defStyleAttr, defStyleRes);
        // Checking the wrapper's theme id keeps repeated calls from stacking a new wrapper on each
        // pass.
        final boolean isWrapped = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == originalContextStyle;

        // We can only wrap the context if the resolved style resource is valid and the Context
        // hasn't already been wrapped with the style
        if (originalContextStyle != Resources.ID_NULL && !isWrapped) {
            Context wrappedContext = new ContextThemeWrapper(context, originalContextStyle);
            final int themeId = resolveThemeAttr(context, attrs);
            if (themeId != Resources.ID_NULL) {
                // Applied with force true, so its values override those the wrapping style already
                // set.
                wrappedContext.getTheme().applyStyle(themeId, true);
            }
            return wrappedContext;
        }
        return context;
    }

}
