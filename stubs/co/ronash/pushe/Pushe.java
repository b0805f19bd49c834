// Stand-in for the Pushe push-message service, which is not served here: it starts and receives
// no messages.
package co.ronash.pushe;

import android.content.Context;
import android.util.Log;

public class Pushe {

    public static void initialize(Context context, boolean showDialog) {
        Log.i("Pushe", "initialized");
    }
}
