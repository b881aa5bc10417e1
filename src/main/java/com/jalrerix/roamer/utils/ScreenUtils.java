/*
 * Converts dp to whole pixels by the display density, rounding. At density 1.5, 10 dp gives 15.
 */
package com.jalrerix.roamer.utils;

import android.content.Context;

public class ScreenUtils {

    public static int convertDIPToPixels(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }
}
