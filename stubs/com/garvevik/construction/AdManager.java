/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads and shows nothing,
 * so that the screen's calls run.
 */
package com.garvevik.construction;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
