package logging;

import android.util.Log;

/**
 * The app's debug log: one tag for every message.
 */
public class AppLog {
    private static final String TAG = "DorreVan";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
