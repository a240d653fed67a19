/*
 * Exercises the waybill detail screen and the screens it leads to, against the test server from
 * AppTest. It covers the detail view's fields and collapsible location list, the phone and
 * landscape vehicle-sign dialogs, the event list with its photos and preview, the remark screen,
 * and MapActivity's handover to the Baidu map app. Each test logs in where the server needs it,
 * opens a screen with a waybill number as an extra, and polls with waitUntil until the loaded data
 * shows. Navigation is checked through the intents the screens start, read one at a time in order.
 */
package com.talnelin.camel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.talnelin.camel.AppTest;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.ExceptionBean;
import com.talnelin.camel.ui.common.CamelApplication;
import com.talnelin.camel.ui.v03.MapActivity;
import com.talnelin.camel.ui.v03.PreviewActivity;
import com.talnelin.camel.ui.v03.WaybillEventActivity;
import com.talnelin.camel.ui.v04.DraftBoxActivity;
import com.talnelin.camel.ui.v04.WaybillDetailV04;
import com.talnelin.camel.ui.v05.ExceptionActivity;
import com.talnelin.camel.ui.v05.WaybillRemarkActivity;
import com.talnelin.camel.ui.v06.ScanSignActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7-10 of issue 11: the waybill detail and its remarks, its events and photos, the map. */
public class WaybillDetailJobTest extends AppTest {
    /**
     * The waybill the server data holds under way; its detail screen is expected to show two
     * events.
     */
    private static final String WAYBILL = "537444000101";

    /**
     * The extra key differs between screens: TRANS_NO for the detail and event screens, trans_no
     * for the remark screen.
     */
    private <T extends Activity> T open(Class<T> cls, String key, String waybill) {
        return start(cls, new Intent(app, cls).putExtra(key, waybill));
    }

    /** Clicks a view (waiting out xUtils' 300 ms between clicks) and returns the screen it opened. */
    private Intent clickFor(Activity a, int id, Class<?> expected) throws InterruptedException {
        // 350 ms leaves a 50 ms margin over the 300 ms gap, so the click is not dropped as a
        // repeat.
        Thread.sleep(350);
        click(a, id);
        return nextOf(expected);
    }

    private Intent nextOf(Class<?> expected) {
        Intent next = nextIntent();
        // Fails the test when the next started screen is not of the expected class, so each
        // navigation step is pinned to one target.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String in(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void toastSays(String what) {
        // Waits for the latest toast to match, then resets the toast record so a later check
        // cannot pass on this same toast.
        waitUntil(what, () -> what.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void waybillDetailJob() throws InterruptedException {
        logIn();
        // Consumes the intent left by logging in, so later nextIntent calls see only what this
        // test starts.
        nextIntent();
        WaybillDetailV04 d = open(WaybillDetailV04.class, "TRANS_NO", WAYBILL);
        // The waybill loads asynchronously, so the test polls until the event count reads as
        // expected before reading the other fields.
        waitUntil("the waybill", () -> text(d, R.id.tv_event_count).equals("2条"));
        assertEquals("9807081125281", text(d, R.id.tv_vehicle_sign));
        assertEquals("北京转运中心", text(d, R.id.tv_from_address));
        assertEquals("上海转运中心", text(d, R.id.tv_to_address));
        assertEquals("the stop", "济南市槐荫区齐鲁物流园", text(d, R.id.tv_stop_address));

        // Two location rows are expected; each click on the show button flips the extra rows
        // between visible and gone.
        ViewGroup from = (ViewGroup) d.findViewById(R.id.from_locations);
        assertEquals(2, from.getChildCount());
        click(d, R.id.rela_from_btn_show);
        assertEquals(View.VISIBLE, d.findViewById(R.id.linear_from_more).getVisibility());
        click(d, R.id.rela_from_btn_show);
        assertEquals(View.GONE, d.findViewById(R.id.linear_from_more).getVisibility());

        // The second location row's map link hands its coordinates and address to MapActivity as
        // string extras.
        from.getChildAt(1).findViewById(R.id.tv_map).performClick();
        Intent map = nextOf(MapActivity.class);
        assertEquals("39.853213,116.503341", map.getStringExtra("lat") + "," + map.getStringExtra("lon"));
        assertEquals("北京市朝阳区十八里店物流港", map.getStringExtra("address"));

        click(d, R.id.iv_state_phone);
        // The call button asks first; pressing the positive button and idling the looper lets the
        // dial intent start, with the number as a tel: URI.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:400800,1234", nextIntent().getDataString());

        // Waits out the click gap again, since the phone icon was the last view clicked.
        Thread.sleep(350);
        click(d, R.id.tv_vehicle_sign);
        // Tapping the vehicle sign shows a dialog and turns the screen to landscape; tapping the
        // dialog's rl_dialog area turns it back to portrait and closes it.
        Dialog bar = ShadowDialog.getLatestDialog();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, d.getRequestedOrientation());
        bar.findViewById(R.id.rl_dialog).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, d.getRequestedOrientation());
        assertFalse(bar.isShowing());

        // The event, scan-sign and exception screens each get the waybill number; the scan screen
        // takes it under its own key, trans_number.
        assertEquals(WAYBILL, clickFor(d, R.id.rela_waybill_event, WaybillEventActivity.class).getStringExtra("TRANS_NO"));
        assertEquals(WAYBILL, clickFor(d, R.id.tv_scan, ScanSignActivity.class).getStringExtra("trans_number"));
        assertEquals(WAYBILL, clickFor(d, R.id.btn_title_right, ExceptionActivity.class).getStringExtra("TRANS_NO"));

        // the remarks, in their kinds
        Activity r = open(clickFor(d, R.id.rela_remark, WaybillRemarkActivity.class));
        ViewGroup lines = (ViewGroup) r.findViewById(R.id.ll_line_all);
        // Remarks arrive asynchronously, and the lines group gains children once they have loaded.
        waitUntil("the remarks", () -> lines.getChildCount() > 0);
        // The expected number differs from WAYBILL, so this checks that the field is filled from
        // the remark answer and not from the extra.
        assertEquals("537444000102", text(r, R.id.tv_waybill_no));
        assertEquals("京A1234挂 厢式货车", text(r, R.id.tv_guache) + " " + text(r, R.id.tv_vehicle_type));
        assertEquals("京沪干线", in(lines.getChildAt(0), R.id.content));
        // Seal remarks go into their own group; each row holds a content text and a location text.
        View seal = ((ViewGroup) r.findViewById(R.id.ll_remark_seal_no)).getChildAt(0);
        assertEquals("QF20240506001 网点：北京转运中心", in(seal, R.id.content) + " " + in(seal, R.id.location));
    }

    @Test
    public void finishedOrUnknownWaybillsAndAFailedRequestSaySo() {
        logIn();
        nextIntent();
        // For a finished waybill, the wait ends once its number shows; after that the title-right
        // report button must start nothing.
        WaybillDetailV04 done = open(WaybillDetailV04.class, "TRANS_NO", "537444000001");
        waitUntil("the finished waybill", () -> text(done, R.id.tv_waybillno).endsWith("537444000001"));
        click(done, R.id.btn_title_right);
        assertNull("a finished waybill reports no exception", nextIntent());

        // With an unknown number, no status loads, so the report button stays inert and the screen
        // toasts the missing-waybill message.
        WaybillDetailV04 unknown = open(WaybillDetailV04.class, "TRANS_NO", "999");
        toastSays("未获取到运单信息");
        click(unknown, R.id.btn_title_right);
        assertNull("no status loaded: no report", nextIntent());
        // The event and remark screens are opened with the same unknown number, and each must
        // raise the same toast.
        open(WaybillEventActivity.class, "TRANS_NO", "999");
        toastSays("未获取到运单信息");
        open(WaybillRemarkActivity.class, "trans_no", "999");
        toastSays("未获取到运单信息");

        // With the server stopped, the request fails at the network level, and the remark screen
        // toasts a different message from the missing-waybill one.
        server.stop();
        open(WaybillRemarkActivity.class, "trans_no", WAYBILL);
        toastSays("网络连接失败，请检查网络");
    }

    @Test
    public void eventsWithPhotosJob() throws InterruptedException {
        logIn();
        nextIntent();
        WaybillEventActivity e = open(WaybillEventActivity.class, "TRANS_NO", WAYBILL);
        ListView list = (ListView) e.findViewById(android.R.id.list);
        // Waits until at least two event rows are laid out in the list.
        waitUntil("the events", () -> list.getChildCount() >= 2);
        View row = list.getChildAt(0);
        assertEquals("车签扫描 9807081125281", in(row, R.id.content));
        // The first event has two photos, yet its img2 view is expected to stay gone; the
        // assertion pins that layout.
        assertEquals("two photos", View.GONE, row.findViewById(R.id.img2).getVisibility());
        ImageView photo = (ImageView) row.findViewById(R.id.img1);
        // Picasso batches its answers for 200 ms of the clock
        waitUntil("the photo from v2/media/photo", () -> {
            // Each poll moves the main clock 100 ms, so two polls cover the 200 ms batching
            // window; the photo counts as loaded once its drawable is a bitmap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return photo.getDrawable() instanceof BitmapDrawable;
        });

        // Tapping the photo passes every photo name of the event to the preview as one string
        // joined by ';'.
        photo.performClick();
        Intent preview = nextOf(PreviewActivity.class);
        assertEquals("ev1.png;ev2.png", preview.getStringExtra("photo_url"));
        PreviewActivity p = (PreviewActivity) open(preview);
        // With the two names ev1.png and ev2.png, the preview title is expected to read 2/2.
        assertEquals("2/2", text(p, R.id.title));

        // Saving an ExceptionBean with an end time puts a draft in the local database. Only the
        // event screen opened after this shows the draft link; the one opened earlier keeps it
        // gone.
        ExceptionBean draft = new ExceptionBean();
        draft.setEnd_time(System.currentTimeMillis());
        draft.save();
        WaybillEventActivity again = open(WaybillEventActivity.class, "TRANS_NO", WAYBILL);
        assertEquals(View.GONE, e.findViewById(R.id.rela_warning).getVisibility());
        assertEquals("a draft: the link shows", View.VISIBLE, again.findViewById(R.id.rela_warning).getVisibility());
        // The draft link opens the draft box.
        clickFor(again, R.id.rela_warning, DraftBoxActivity.class);
    }

    @Test
    public void mapJob() throws InterruptedException {
        // MapActivity takes its target as latitude, longitude and address strings and needs no
        // login.
        MapActivity m = start(MapActivity.class, new Intent(app, MapActivity.class).putExtra("lat", "39.726929")
                .putExtra("lon", "116.341745").putExtra("address", "北京市大兴区京南物流园1号"));
        // The map's overlays and status are private fields, read by reflection; one overlay and a
        // status centred on the given point are expected.
        Object map = ((MapView) m.findViewById(R.id.bmapView)).getMap();
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map, "overlays")).size());
        MapStatus at = ReflectionHelpers.getField(map, "mapStatus");
        assertEquals("39.726929,116.341745", at.target.latitude + "," + at.target.longitude);

        // Before the application has a current location, the navigate button only toasts.
        click(m, R.id.btn_summit);
        assertEquals("未获取到当前位置,请点击重试", ShadowToast.getTextOfLatestToast());
        ((CamelApplication) app).setLoc_lat("3.99E7");
        ((CamelApplication) app).setLoc_lon("1.164E8");
        // The application's location is given as strings; the expected origin 39.9,116.4 equals
        // 3.99E7 and 1.164E8 divided by one million. With no map app installed, this tap toasts
        // instead of navigating.
        Thread.sleep(350);
        click(m, R.id.btn_summit);
        assertEquals("no map app", "请安装百度地图", ShadowToast.getTextOfLatestToast());

        // Registering an activity with a VIEW filter for the baidumap scheme lets the package
        // manager resolve the navigation intent, so the third tap hands it over.
        ComponentName mapApp = new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Navi");
        IntentFilter navi = new IntentFilter(Intent.ACTION_VIEW);
        navi.addCategory(Intent.CATEGORY_DEFAULT);
        navi.addDataScheme("baidumap");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mapApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mapApp, navi);
        Thread.sleep(350);
        click(m, R.id.btn_summit);
        String handed = nextIntent().getDataString();
        // Only the prefix is checked: the origin from the application, then the destination from
        // the extras.
        assertTrue(handed, handed.startsWith("baidumap://map/direction?origin=39.9,116.4&destination=39.726929,116.341745"));
    }
}
