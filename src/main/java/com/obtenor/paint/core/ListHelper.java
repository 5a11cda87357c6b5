package com.obtenor.paint.core;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Display helpers for lists and menus.
 */
public class ListHelper {
    private ListHelper() {
    }

    /** The app shows its dark theme. */
    public static boolean isDarkMode(Context context) {
        if (context == null) {
            return false;
        }
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
