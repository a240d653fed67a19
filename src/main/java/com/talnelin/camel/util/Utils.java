/*
 * Stateless helpers: some read Android system services (connectivity, telephony, package and
 * activity managers), and others compute values. These include dp to px, an MD5 hex digest, alias
 * and tag validity, and a null-to-empty string.
 */
package com.talnelin.camel.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 通用工具
 */
public class Utils {

    public static int dpToPx(Context ctx, int dp) {
        // e.g. 3 dp at density 1.5 is 4.5 px, which Math.round makes 5.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** 当前是否有可用的网络连接 */
    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check comes
        // first.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        return isConnected(ctx);
    }

    /** 32位小写 MD5 */
    public static String getMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255 so %02x prints exactly two digits,
                // e.g. -1 gives ff; 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Java platforms must support MD5 and UTF-8, so these are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceId(Context ctx) {
        return getImei(ctx);
    }

    /** IMEI；无权限或取不到时用 ANDROID_ID */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context ctx) {
        String id = null;
        try {
            // Without the phone-state permission this throws SecurityException; it can also return
            // null or empty, which the check below treats the same way.
            id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }

    public static String getVerName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** 极光别名/标签：字母、数字、下划线、汉字及 @!#$&*+=.| */
    public static boolean isValidTagAndAlias(String s) {
        return s.matches("[\\u4e00-\\u9fa5\\w@!#$&*+=.|]+");
    }

    public static String getCurProcessName(Context ctx) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // Returns null when the list is null or holds no entry with this process's pid.
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        if (list != null) {
            for (ActivityManager.RunningServiceInfo info : list) {
                // Compares fully qualified class names, so a same-named class in another package
                // does not match.
                if (serviceClass.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 空值显示为 "" */
    public static String isDataEmpty(String s) {
        return TextUtils.isEmpty(s) ? "" : s;
    }
}
