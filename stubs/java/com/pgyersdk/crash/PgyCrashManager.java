// A plain stand-in for Pgyer's PgyCrashManager: caught exceptions are written to the log
// (android.util.Log) while registered, instead of being sent to a crash service.
package com.pgyersdk.crash;

import android.content.Context;
import android.util.Log;

public class PgyCrashManager {
    private static final String TAG = "PgyCrashManager";
    private static boolean registered;

    public static void register(Context context) {
        registered = true;
    }

    public static void unregister() {
        registered = false;
    }

    public static void reportCaughtException(Context context, Exception e) {
        if (registered) {
            Log.e(TAG, "caught exception", e);
        }
    }
}
