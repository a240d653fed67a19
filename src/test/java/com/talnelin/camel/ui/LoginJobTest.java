/*
 * Exercises the login screen against the server that AppTest provides. A valid login stores the
 * session and opens MainActivity05. A forced logout from the main screen leads back to login with
 * the session cleared. Bad input or a server failure keeps the driver on the login screen. Each
 * test goes through tapLogin and reads outcomes from toasts, dialogs, the next started activity
 * and the values stored in mgr.
 */
package com.talnelin.camel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.talnelin.camel.AppTest;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.LogBean;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.service.TimerTaskService;
import com.talnelin.camel.ui.v05.MainActivity05;
import com.talnelin.camel.util.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginJobTest extends AppTest {

    /** Fills the login screen and taps login (xUtils drops a second click within 300 ms of the real clock). */
    private LoginActivity tapLogin(String phone, String pwd) throws InterruptedException {
        // start gives a fresh login screen on each call, so a test can try several inputs in a
        // row.
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pwd, pwd);
        Thread.sleep(350);
        click(login, R.id.tv_login);
        return login;
    }

    private void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The showing dialog with this title, or null. */
    private static AlertDialog showing(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into the text null, which matches no title
            // asked for, so untitled dialogs are skipped.
            if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void logsInAndOpensTheMainScreen() throws Exception {
        // Empties the push alias first, so the final wait can pass only once login sets it.
        JPushInterface.setAliasAndTags(app, "", null, (c, a, t) -> { });
        tapLogin(StandInDriver.PHONE, StandInDriver.PASSWORD);
        Intent main = waitForNextIntent();
        assertEquals(MainActivity05.class.getName(), main.getComponent().getClassName());
        // The session token is 32 characters long.
        assertEquals(32, mgr.getVal(UniqueKey.TOKEN).length());
        assertEquals(StandInDriver.PHONE, mgr.getVal(UniqueKey.APP_USER_NAME));
        assertEquals("张师傅", mgr.getVal(UniqueKey.FULL_NAME));
        assertEquals("avatar1.png", mgr.getVal(UniqueKey.PHOTO_URL));
        assertEquals("d13800000001", mgr.getVal(UniqueKey.JPUSH_ALIAS));
        // Login writes exactly one log row of type 1_1_4 for this phone.
        assertEquals(1, DataSupport.where("log_type = ? and mobile = ?", "1_1_4", StandInDriver.PHONE).find(LogBean.class).size());
        waitUntil("the push alias", () -> "d13800000001".equals(JPushInterface.getAlias()));
    }

    /** The main screen meets 1101 (unknown token) or 1103 (logged in on another device); its dialog leads back to login. */
    @Test
    public void forcedLogoutReturnsToLogin() throws Exception {
        String[] titles = {"账号过期", "下线通知"};
        for (int n = 0; n < 2; n++) {
            // A final copy of n for the lambdas below.
            int i = n;
            shadowOf(app).clearNextStartedActivities();
            Intent main = logIn();
            if (i == 0) {
                mgr.putString(UniqueKey.TOKEN, "unknown");
            } else {
                // Round 1 logs the same driver in from another device id, with the password's MD5,
                // so the driver counts as logged in elsewhere.
                HttpURLConnection c = (HttpURLConnection) new URL(server.appBase() + "v2/auth/app").openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(("{\"username\":\"" + StandInDriver.PHONE + "\",\"password\":\""
                        + Utils.getMD5(StandInDriver.PASSWORD) + "\",\"device_id\":\"other\"}").getBytes("UTF-8"));
                assertEquals(200, c.getResponseCode());
            }
            // Cleared after logIn and before the main screen opens, so the next intent read is the
            // one the dialog starts.
            shadowOf(app).clearNextStartedActivities();
            ActivityController<MainActivity05> ctl = Robolectric.buildActivity(MainActivity05.class, main).setup();
            // A one-slot array carries the dialog out of the lambda.
            AlertDialog[] shown = new AlertDialog[1];
            waitUntil(titles[i], () -> (shown[0] = showing(titles[i])) != null);
            shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent login = waitForNextIntent();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            assertEquals(StandInDriver.PHONE, login.getStringExtra("user_name"));
            assertTrue(ctl.get().isFinishing());
            // All five session values are emptied.
            for (UniqueKey k : new UniqueKey[]{UniqueKey.TOKEN, UniqueKey.APP_USER_NAME, UniqueKey.APP_MOBILE,
                    UniqueKey.FULL_NAME, UniqueKey.PHOTO_URL}) {
                assertEquals(k.name(), "", mgr.getVal(k));
            }
            // Logging out stops TimerTaskService.
            assertEquals(TimerTaskService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // The login screen opens with the phone filled in from the user_name extra.
            assertEquals(StandInDriver.PHONE, text(open(login), R.id.et_phone));
            // Destroyed before the next round builds another main screen.
            ctl.destroy();
        }
    }

    @Test
    public void fieldChecksSendNothingAndServerErrorsAreShown() throws Exception {
        String[][] bad = {{"", "123456", "请输入手机号码"}, {StandInDriver.PHONE, "", "请输入密码"},
                {"1380000000", "123456", "请输入正确的11位手机号"}};
        for (String[] b : bad) {
            tapLogin(b[0], b[1]);
            waitForToast(b[2]);
            // A request shows a wait dialog, so no dialog at all means nothing was sent.
            assertNull("nothing sent for " + b[2], ShadowDialog.getLatestDialog());
        }

        // With the right phone and a wrong password, the server refuses, no screen opens and no
        // token is stored.
        tapLogin(StandInDriver.PHONE, "654321");
        waitForToast("密码输入错误，请重新输入");
        assertNull(nextIntent());
        assertEquals("", mgr.getVal(UniqueKey.TOKEN));

        // An address where the connection fails, as the toast below confirms.
        System.setProperty("camel.app.server", "http://127.0.0.1:1/");
        tapLogin(StandInDriver.PHONE, StandInDriver.PASSWORD);
        // The request's wait dialog, which must be dismissed once the request fails.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitForToast("网络连接失败，请检查网络");
        assertFalse(wait.isShowing());
        assertNull(nextIntent());
    }
}
