// Stand-in for AdWords conversion tracking: reporting a conversion is a no-op.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label,
            String value, boolean repeatable) {
    }
}
