/*
 * Reads the app's label: getAccentColor returns the label resource id from the application info,
 * and getLabel turns such an id into its string.
 */
package com.aldaria.lapoenya;

import android.content.Context;

/**
 * The app's own label, which the share text names when there is no track to name.
 */
final class AppColors {

    private AppColors() {
    }

    /** The resource of the app's label. */
    static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
