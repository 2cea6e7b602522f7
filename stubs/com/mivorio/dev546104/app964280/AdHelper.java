package com.mivorio.dev546104.app964280;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's helper: takes the screens' ad calls and shows no ad, so the ad
 * layout stays empty.
 */
class AdHelper {
    /** Would load an ad into the screen's ad layout (R.id.contentAdLayout). */
    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ad when the screen restarts. */
    static void refresh() {
    }
}
