/*
 * Covers the password flows against the test server. These are an account that must verify an SMS
 * code on login, a forgotten password, registration, and the input rules on the code and
 * new-password pages. Each flow enters a code read back from server.smsCode and sets a password
 * through newPassword. It then proves the change by logging in with the new password and, where
 * tested, failing with the old one. tap sleeps before each click and asserts the view is enabled,
 * so every step respects the click guard and the button states a user would see.
 */
package com.talnelin.camel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.talnelin.camel.AppTest;
import com.talnelin.camel.R;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.v05.ForgetGetAuthCodeActivity;
import com.talnelin.camel.ui.v05.GetAuthCodeActivity;
import com.talnelin.camel.ui.v05.LicenseActivity;
import com.talnelin.camel.ui.v05.MainActivity05;
import com.talnelin.camel.ui.v05.ModifyNewPwdActivity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PasswordJobTest extends AppTest {
    /**
     * An account whose login with 123456 leads to the code verification screen instead of the main
     * screen.
     */
    private static final String OLD = "13800000002";
    /**
     * A number that cannot log in until the register test sets its password.
     */
    private static final String NEW = "13800000003";

    /** xUtils drops a second click within 300 ms of the real clock. */
    private static void pause() {
        try {
            Thread.sleep(350);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A click as a user makes it: only on an enabled view. */
    private static void tap(Activity a, int id) {
        pause();
        // Asserting first stops the test from pressing a disabled button, which a user could not
        // do.
        assertTrue("enabled", a.findViewById(id).isEnabled());
        click(a, id);
    }

    private void waitForToast(String text) {
        // Matches only the latest toast, so an older toast with the same text satisfies it at
        // once. The rules test counts toasts instead where two expected messages are the same.
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void assertScreen(Class<?> cls, Intent i) {
        assertEquals(cls.getName(), i.getComponent().getClassName());
    }

    /** Waits for the SMS the screen asked for and enters it. */
    private String enterCode(Activity a, String phone) {
        waitForToast("验证码已发送，请注意查看短信");
        // The code is whatever the server sent to that phone, so the test never has to know it in
        // advance.
        String code = server.smsCode(phone);
        type(a, R.id.et_code, code);
        return code;
    }

    /** Sets a new password on ModifyNewPwdActivity; returns the login screen's intent. */
    private Intent newPassword(Intent modify, String from, String pwd) {
        assertScreen(ModifyNewPwdActivity.class, modify);
        // The from extra names the flow the page serves: login, forget or register.
        assertEquals(from, modify.getStringExtra("from"));
        Activity a = open(modify);
        type(a, R.id.et_pwd, pwd);
        type(a, R.id.et_repwd, pwd);
        tap(a, R.id.tv_modify);
        Intent login = waitForNextIntent();
        assertScreen(LoginActivity.class, login);
        assertEquals("已修改成功", ShadowToast.getTextOfLatestToast());
        pause(); // before the next login click
        return login;
    }

    /** A login that the server refuses. */
    private void failedLogin(String phone, String pwd) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pwd, pwd);
        tap(login, R.id.tv_login);
        waitForToast("密码输入错误，请重新输入");
        // A refused login starts no screen.
        assertNull(nextIntent());
        pause();
    }

    @Test
    public void oldDriverVerifiesTheCodeAndChangesThePassword() {
        Intent verify = logIn(OLD, "123456");
        assertScreen(GetAuthCodeActivity.class, verify);
        // The stored token stays empty until the code is verified or the step is skipped.
        assertEquals("", mgr.getVal(UniqueKey.TOKEN));
        Activity a = open(verify);
        enterCode(a, OLD);
        tap(a, R.id.tv_next);
        Intent login = newPassword(waitForNextIntent(), "login", "newpass1");
        assertEquals("the phone is filled in", OLD, text(open(login), R.id.et_phone));
        assertScreen(MainActivity05.class, logIn(OLD, "newpass1"));
    }

    @Test
    public void oldDriverMaySkipAfterAskingAgainAndAWrongCodeIsRefused() {
        // Clearing the alias first means the final wait can only pass on the alias this flow sets,
        // d followed by the phone.
        JPushInterface.setAliasAndTags(app, "", null, (c, al, t) -> { });
        Intent verify = logIn(OLD, "123456");
        GetAuthCodeActivity a = (GetAuthCodeActivity) open(verify);
        String code = enterCode(a, OLD);
        // Types a code sure to differ from the sent one: 111111 if the real code is 000000,
        // otherwise 000000.
        type(a, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        tap(a, R.id.tv_next);
        waitForToast("验证码错误或已失效，请重新获取");
        assertNull(nextIntent());

        tap(a, R.id.btn_title_right);
        // Skip shows its dialog only after a new code has been requested. The request button stays
        // disabled for 120 s after the last send.
        assertFalse("skip waits for a new code request", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse("asking again waits 120 s", a.findViewById(R.id.tv_getcode).isEnabled());
        // Advancing the looper 121 s, one more than the countdown, re-enables the request button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        tap(a, R.id.tv_getcode);
        waitForToast("验证码已发送，请注意查看短信");
        tap(a, R.id.btn_title_right);
        // Here the negative button is the skip choice; it leads to the main screen with the login
        // token stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertScreen(MainActivity05.class, waitForNextIntent());
        // The stored token is the one the verify intent carried.
        assertEquals(verify.getStringExtra("token"), mgr.getVal(UniqueKey.TOKEN));
        waitUntil("the push alias", () -> "d13800000002".equals(JPushInterface.getAlias()));
    }

    @Test
    public void forgotPasswordSetsANewOne() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_phone, StandInDriver.PHONE);
        tap(login, R.id.tv_forget);
        Intent forget = nextIntent();
        assertScreen(ForgetGetAuthCodeActivity.class, forget);
        assertEquals("forget", forget.getStringExtra("from"));
        Activity a = open(forget);
        tap(a, R.id.tv_getcode);
        enterCode(a, StandInDriver.PHONE);
        tap(a, R.id.tv_next);
        newPassword(waitForNextIntent(), "forget", "Abc12345");
        // After the change, the original password is refused.
        failedLogin(StandInDriver.PHONE, StandInDriver.PASSWORD);
        assertScreen(MainActivity05.class, logIn(StandInDriver.PHONE, "Abc12345"));
    }

    @Test
    public void phoneCodeAndPasswordRules() throws Exception {
        Intent forget = new Intent(app, ForgetGetAuthCodeActivity.class).putExtra("from", "forget");
        Activity a = open(forget);
        // Rules are checked in order: a 10-digit number fails the 11-digit rule, and an 11-digit
        // number the server has no record of is refused.
        String[][] phones = {{"1380000000", "请输入正确的11位手机号"}, {"13900000000", "该手机号未登记"}};
        for (String[] p : phones) {
            type(a, R.id.et_mobile, p[0]);
            tap(a, R.id.tv_getcode);
            waitForToast(p[1]);
        }
        type(a, R.id.et_mobile, StandInDriver.PHONE);
        tap(a, R.id.tv_getcode);
        String code = enterCode(a, StandInDriver.PHONE);
        // Dropping the first character leaves the code one digit short, and the page refuses it.
        type(a, R.id.et_code, code.substring(1));
        tap(a, R.id.tv_next);
        waitForToast("验证码错误，请重新输入");
        assertNull(nextIntent());
        type(a, R.id.et_code, code);
        tap(a, R.id.tv_next);

        Activity m = open(waitForNextIntent());
        // Passwords must be 6 to 16 digits or letters, so 12345 is too short and 12345_ has a
        // disallowed character. Both fields must also match.
        String[][] pwds = {{"12345", "12345", "密码必须由6-16位数字或大小写英文字母组成"},
                {"123456", "12345_", "密码必须由6-16位数字或大小写英文字母组成"},
                {"123456", "1234567", "两次填写的密码不一致"}};
        for (String[] p : pwds) {
            // Counts toasts rather than matching text, because the first two rows expect the same
            // message and the latest toast would already match it.
            int shown = ShadowToast.shownToastCount();
            type(m, R.id.et_pwd, p[0]);
            type(m, R.id.et_repwd, p[1]);
            tap(m, R.id.tv_modify);
            waitUntil(p[2], () -> ShadowToast.shownToastCount() > shown);
            assertEquals(p[2], ShadowToast.getTextOfLatestToast());
        }

        // a newer code (asked for elsewhere) makes this page's code stale
        new URL(server.appBase() + "v2/messages/sms?telephone=" + StandInDriver.PHONE).openStream().close();
        type(m, R.id.et_pwd, "654321");
        type(m, R.id.et_repwd, "654321");
        tap(m, R.id.tv_modify);
        waitUntil("the expiry notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "页面已过期，请重新获取".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Confirming the expiry notice returns to login. The original password still works
        // afterwards, so the stale page changed nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertScreen(LoginActivity.class, waitForNextIntent());
        pause();
        assertScreen(MainActivity05.class, logIn(StandInDriver.PHONE, StandInDriver.PASSWORD));
    }

    @Test
    public void registerSetsAPasswordAndShowsTheAgreement() throws Exception {
        // The new number cannot log in before it is registered.
        failedLogin(NEW, "123456");
        LoginActivity login = start(LoginActivity.class);
        tap(login, R.id.tv_register);
        Intent register = nextIntent();
        assertScreen(ForgetGetAuthCodeActivity.class, register);
        assertEquals("register", register.getStringExtra("from"));
        Activity a = open(register);

        tap(a, R.id.tv_protocol);
        LicenseActivity license = (LicenseActivity) next();
        String url = shadowOf((android.webkit.WebView) license.findViewById(R.id.webview)).getLastLoadedUrl();
        try (InputStream in = app.getAssets().open(url.replace("file:///android_asset/", ""))) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("用户注册协议"));
        }

        type(a, R.id.et_mobile, NEW);
        tap(a, R.id.tv_getcode);
        enterCode(a, NEW);
        tap(a, R.id.tv_next);
        newPassword(waitForNextIntent(), "register", "654321");
        assertScreen(MainActivity05.class, logIn(NEW, "654321"));
    }
}
