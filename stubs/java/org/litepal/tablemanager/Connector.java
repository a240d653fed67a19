// Working replacement for LitePal's org.litepal.tablemanager.Connector: one SQLite database
// on the application context (tables are created by DataSupport on first use of a class).
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

public class Connector {
    private static SQLiteOpenHelper helper;
    private static Context owner;

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (helper == null || owner != context) {
            if (helper != null) {
                helper.close(); // a new application (a fresh Robolectric test) gets its own database
            }
            owner = context;
            // The name "camel.db" and version 1 are fixed here, where LitePal reads them from
            // litepal.xml.
            helper = new SQLiteOpenHelper(context, "camel.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }
}
