/*
 * Base of the Robolectric job tests. Before each test it lets the click window pass, starts
 * StandInServer on port 0, points the app at it and makes an AccountMgr on the test Application;
 * after each test it stops the server. Helpers start activities, take the intents the app fires,
 * type into and click views, and run the main looper until a condition holds. logIn joins them to
 * pass the login screen.
 */
package com.talnelin.camel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talnelin.camel.logic.AccountMgr;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.stub.StandInServer;
import com.talnelin.camel.ui.LoginActivity;
import com.talnelin.camel.ui.v05.MainActivity05;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the job tests: the stand-in server on loopback, and the device's part (starting screens, waiting). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected Application app;
    protected AccountMgr mgr;

    /** xUtils drops a click within 300 ms (real time) of the one before, whichever test made it. */
    private static long lastClick;

    @Before
    public void startServer() throws InterruptedException {
        // Keeps this test's first click clear of a click the previous test made within the window.
        Thread.sleep(350);
        server = StandInServer.start(0);
        server.pointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        mgr = new AccountMgr(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is shown and
        // resumed when returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    /** The intent of the next screen the app started, or null. */
    protected Intent nextIntent() {
        // Each call removes the intent it returns, so the next call gets the following one or
        // null.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the next screen the app asked for, as Android would. */
    protected Activity next() {
        return open(nextIntent());
    }

    protected Activity open(Intent intent) {
        assertNotNull("no screen was started", intent);
        try {
            // Needs an explicit intent; the class named by its component is started with the same
            // intent so the extras reach it.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return start(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (where loopj answers arrive) until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // Uses a real-clock limit, since server answers come over the network in real time. Idling
        // the looper runs whatever has arrived, and the 10 ms sleep gives the rest time to come.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Intent waitForNextIntent() {
        final Intent[] found = new Intent[1];
        // The lambda keeps the intent it takes, since nextIntent removes it and a second call
        // would not return it.
        waitUntil("a screen to start", () -> (found[0] = nextIntent()) != null);
        return found[0];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    protected static void click(Activity activity, int id) {
        // e.g. last click at 1000 ms and now 1200 ms gives a 150 ms sleep, keeping clicks 350 ms
        // apart, over xUtils' 300 ms.
        long wait = lastClick + 350 - System.currentTimeMillis();
        try {
            Thread.sleep(Math.max(0, wait));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        activity.findViewById(id).performClick();
        lastClick = System.currentTimeMillis();
    }

    /** Logs in through the login screen; returns the main screen's intent. */
    protected Intent logIn(String phone, String password) {
        mgr.putString(UniqueKey.FIRST_LOGIN, "1");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pwd, password);
        click(login, R.id.tv_login);
        Intent main = waitForNextIntent();
        assertNotNull(main);
        return main;
    }

    protected Intent logIn() {
        Intent main = logIn(StandInDriver.PHONE, StandInDriver.PASSWORD);
        // Names the screen login reached, so a failed login shows where it went instead of a bare
        // assertion.
        if (!MainActivity05.class.getName().equals(main.getComponent().getClassName())) {
            fail("login led to " + main.getComponent());
        }
        return main;
    }

    /** The driver the stand-in server's data knows. */
    protected interface StandInDriver {
        String PHONE = "13800000001";
        String PASSWORD = "123456";
    }
}
