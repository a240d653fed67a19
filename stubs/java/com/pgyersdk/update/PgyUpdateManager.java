// A plain stand-in for Pgyer's PgyUpdateManager: the stand-in of the update server has nothing
// newer, so a check answers onNoUpdateAvailable on the main thread unless unregistered first.
package com.pgyersdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PgyUpdateManager {
    private static Handler main;
    private static Runnable pending;

    public static void register(Activity activity, String fileProviderAuthority, final UpdateManagerListener listener) {
        unregister();
        main = new Handler(Looper.getMainLooper());
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                listener.onNoUpdateAvailable();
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
