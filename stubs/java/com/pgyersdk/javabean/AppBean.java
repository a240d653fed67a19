// A plain stand-in for Pgyer's AppBean: a newer version on the update server.
package com.pgyersdk.javabean;

public class AppBean {
    private final String versionCode;
    private final String downloadURL;

    public AppBean(String versionCode, String downloadURL) {
        this.versionCode = versionCode;
        this.downloadURL = downloadURL;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getDownloadURL() {
        return downloadURL;
    }
}
