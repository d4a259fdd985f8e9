package com.mivorio.dev546104.app966849;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Looks up the app's theme and layout settings. */
public class ThemeUtils {

    /** Whether grids adapt their column count to their width. */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The width, in pixels, that a grid's column comes closest to. */
    public static int getTargetWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_column_width);
    }

    /** The resource that a theme attribute names, or 0 when the theme sets none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme applied over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text color of the context's theme. */
    public static int getTextColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The hint text color of the context's theme, or the fallback when it has none. */
    public static int getHintColor(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorHint, fallback);
    }

    /** The color that a theme attribute gives. */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
