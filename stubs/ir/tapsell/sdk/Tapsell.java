// Stand-in for the Tapsell ad SDK, which is not served here: it starts and takes ad requests, and
// never has an ad to show.
package ir.tapsell.sdk;

import android.content.Context;
import android.util.Log;

public class Tapsell {

    public static void initialize(Context context, String appKey) {
        Log.i("Tapsell", "initialized");
    }

    public static void requestAd(Context context, String zoneId) {
        Log.i("Tapsell", "no ad available for zone " + zoneId);
    }
}
