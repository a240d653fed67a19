// A plain stand-in for JPush's JPushInterface: no push connection exists here. It keeps the
// alias it is given, and names the broadcast action and extras that a push receiver reads.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";

    private static String alias;

    public static void setDebugMode(boolean debug) {
    }

    /**
     * This is empty here, whereas JPush's init starts its push service.
     */
    public static void init(Context context) {
    }

    public static void stopPush(Context context) {
    }

    public static void resumePush(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** The stand-in shows no notifications of its own, so there are none to clear. */
    public static void clearAllNotifications(Context context) {
    }

    /** A null alias leaves the kept alias as it is; the callback gets code 0 on the main thread. */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags, final TagAliasCallback callback) {
        if (alias != null) {
            JPushInterface.alias = alias;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(0, alias, tags));
    }

    /** The last alias set (null before any). */
    public static String getAlias() {
        return alias;
    }
}
