/*
 * Tests the waybill management screen and its two list fragments. It covers the under-way list
 * with its vehicle banner, the finished list with paging and pull-to-refresh, the brightness
 * button, a driver with no truck or waybills, and the current waybill's fences and check-in.
 * Screens are built through a Robolectric ActivityController kept in a field, and closeScreen
 * takes that screen down and clears LBSTraceClient.SERVER_FENCES after each test. Asynchronous
 * loads are awaited by polling; passUntil also advances the main looper's clock so timed work
 * runs. One test hosts FragWaybill alone in a plain FragmentActivity to check its pager after its
 * view is rebuilt.
 */
package com.talnelin.camel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.api.fence.CreateFenceRequest;
import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;
import com.talnelin.camel.AppTest;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.FragListResponse;
import com.talnelin.camel.bean.OfflineFenceUploadBean;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.v03.CaptureV2Activity;
import com.talnelin.camel.ui.v03.FragWaybill;
import com.talnelin.camel.ui.v04.WaybillDetailV04;
import com.talnelin.camel.ui.v05.FragCompleted05;
import com.talnelin.camel.ui.v05.WaybillManageActivity;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 6 of issue 11: the waybill lists, their banner, and the current waybill's fences. */
public class WaybillJobTest extends AppTest {
    /**
     * Kept so closeScreen can pause, stop and destroy the screen; it stays null in tests that
     * never open the lists.
     */
    private ActivityController<WaybillManageActivity> screen;

    @After
    public void closeScreen() {
        // SERVER_FENCES is static, so it is cleared after every test; otherwise the next test
        // would see the fences this one added.
        LBSTraceClient.SERVER_FENCES.clear();
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private WaybillManageActivity openLists() {
        // setup runs the activity through create, start and resume before its fragments are looked
        // up.
        screen = Robolectric.buildActivity(WaybillManageActivity.class).setup();
        return screen.get();
    }

    private Fragment tab(int index) {
        // The tests use index 0 as the under-way list and index 1 as the finished list, relying on
        // the fragment manager's order.
        return screen.get().getSupportFragmentManager().getFragments().get(index);
    }

    private static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    private static int rows(Fragment f) {
        ListView lv = list(f);
        // Footer views are included in getCount, so they are subtracted to count data rows; an
        // empty list gives 0.
        return lv.getCount() - lv.getFooterViewsCount();
    }

    private static FragListResponse.Item row(Fragment f, int i) {
        // Rows are read back as FragListResponse.Item by adapter position.
        return (FragListResponse.Item) list(f).getItemAtPosition(i);
    }

    /** Runs the clock on in steps, as time passes on the phone, until the condition holds. */
    private void passUntil(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // Each poll advances the main looper 500 ms, so posted delays and timers fire while
            // the condition is awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    private void standAt(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // The fix is stamped with the current time and delivered through the shadow location
        // manager.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    private static void fenceInTheCloud(long id, double lat, double lon) {
        // Stores a circle fence request named checkin, centred on the given point in bd09ll
        // coordinates, under the given id.
        LBSTraceClient.SERVER_FENCES.put(id, CreateFenceRequest.buildLocalCircleRequest(0, 0, "checkin", null,
                new LatLng(lat, lon), 500, 0, CoordType.bd09ll));
    }

    @Test
    public void waybillListsJob() {
        logIn();
        nextIntent();
        WaybillManageActivity a = openLists();
        Fragment underWay = tab(0);
        // Exactly one waybill is under way for the default driver.
        waitUntil("the waybills under way", () -> rows(underWay) == 1);
        // Clicking the first row opens the detail with that row's number under TRANS_NO.
        list(underWay).performItemClick(list(underWay).getChildAt(0), 0, 0);
        assertEquals("537444000101", nextIntent().getStringExtra("TRANS_NO"));
        // The banner is awaited separately, since it may fill in after the list.
        waitUntil("the banner", () -> text(a, R.id.tv_content).equals("已绑定：京A12345"));
        click(a, R.id.rela_bind);
        assertEquals("FROM_VIEW", nextIntent().getStringExtra(UniqueKey.BIND.toString()));

        click(a, R.id.tab1);
        Fragment done = tab(1);
        ListView lv = list(done);
        // The first page holds 20 rows; selecting row 19 reaches the end and loads a second page
        // of one row, so the total becomes 20 plus 1, or 21.
        waitUntil("the first page of finished waybills", () -> rows(done) >= 20);
        lv.setSelection(19);
        waitUntil("the second page, at the end of the list", () -> rows(done) == 21);
        assertEquals("537444000021", row(done, 20).trans_number);

        lv.setSelection(0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) done.getView().findViewById(R.id.swipe_container);
        // Refreshing is switched on by hand and onRefresh called directly, as a swipe would do;
        // the wait ends when the fragment switches the spinner off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) done).onRefresh();
        waitUntil("the list reloaded from its first page", () -> !swipe.isRefreshing());
        // After the refresh, the list is back to its first page: 20 rows starting at 537444000001.
        assertEquals(20, rows(done));
        assertEquals("537444000001", row(done, 0).trans_number);

        // Position 1 is the second waybill, so the detail opens with 537444000002.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent detail = nextIntent();
        assertEquals(WaybillDetailV04.class.getName(), detail.getComponent().getClassName());
        assertEquals("537444000002", detail.getStringExtra("TRANS_NO"));
        // Paging must still work after a refresh, so scrolling to the end must bring back the 21st
        // row.
        lv.setSelection(19);
        waitUntil("the second page again, after the refresh", () -> rows(done) == 21);
    }

    /** The old v03 waybill fragment, hosted as a screen would: its pages come back with its view. */
    @Test
    public void v03WaybillFragmentShowsItsPagesAgainWhenItsViewIsRecreated() {
        logIn();
        nextIntent();
        // A bare FragmentActivity hosts the fragment, with a tab extra of 0 on its intent.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class,
                new Intent(app, FragmentActivity.class).putExtra("tab", 0)).setup();
        FragmentManager fm = host.get().getSupportFragmentManager();
        FragWaybill waybills = new FragWaybill();
        fm.beginTransaction().add(android.R.id.content, waybills).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // another screen's fragment over it, then back
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        // executePendingTransactions runs the replace at once; popping the back stack then
        // rebuilds the waybill fragment's view.
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) waybills.getView().findViewById(R.id.pager);
        // The rebuilt pager must hold both page views, and its adapter must count two pages.
        assertEquals("both pages in the new pager", 2, pager.getChildCount());
        assertEquals(2, pager.getAdapter().getCount());
        host.pause().stop().destroy();
    }

    @Test
    public void brightnessButtonGivesBackTheDriversSetting() {
        ContentResolver cr = app.getContentResolver();
        // The driver's own setting is automatic mode with brightness 80.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 80);
        logIn();
        nextIntent();
        WaybillManageActivity a = openLists();
        click(a, R.id.btnRight);
        // The first tap sets brightness to 150 and keeps the screen on.
        assertEquals("the first tap brightens", 150, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertTrue(a.findViewById(R.id.btnRight).getKeepScreenOn());
        // The second tap gives back both the mode and the level that were in place before the
        // first tap.
        click(a, R.id.btnRight);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(80, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    @Test
    public void finishedListRebuiltByThePagerKeepsOneRefreshReceiver() {
        logIn();
        nextIntent();
        openLists();
        Fragment done = tab(1);
        // what the pager does with a page it drops and takes back
        FragmentManager fm = screen.get().getSupportFragmentManager();
        // Detaching and attaching rebuilds the fragment's view; exactly one receiver whose class
        // is nested in FragCompleted05 may stay registered afterwards.
        fm.beginTransaction().detach(done).commitNow();
        fm.beginTransaction().attach(done).commitNow();
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == FragCompleted05.class).count());
    }

    @Test
    public void aDriverWithoutTruckOrWaybillsIsToldSo() {
        // the data's second driver has neither a truck nor a waybill; his SMS step is the login job's
        mgr.putString(UniqueKey.TOKEN, logIn("13800000002", StandInDriver.PASSWORD).getStringExtra("token"));
        // The token stored just above belongs to the second driver, so the lists load that
        // driver's data.
        WaybillManageActivity a = openLists();
        Fragment underWay = tab(0);
        // Without a truck, the banner asks to bind one, and the list shows its empty text with no
        // rows.
        waitUntil("the bind banner", () -> text(a, R.id.tv_content).equals("绑定车辆查看更多运单"));
        waitUntil("the empty list", () -> "您还没有相关运单".equals(
                ((TextView) underWay.getView().findViewById(R.id.empty_text)).getText().toString()));
        assertEquals(0, rows(underWay));

        // The bind link opens the scanner, tagged with FROM_WAYBILLMANAGE under the SCAN key.
        click(a, R.id.tv_bindVehicle);
        Intent scan = nextIntent();
        assertEquals(CaptureV2Activity.class.getName(), scan.getComponent().getClassName());
        assertEquals("FROM_WAYBILLMANAGE", scan.getStringExtra(UniqueKey.SCAN.toString()));
    }

    @Test
    public void currentWaybillGetsItsFencesAndChecksIn() {
        // the phone stands at the origin; Baidu's cloud holds the two check-in fences of the data's fence_ids
        standAt(39.726929, 116.341745);
        // The two ids are those of the waybill's check-in fences; the first sits on the phone's
        // current point.
        fenceInTheCloud(100104080L, 39.726929, 116.341745);
        fenceInTheCloud(100279064L, 39.853213, 116.503341);
        logIn();
        nextIntent();
        openLists();
        Fragment underWay = tab(0);
        // The offline fence tag joins the current waybill number and the driver's phone with an
        // underscore.
        waitUntil("the offline fences", () -> mgr.getVal(UniqueKey.OFFLINE_FENCE_TAG).equals("537444000101_13800000001"));
        // By this time, exactly one online heartbeat and one version check are expected at the
        // server.
        waitUntil("the heartbeat and version", () -> server.received("v1/online").size() == 1
                && server.received("v1/version_info").size() == 1);

        // Standing inside the origin fence, the waybill's status in the list changes to 300.
        waitUntil("the check-in: under way at 300", () -> rows(underWay) == 1 && row(underWay, 0).tp_status.equals("300"));
        // The record upload may wait on a timer, so the clock is advanced while waiting for it.
        passUntil("the origin fence's record", () -> server.received("v2/fences/id").size() == 1);
        Map<String, String> record = server.received("v2/fences/id").get(0);
        // The record names the fence as the waybill number plus _1, with action 1 and trigger type
        // 1.
        assertEquals("537444000101_1 entered (1), local (1)", record.get("fence_name") + " entered (" + record.get("action")
                + "), local (" + record.get("trigger_type") + ")");

        // a record the server cannot take is kept for the timer service
        server.stop();
        // With the server down, moving to a new point produces records that cannot be sent; two
        // are kept in the OfflineFenceUploadBean table, one of them for fence _2.
        standAt(36.651216, 116.932413);
        passUntil("records kept offline", () -> DataSupport.findAll(OfflineFenceUploadBean.class).size() == 2);
        assertEquals(1, DataSupport.where("fenceName = ?", "537444000101_2").find(OfflineFenceUploadBean.class).size());
    }
}
