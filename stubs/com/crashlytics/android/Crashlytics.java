// Stand-in for Crashlytics crash reporting, which is not served here: once started, an uncaught
// exception is logged before the default handler takes it.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("Crashlytics", "crash in " + thread.getName(), e);
                if (next != null)
                    next.uncaughtException(thread, e);
            }
        });
    }
}
