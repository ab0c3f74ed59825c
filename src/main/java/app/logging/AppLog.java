/*
 * Sends every message to Android's log under the fixed tag "APP", with the caller's tag in
 * brackets at the start of the text.
 */
package app.logging;

import android.util.Log;

public class AppLog {
    public static void debug(String tag, String message) {
        Log.d("APP", format(tag, message));
    }

    public static void info(String tag, String message) {
        Log.i("APP", format(tag, message));
    }

    public static void error(String tag, String message) {
        Log.e("APP", format(tag, message));
    }

    private static String format(String tag, String message) {
        return "[" + tag + "] " + message;
    }
}
