package com.ixlerel.dev16586.app790736;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the theme and from styles that theme attributes name.
 */
final class ThemeUtils {

    /**
     * In ascending order, as obtainStyledAttributes wants them.
     */
    private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme names, or 0 when the theme has none.
     */
    static int resolveAttr(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getColorAttr(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.TRANSPARENT;
    }

    static TypedArray getStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, STYLE_COLORS);
    }

    /**
     * The style's text colour; white when it has none.
     */
    static int getColorFromStyle(TypedArray style) {
        return style.getColor(0, Color.WHITE);
    }

    /**
     * The style's secondary text colour, which stands apart from its text colour; the given colour
     * when it has none.
     */
    static int getContrastColor(TypedArray style, int color) {
        return style.getColor(1, color);
    }
}
