/*
 * Tests TimerTaskService's background work after login. A tick sends the v1/online heartbeat and
 * uploads stored finished exceptions and failed fence triggers, which leave the LitePal tables
 * once sent. Submit all sends every finished exception, and screen off and on start and finish
 * KeepAliveActivity while taking and releasing a wake lock. Each test starts with a GPS position
 * and a 42 % battery broadcast, and startFromMain brings the service up the way the main screen
 * does.
 */
package com.talnelin.camel.service;

import static com.talnelin.camel.ui.ExceptionJobTest.finished;
import static com.talnelin.camel.ui.ExceptionJobTest.fix;
import static com.talnelin.camel.ui.ExceptionJobTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.talnelin.camel.AppTest;
import com.talnelin.camel.bean.ExceptionBean;
import com.talnelin.camel.bean.OfflineFenceUploadBean;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.KeepAliveActivity;
import com.talnelin.camel.ui.v05.MainActivity05;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class BackgroundJobTest extends AppTest {
    /**
     * startFromMain waits until TRANS_NUMBER holds this waybill, and the heartbeat must carry it.
     */
    private static final String WAYBILL = "537444000101";
    private ActivityController<MainActivity05> mainCtl;
    private ServiceController<TimerTaskService> timerCtl;

    /** The device: a GPS fix and the battery at 42 % (a sticky broadcast). */
    @Before
    public void device() {
        fix(app, 0, 10);
        // Sticky, so a receiver registered later still gets it at once; level 42 of scale 100 is
        // expected as battery "42" in the heartbeat.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void stopAll() {
        // Either controller is null when a test never built it; the screen-off test has no main
        // screen.
        if (timerCtl != null) {
            timerCtl.destroy();
        }
        if (mainCtl != null) {
            mainCtl.destroy();
        }
    }

    /** Logs in and lets the main screen start the timer service (4 s after it shows); runs the first tick. */
    private void startFromMain() throws InterruptedException {
        Thread.sleep(350); // xUtils' click window, which a click of the test before may still hold
        mainCtl = Robolectric.buildActivity(MainActivity05.class, logIn()).setup();
        waitUntil("the parameters and the waybill under way", () -> !mgr.getVal(UniqueKey.DRAFT_CHECK_CYCLE).isEmpty()
                && WAYBILL.equals(mgr.getVal(UniqueKey.TRANS_NUMBER)));
        // idleFor runs the main screen's 4 s delayed start without 4 real seconds passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent intent = started(app, TimerTaskService.class);
        assertNotNull("the main screen starts the timer service", intent);
        // Robolectric only records startService, so the test builds the service from the recorded
        // intent; startCommand(0, 1) passes flags 0 and startId 1.
        timerCtl = Robolectric.buildService(TimerTaskService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTickSendsTheHeartbeatAndResubmits() throws Exception {
        ExceptionBean first = finished(WAYBILL, "堵车");
        ExceptionBean second = finished(WAYBILL, "缓行");
        OfflineFenceUploadBean f = new OfflineFenceUploadBean(); // a fence trigger whose upload failed
        f.setFenceId("100104080");
        f.setFenceType("enter");
        f.setComtType("1");
        f.save();
        startFromMain();

        // One report, though two finished exceptions are stored: a tick sends one at a time, and
        // the second follows on the next tick.
        waitUntil("the first tick", () -> server.received("v1/online").size() == 1
                && server.received("v2/reports/id").size() == 1 && server.received("v2/fences/id").size() == 1);
        Map<String, String> beat = server.received("v1/online").get(0);
        assertEquals("42", beat.get("battery"));
        assertEquals(WAYBILL, beat.get("trans_number"));
        assertEquals(StandInDriver.PHONE, beat.get("mobile"));
        assertEquals("39726929", beat.get("lat"));
        assertEquals(first.getUuid(), server.received("v2/reports/id").get(0).get("uuid"));
        assertEquals("100104080", server.received("v2/fences/id").get(0).get("fence_id"));
        // Only the sent exception is deleted, so one stays, while the fence table empties.
        waitUntil("the sent ones removed", () -> DataSupport.findAll(ExceptionBean.class).size() == 1
                && DataSupport.findAll(OfflineFenceUploadBean.class).isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // draft_check_interval
        // The second tick sends the remaining exception together with another heartbeat.
        waitUntil("the next tick", () -> server.received("v2/reports/id").size() == 2
                && server.received("v1/online").size() == 2);
        assertEquals(second.getUuid(), server.received("v2/reports/id").get(1).get("uuid"));
        waitUntil("the second removed", () -> DataSupport.findAll(ExceptionBean.class).isEmpty());
    }

    @Test
    public void submitAllSendsEveryFinishedException() throws Exception {
        startFromMain();
        ExceptionBean running = new ExceptionBean(); // the exception under way: no end yet
        running.setUuid("running");
        running.setUrls("");
        running.save();
        finished(WAYBILL, "堵车");
        finished(WAYBILL, "缓行");
        mainCtl.pause().resume(); // the main screen posts "submit all" on every resume
        // Two reports in one pass, not one per tick; the row without an end is not sent.
        waitUntil("both finished ones", () -> server.received("v2/reports/id").size() == 2);
        waitUntil("removed", () -> DataSupport.findAll(ExceptionBean.class).size() == 1);
        // The remaining row is the running one, so only sent, finished rows are deleted.
        assertEquals(running.getUuid(), DataSupport.findAll(ExceptionBean.class).get(0).getUuid());
    }

    @Test
    public void screenOffStartsTheKeepAliveScreenAndScreenOnFinishesIt() {
        // Only created: onCreate alone is enough for the service to react to the screen broadcasts
        // below.
        timerCtl = Robolectric.buildService(TimerTaskService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextIntent();
        assertEquals(KeepAliveActivity.class.getName(), intent.getComponent().getClassName());
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Opened so a real KeepAliveActivity exists for the screen-on broadcast to finish.
        KeepAliveActivity keepAlive = (KeepAliveActivity) open(intent);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keepAlive.isFinishing());
        assertFalse(lock.isHeld());
    }
}
