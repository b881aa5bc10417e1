/*
 * Checks whether a string is null or empty, and whether a context's configuration lays text out
 * right to left.
 */
package com.jalrerix.roamer.utils;

import android.content.Context;
import android.view.View;

public class TextUtils {

    public static boolean isStringEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
