// Stand-in for the Adad ad SDK, which is not served here: it starts and shows no ads.
package ir.adad.client;

import android.content.Context;
import android.util.Log;

public class Adad {

    public static void initialize(Context context) {
        Log.i("Adad", "initialized");
    }
}
