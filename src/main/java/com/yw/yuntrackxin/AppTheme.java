/*
 * Gives each screen part a fixed drawable resource; every call returns the same id, so one theme
 * holds for the whole run.
 */
package com.yw.yuntrackxin;

/**
 * 应用主题: the backgrounds of headers, toolbars and the top and bottom panels.
 */
public class AppTheme {

    public int getHeaderBackground() {
        return R.drawable.theme_header;
    }

    public int getToolbarBackground() {
        return R.drawable.theme_toolbar;
    }

    public int getTopBackground() {
        return R.drawable.theme_top;
    }

    public int getBottomBackground() {
        return R.drawable.theme_bottom;
    }
}
