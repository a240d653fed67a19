// A plain stand-in for Pgyer's PgyUpdateManager: a check answers on the main thread, unless
// unregistered first, with what the update server offers (offered), or onNoUpdateAvailable.
package com.pgyersdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PgyUpdateManager {
    private static Handler main;
    private static Runnable pending;
    /** The update server's newer version, {"data":{"versionCode":..,"downloadURL":..}}; null: nothing newer. */
    public static String offered;

    public static void register(Activity activity, String fileProviderAuthority, final UpdateManagerListener listener) {
        unregister();
        main = new Handler(Looper.getMainLooper());
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (offered != null) {
                    listener.onUpdateAvailable(offered);
                } else {
                    listener.onNoUpdateAvailable();
                }
            }
        };
        main.post(pending);
    }

    public static void unregister() {
        if (pending != null) {
            main.removeCallbacks(pending);
            pending = null;
        }
    }
}
