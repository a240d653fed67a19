package com.talnelin.camel.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talnelin.camel.AppTest;
import com.talnelin.camel.R;
import com.talnelin.camel.ui.v05.ExceptionsActivity;
import com.talnelin.camel.ui.v05.MainActivity05;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends AppTest {

    /** Taps the launcher icon and lets the splash delay pass; returns the screen the splash opens. */
    private Intent launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(SplashActivity.class, launcher);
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

        assertEquals("a second start goes to login", LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void loggedInStartGoesToTheMainScreen() {
        logIn();
        assertEquals(MainActivity05.class.getName(), launch().getComponent().getClassName());
    }
}
