/*
 * Creates the regular and bold Typefaces from assets on first use and returns the same loader, and
 * so the same two fonts, on every later call.
 */
package com.evnelia.actvs.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the two fonts from assets once; headers and titles are bold, all other text regular.
 */
public class FontLoader {

    private static FontLoader instance;

    private Typeface regular;
    private Typeface bold;

    private FontLoader(Context context) {
        regular = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSansArabic-Regular.ttf");
        bold = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSansArabic-Bold.ttf");
    }

    public static synchronized FontLoader getInstance(Context context) {
        // Holding the application context keeps the singleton from pinning an Activity for the
        // life of the process.
        if (instance == null)
            instance = new FontLoader(context.getApplicationContext());
        return instance;
    }

    public Typeface getRegular() {
        return regular;
    }

    public Typeface getBold() {
        return bold;
    }
}
