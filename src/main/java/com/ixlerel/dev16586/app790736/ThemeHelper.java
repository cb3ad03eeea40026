package com.ixlerel.dev16586.app790736;

import android.content.Context;

/**
 * The app's theme: its colour and the name it goes by.
 */
final class ThemeHelper {

    private ThemeHelper() {
    }

    static int getDefaultThemeColor(Context context) {
        return ThemeUtils.getColorAttr(context, R.attr.colorPrimary);
    }

    /**
     * The app's name, which its themes carry whatever their colour.
     */
    static String getThemeName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
