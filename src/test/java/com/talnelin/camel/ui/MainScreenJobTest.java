/*
 * Checks MainActivity05 after login. It covers what the screen loads from the server, where each
 * grid entry leads, the unread-message badge, the network label and its outage log, the
 * stale-session dialog, the update check and the double back press. openMain grants the screen's
 * permissions, builds it and keeps its controller in screens. closeScreens destroys every kept
 * screen and clears the update offer in PgyUpdateManager.offered. Broadcasts and dialog clicks
 * take effect only once the main looper is idled, so the helpers idle after each.
 */
package com.talnelin.camel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pgyersdk.update.PgyUpdateManager;
import com.talnelin.camel.AppTest;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.LogBean;
import com.talnelin.camel.bean.MsgBean;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.service.TimerTaskService;
import com.talnelin.camel.ui.v05.ExceptionActivity;
import com.talnelin.camel.ui.v05.MainActivity05;
import com.talnelin.camel.ui.v05.MessageActivity;
import com.talnelin.camel.ui.v05.MySetting;
import com.talnelin.camel.ui.v05.WaybillManageActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 5 of issue 11: the main screen. */
public class MainScreenJobTest extends AppTest {
    /**
     * Every screen a test opens, including repeats from the same intent, so none outlives its
     * test.
     */
    private final List<ActivityController<MainActivity05>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        // offered is static, so it is cleared before the next test.
        PgyUpdateManager.offered = null;
        for (ActivityController<MainActivity05> c : screens) {
            c.pause().stop().destroy();
        }
    }

    private MainActivity05 openMain(Intent intent) {
        // the driver granted what the screen asks for, so it starts no permission request
        shadowOf(app).grantPermissions(ReflectionHelpers.<String[]>getStaticField(MainActivity05.class, "PERMISSIONS"));
        screens.add(Robolectric.buildActivity(MainActivity05.class, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return screens.get(screens.size() - 1).get();
    }

    /** The badge of a grid entry: the wrapper BadgeView puts around the entry's image holds it. */
    private static String badge(MainActivity05 a, int entry) {
        // entry is used as the child index among the grid's cells.
        ViewGroup cell = (ViewGroup) ((GridView) a.findViewById(R.id.gridview)).getChildAt(entry);
        // Inside the cell: its first child, that child's first child (the wrapper), then the
        // wrapper's second child, which is the badge view.
        View b = ((ViewGroup) ((ViewGroup) cell.getChildAt(0)).getChildAt(0)).getChildAt(1);
        // A hidden badge reads as hidden, distinct from any count.
        return b.getVisibility() == View.VISIBLE ? ((android.widget.TextView) b).getText().toString() : "hidden";
    }

    private void unread(int count) {
        for (int i = 0; i < count; i++) {
            MsgBean m = new MsgBean();
            m.setIsRead("0");
            m.save();
        }
        // The broadcast makes an open screen recount; idle delivers it.
        app.sendBroadcast(new Intent(MainActivity05.MESSAGE_RECEIVED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog waitForDialog(String title) {
        // Polls until the latest alert dialog carries the title, because such dialogs appear after
        // a server reply.
        waitUntil("the dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click work runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenJob() {
        Intent main = logIn();
        // A log row saved before the screen opens, to see it uploaded and then deleted.
        LogBean row = new LogBean();
        row.setLog_type("test_row");
        row.save();
        unread(3);
        MainActivity05 a = openMain(main);
        // Both values come from the server after the screen opens.
        waitUntil("the bound plate and the current waybill", () -> mgr.getVal(UniqueKey.PLATE).equals("京A12345")
                && mgr.getVal(UniqueKey.TRANS_NUMBER).equals("537444000101"));
        // Entry 2 is the message entry, counting the three unread messages.
        assertEquals("3", badge(a, 2));

        GridView grid = (GridView) a.findViewById(R.id.gridview);
        Class<?>[] entries = {ExceptionActivity.class, WaybillManageActivity.class, MessageActivity.class, MySetting.class};
        for (int i = 0; i < entries.length; i++) {
            // Entry 0 opens the exception screen with the current waybill as TRANS_NO; the other
            // three carry no TRANS_NO.
            grid.performItemClick(grid.getChildAt(i), i, i);
            Intent next = nextIntent();
            assertEquals(entries[i].getName(), next.getComponent().getClassName());
            assertEquals(i == 0 ? "537444000101" : null, next.getStringExtra("TRANS_NO"));
        }

        // Four seconds of looper time let the screen start TimerTaskService.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(TimerTaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitUntil("the log rows uploaded, then deleted", () -> DataSupport.findAll(LogBean.class).isEmpty());
        // The server received the row under v1/log before it was deleted locally.
        assertTrue(server.received("v1/log").stream().anyMatch(r -> "test_row".equals(r.get("log_type"))));
    }

    @Test
    public void unreadBadgeShowsTheCountUpTo99() {
        MainActivity05 a = openMain(logIn());
        assertEquals("hidden", badge(a, 2));
        // 99 unread messages show as 99; one more (100) turns the badge into three dots.
        unread(99);
        assertEquals("99", badge(a, 2));
        // Entry 1 shows no badge for messages.
        assertEquals("hidden", badge(a, 1));
        unread(1);
        assertEquals("...", badge(a, 2));
    }

    @Test
    public void networkLabelFollowsConnectivity() {
        MainActivity05 a = openMain(logIn());
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // a mobile radio that is off, then a phone without one (no network info for it)
        NetworkInfo[] mobiles = {ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, false), null};
        // Two rounds, one per mobile state, and each sets wifi down and then up.
        for (int outages = 1; outages <= mobiles.length; outages++) {
            cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobiles[outages - 1]);
            for (boolean up : new boolean[]{false, true}) {
                cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(up ? "当前网络良好，请小心驾驶。" : "当前网络异常，请检查网络连接。", text(a, R.id.tv_net));
                // Only a drop is logged. Round 1 has one 1_1_5 row after wifi goes down and still
                // one after it comes up; round 2 makes it two.
                assertEquals("each outage is logged", outages, DataSupport.where("log_type = ?", "1_1_5").find(LogBean.class).size());
            }
        }
    }

    @Test
    public void aStaleSessionOffersTheWayBackToLogin() {
        Intent main = logIn();
        // A token the server no longer accepts.
        mgr.putString(UniqueKey.TOKEN, "stale");
        openMain(main);
        // OK on the expiry dialog clears the token and opens login with the phone in user_name.
        clickOk(waitForDialog("账号过期"));
        Intent login = nextIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(StandInDriver.PHONE, login.getStringExtra("user_name"));
        assertEquals("", mgr.getVal(UniqueKey.TOKEN));
    }

    @Test
    public void updateCheckDownloadsRoundVersionsAndAsksForOthers() {
        Intent main = logIn();
        // The update check reads this JSON as the offer.
        PgyUpdateManager.offered = "{\"data\":{\"versionCode\":\"120\",\"downloadURL\":\"http://update.example/120.apk\"}}";
        openMain(main);
        // Version 120 starts the download at once, and the next intent's data is the APK URL.
        assertEquals("http://update.example/120.apk", nextIntent().getDataString());

        PgyUpdateManager.offered = "{\"data\":{\"versionCode\":\"121\",\"downloadURL\":\"http://update.example/121.apk\"}}";
        // The same login intent opens a second screen, and both are kept in screens for teardown.
        openMain(main);
        // Version 121 starts nothing until the upgrade dialog is confirmed.
        assertNull("121 asks first", nextIntent());
        clickOk(waitForDialog("软件升级"));
        assertEquals("http://update.example/121.apk", nextIntent().getDataString());
    }

    @Test
    public void backTwiceWithinASecondGoesHome() throws InterruptedException {
        MainActivity05 a = openMain(logIn());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only shows the hint.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1100); // the screen reads the real clock
        // Clears the toast so the next assertion sees a new one.
        ShadowToast.reset();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        shadowOf(Looper.getMainLooper()).idle();
        // 1100 ms is past the one-second window, so this press counts as a first one again.
        assertEquals("too late: the hint again", "再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertNull(nextIntent());
        // The third press comes right after the second, inside the window, and starts the home
        // screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(nextIntent().hasCategory(Intent.CATEGORY_HOME));
    }
}
