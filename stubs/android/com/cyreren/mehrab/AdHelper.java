package com.cyreren.mehrab;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded and the ad layout stays
 * empty, so the screen runs as it would with no ad to show.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void onRestart() {
    }
}
