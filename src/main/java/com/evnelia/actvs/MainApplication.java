/*
 * Sets up crash reporting, two ad libraries and push messaging once when the app process starts.
 */
package com.evnelia.actvs;

import android.support.multidex.MultiDexApplication;

import co.ronash.pushe.Pushe;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import ir.adad.client.Adad;
import ir.tapsell.sdk.Tapsell;

public class MainApplication extends MultiDexApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Setup failures in either ad library are swallowed so app start continues.
        try
        {
            Tapsell.initialize(this, "YOUR_TAPSELL_APP_KEY");
        }
        catch(Exception e) {}
        
        try
        {
            Adad.initialize(this);
        }
        catch(Exception e) {}
        
        Pushe.initialize(this, false);
    }
}
