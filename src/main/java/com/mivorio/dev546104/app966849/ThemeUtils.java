package com.mivorio.dev546104.app966849;

import android.content.Context;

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
}
