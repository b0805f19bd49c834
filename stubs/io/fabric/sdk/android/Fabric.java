// Stand-in for the Fabric SDK, which is not served here: it starts the given kits and nothing more.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits)
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        return new Fabric();
    }
}
