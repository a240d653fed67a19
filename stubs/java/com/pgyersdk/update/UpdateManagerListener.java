// A plain stand-in for Pgyer's UpdateManagerListener: the answer of an update check, and the
// helpers an answer uses.
package com.pgyersdk.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pgyersdk.javabean.AppBean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateManagerListener {
    public abstract void onUpdateAvailable(String result);

    public abstract void onNoUpdateAvailable();

    /** Reads {"data":{"versionCode":..,"downloadURL":..}} (or those keys at the top level). */
    public static AppBean getAppBeanFromString(String result) {
        try {
            JSONObject o = new JSONObject(result);
            JSONObject data = o.optJSONObject("data");
            if (data == null) {
                data = o;
            }
            return new AppBean(data.getString("versionCode"), data.getString("downloadURL"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not an update answer: " + result, e);
        }
    }

    /** The download is left to whatever app views the URL. */
    public static void startDownloadTask(Activity activity, String downloadUrl) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
    }
}
