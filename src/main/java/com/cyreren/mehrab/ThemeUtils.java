package com.cyreren.mehrab;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colors read from the current theme and from theme overlays such as toolbar_theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The text color (index 0) and icon color (index 1) of a theme resource.
     */
    static TypedArray getThemeAttributes(Context context, int themeResource) {
        return context.obtainStyledAttributes(themeResource,
                new int[]{android.R.attr.textColorPrimary, R.attr.colorControlNormal});
    }

    static int getTextColor(TypedArray attributes) {
        return attributes.getColor(0, -1);
    }

    static int getIconColor(TypedArray attributes, int defaultColor) {
        return attributes.getColor(1, defaultColor);
    }

    /**
     * The color a theme attribute gives, or -1 when the theme does not set it.
     */
    static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
