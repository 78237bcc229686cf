/*
 * Writes debug lines for the linking classes under one tag; a null message is logged as "null".
 */
package linking;

import android.util.Log;

public final class Logger {

    private static final String TAG = "Linking_Logger";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
