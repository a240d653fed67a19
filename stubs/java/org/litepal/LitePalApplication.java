// Working replacement for LitePal's org.litepal.LitePalApplication: keeps the application
// context that Connector opens the database on.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context context;

    public LitePalApplication() {
        context = this;
    }

    public static Context getContext() {
        // Gives null when no application has been created, where LitePal's getContext throws an
        // exception instead.
        return context;
    }
}
