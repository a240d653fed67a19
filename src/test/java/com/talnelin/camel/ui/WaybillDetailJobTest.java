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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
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

/** Jobs 7-10 of issue 11: the waybill detail, its events and photos, its remarks, the map. */
public class WaybillDetailJobTest extends AppTest {
    private static final String WAYBILL = "537444000101";

    private <T extends Activity> T open(Class<T> cls, String key, String waybill) {
        return start(cls, new Intent(app, cls).putExtra(key, waybill));
    }

    private Intent clickFor(Activity a, int id, Class<?> expected) {
        click(a, id);
        return nextOf(expected);
    }

    private Intent nextOf(Class<?> expected) {
        Intent next = nextIntent();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void pause() {
        try {
            Thread.sleep(350); // xUtils drops a second click within 300 ms
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void waybillDetailJob() {
        logIn();
        nextIntent();
        WaybillDetailV04 d = open(WaybillDetailV04.class, "TRANS_NO", WAYBILL);
        waitUntil("the waybill", () -> text(d, R.id.tv_event_count).equals("2条"));
        assertEquals("运单号：" + WAYBILL, text(d, R.id.tv_waybillno));
        assertEquals("9807081125281", text(d, R.id.tv_vehicle_sign));
        assertEquals("派车时间：2024-05-06 08:30:00", text(d, R.id.tv_dispatch_time));
        assertEquals("北京转运中心", text(d, R.id.tv_from_address));
        assertEquals("上海转运中心", text(d, R.id.tv_to_address));
        assertEquals("车签发车时间：2024-05-06 09:40:00", text(d, R.id.tv_from_cq_time));
        ViewGroup stops = (ViewGroup) d.findViewById(R.id.linear_container);
        assertEquals(1, stops.getChildCount());
        assertEquals("济南市槐荫区齐鲁物流园", text(d, R.id.tv_stop_address));

        // the origin's two addresses expand and collapse
        ViewGroup from = (ViewGroup) d.findViewById(R.id.from_locations);
        assertEquals(2, from.getChildCount());
        click(d, R.id.rela_from_btn_show);
        assertEquals(View.VISIBLE, d.findViewById(R.id.linear_from_more).getVisibility());
        assertEquals("点击收起全部信息", text(d, R.id.tv_from_show));
        click(d, R.id.rela_from_btn_show);
        assertEquals(View.GONE, d.findViewById(R.id.linear_from_more).getVisibility());

        from.getChildAt(1).findViewById(R.id.tv_map).performClick();
        Intent map = nextOf(MapActivity.class);
        assertEquals("39.853213", map.getStringExtra("lat"));
        assertEquals("116.503341", map.getStringExtra("lon"));
        assertEquals("北京市朝阳区十八里店物流港", map.getStringExtra("address"));

        click(d, R.id.iv_state_phone);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = nextIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400800,1234", dial.getDataString());

        pause();
        click(d, R.id.tv_vehicle_sign);
        Dialog bar = ShadowDialog.getLatestDialog();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, d.getRequestedOrientation());
        assertEquals("9 8 0 7 0 8 1 1 2 5 2 8 1 ", ((android.widget.TextView) bar.findViewById(R.id.tv_bar)).getText().toString());
        bar.findViewById(R.id.rl_dialog).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, d.getRequestedOrientation());
        assertFalse(bar.isShowing());

        pause();
        assertEquals(WAYBILL, clickFor(d, R.id.rela_waybill_event, WaybillEventActivity.class).getStringExtra("TRANS_NO"));
        pause();
        assertEquals(WAYBILL, clickFor(d, R.id.rela_remark, WaybillRemarkActivity.class).getStringExtra("trans_no"));
        pause();
        assertEquals("waybill_detail", clickFor(d, R.id.tv_scan, ScanSignActivity.class).getStringExtra("from"));
        pause();
        assertEquals(WAYBILL, clickFor(d, R.id.btn_title_right, ExceptionActivity.class).getStringExtra("TRANS_NO"));
    }

    @Test
    public void finishedOrUnknownWaybillsAndAFailedRequestSaySo() {
        logIn();
        nextIntent();
        WaybillDetailV04 done = open(WaybillDetailV04.class, "TRANS_NO", "537444000001");
        waitUntil("the finished waybill", () -> text(done, R.id.tv_waybillno).endsWith("537444000001"));
        click(done, R.id.btn_title_right);
        assertNull("a finished waybill reports no exception", nextIntent());

        open(WaybillDetailV04.class, "TRANS_NO", "999");
        waitUntil("the detail's message", () -> "未获取到运单信息".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        WaybillEventActivity events = open(WaybillEventActivity.class, "TRANS_NO", "999");
        waitUntil("the events' message", () -> "未获取到运单信息".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("未获取到运单信息", text(events, R.id.empty_text));
        ShadowToast.reset();
        open(WaybillRemarkActivity.class, "trans_no", "999");
        waitUntil("the remarks' message", () -> "未获取到运单信息".equals(ShadowToast.getTextOfLatestToast()));

        server.stop();
        open(WaybillRemarkActivity.class, "trans_no", WAYBILL);
        waitUntil("the failure", () -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void eventsWithPhotosJob() {
        logIn();
        nextIntent();
        WaybillEventActivity e = open(WaybillEventActivity.class, "TRANS_NO", WAYBILL);
        ListView list = (ListView) e.findViewById(android.R.id.list);
        waitUntil("the events", () -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        assertEquals(2 + list.getFooterViewsCount(), list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("车签扫描 9807081125281", ((android.widget.TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals("操作人：张师傅", ((android.widget.TextView) row.findViewById(R.id.operator)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.img2).getVisibility());
        ImageView photo = (ImageView) row.findViewById(R.id.img1);
        // Picasso batches its answers for 200 ms of the clock
        waitUntil("the photo from v2/media/photo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return photo.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.img0).getVisibility());

        photo.performClick();
        Intent preview = nextOf(PreviewActivity.class);
        assertEquals("ev1.png;ev2.png", preview.getStringExtra("photo_url"));
        PreviewActivity p = (PreviewActivity) open(preview);
        assertEquals("2/2", text(p, R.id.title));
        assertEquals(1, ((ViewPager) p.findViewById(R.id.pager)).getCurrentItem());

        assertEquals("no drafts, no link", View.GONE, e.findViewById(R.id.rela_warning).getVisibility());
        ExceptionBean draft = new ExceptionBean();
        draft.setUuid("u1");
        draft.setEnd_time(System.currentTimeMillis());
        draft.save();
        WaybillEventActivity again = open(WaybillEventActivity.class, "TRANS_NO", WAYBILL);
        assertEquals(View.VISIBLE, again.findViewById(R.id.rela_warning).getVisibility());
        clickFor(again, R.id.rela_warning, DraftBoxActivity.class);
    }

    @Test
    public void remarksJob() {
        logIn();
        nextIntent();
        WaybillRemarkActivity r = open(WaybillRemarkActivity.class, "trans_no", WAYBILL);
        ViewGroup lines = (ViewGroup) r.findViewById(R.id.ll_line_all);
        waitUntil("the remarks", () -> lines.getChildCount() > 0);
        assertEquals("537444000102", text(r, R.id.tv_waybill_no));
        assertEquals(View.VISIBLE, r.findViewById(R.id.ll_waybill_no).getVisibility());
        assertEquals("京A1234挂", text(r, R.id.tv_guache));
        assertEquals("厢式货车", text(r, R.id.tv_vehicle_type));
        assertEquals(View.VISIBLE, r.findViewById(R.id.iv_vehicle_type).getVisibility());
        assertEquals("京沪干线", ((android.widget.TextView) lines.getChildAt(0).findViewById(R.id.content)).getText().toString());
        View seal = ((ViewGroup) r.findViewById(R.id.ll_remark_seal_no)).getChildAt(0);
        assertEquals("QF20240506001", ((android.widget.TextView) seal.findViewById(R.id.content)).getText().toString());
        assertEquals("网点：北京转运中心", ((android.widget.TextView) seal.findViewById(R.id.location)).getText().toString());
        View sign = ((ViewGroup) r.findViewById(R.id.ll_remark_car_sign)).getChildAt(0);
        assertEquals("9807081125281", ((android.widget.TextView) sign.findViewById(R.id.content)).getText().toString());
        View note = ((ViewGroup) r.findViewById(R.id.ll_remark_remark)).getChildAt(0);
        assertEquals("易碎品，轻拿轻放", ((android.widget.TextView) note.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void mapJob() {
        Intent i = new Intent(app, MapActivity.class).putExtra("lat", "39.726929").putExtra("lon", "116.341745")
                .putExtra("address", "北京市大兴区京南物流园1号");
        MapActivity m = start(MapActivity.class, i);
        BaiduMap map = ((MapView) m.findViewById(R.id.bmapView)).getMap();
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map, "overlays")).size());
        MapStatus at = ReflectionHelpers.getField(map, "mapStatus");
        assertEquals(39.726929, at.target.latitude, 1e-9);
        assertEquals(116.341745, at.target.longitude, 1e-9);

        click(m, R.id.btn_summit);
        assertEquals("no location yet", "未获取到当前位置,请点击重试", ShadowToast.getTextOfLatestToast());
        CamelApplication camel = (CamelApplication) app;
        camel.setLoc_lat("3.99E7");
        camel.setLoc_lon("1.164E8");
        pause();
        click(m, R.id.btn_summit);
        assertEquals("请安装百度地图", ShadowToast.getTextOfLatestToast());
        assertNull(nextIntent());

        ComponentName mapApp = new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Navi");
        IntentFilter navi = new IntentFilter(Intent.ACTION_VIEW);
        navi.addCategory(Intent.CATEGORY_DEFAULT);
        navi.addDataScheme("baidumap");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mapApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mapApp, navi);
        pause();
        click(m, R.id.btn_summit);
        Intent handed = nextIntent();
        assertTrue(handed.getDataString(), handed.getDataString().startsWith(
                "baidumap://map/direction?origin=39.9,116.4&destination=39.726929,116.341745"));
    }
}
