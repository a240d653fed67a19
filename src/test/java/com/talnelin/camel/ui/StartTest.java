/*
 * Drives the app's launch path under Robolectric. The launcher intent starts SplashActivity, the
 * main looper is advanced three seconds, and the test then reads the intent the splash started. A
 * first launch goes through ExceptionsActivity to LoginActivity, while a logged-in launch reaches
 * MainActivity05. A splash that is not the task root finishes without starting anything.
 * CamelApplication.onCreate picks up a stored user name into entityName.
 */
package com.talnelin.camel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talnelin.camel.AppTest;
import com.talnelin.camel.R;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.CamelApplication;
import com.talnelin.camel.ui.v05.ExceptionsActivity;
import com.talnelin.camel.ui.v05.MainActivity05;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    /** Taps the launcher icon and lets the splash delay pass; returns the screen the splash opens. */
    private Intent launch() {
        // The intent is the one the package manager resolves for the app's own package, so the
        // manifest's launcher entry is what gets exercised.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(SplashActivity.class, launcher);
        // Idling the main looper for three seconds runs any delayed work the splash posted within
        // that time; the callers' assertions need the next screen to have been started by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return nextIntent();
    }

    @Test
    public void firstStartShowsTheNoticeThenLogin() {
        Intent first = launch();
        assertEquals(ExceptionsActivity.class.getName(), first.getComponent().getClassName());
        ExceptionsActivity notice = (ExceptionsActivity) open(first);
        click(notice, R.id.tv_start);
        assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());

        // The second launch must skip the notice, so tapping tv_start has to leave behind whatever
        // the splash checks on the next start.
        assertEquals("a second start goes to login", LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void loggedInStartGoesToTheMainScreen() {
        logIn();
        assertEquals(MainActivity05.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aTapOnTheIconWhileTheAppRunsOpensNoSecondScreen() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher);
        // Marking the splash as not the task root makes it behave like a tap on an app that is
        // already running; it is set before setup so it is in place when the activity is created.
        shadowOf(splash.get()).setIsTaskRoot(false);
        splash.setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.get().isFinishing());
        assertNull("the running task comes back as it was", nextIntent());
    }

    @Test
    public void aStartWithAStoredUserTracksThatUser() {
        mgr.putString(UniqueKey.APP_USER_NAME, StandInDriver.PHONE);
        CamelApplication camel = (CamelApplication) app;
        // onCreate is called again by hand after the name is stored, so the application reads it
        // as a fresh process would.
        camel.onCreate(); // the app's process starts with the user name stored
        assertEquals("fence, latest-point and cache queries name the user", StandInDriver.PHONE, camel.entityName);
    }
}
