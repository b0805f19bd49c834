package com.evnelia.actvs.util;

import android.app.Activity;
import android.os.SystemClock;

import ir.tapsell.sdk.Tapsell;

/**
 * Asks for an interstitial ad, but not more often than once every few minutes.
 */
public class AdHelper {

    static final long AD_INTERVAL_MS = 3 * 60 * 1000;

    static long lastShown;

    public static void markShown() {
        lastShown = SystemClock.elapsedRealtime();
    }

    /**
     * Requests an ad once intervals times AD_INTERVAL_MS have passed since the last one.
     */
    public static void showAd(Activity activity, int intervals) {
        if (SystemClock.elapsedRealtime() - lastShown < intervals * AD_INTERVAL_MS)
            return;
        markShown();
        Tapsell.requestAd(activity, "YOUR_TAPSELL_ZONE_ID");
    }
}
