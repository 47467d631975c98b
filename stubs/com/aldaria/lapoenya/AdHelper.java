package com.aldaria.lapoenya;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which can't be had here: it shows no ad and leaves the ad layout
 * empty, so that the screens run as they would without a filled ad.
 */
final class AdHelper {

    private AdHelper() {
    }

    /** Would load an ad into the layout; shows nothing. */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads after the screen restarts; does nothing. */
    static void refresh() {
    }
}
