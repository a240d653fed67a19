/*
 * Exercises the two QR scanner flows: binding or unbinding a truck by plate, and signing in or out
 * at a transfer centre by a code,name text. scan encodes a text into a camera preview frame and
 * feeds it to the capture screen's preview callback, so the screen's own decoding runs. Each
 * decoded code opens a confirm screen whose tv_unbind button sends the request. Screens built with
 * keep are tracked in live and destroyed after each test. Results are checked on the next intent,
 * toasts, the server's answer dialog, the stored plate and the records the server received.
 */
package com.talnelin.camel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talnelin.camel.AppTest;
import com.talnelin.camel.R;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.v03.CaptureV2Activity;
import com.talnelin.camel.ui.v03.ViewBindVehicleActivity;
import com.talnelin.camel.ui.v04.WaybillDetailV04;
import com.talnelin.camel.ui.v05.MainActivity05;
import com.talnelin.camel.ui.v05.MessageActivity;
import com.talnelin.camel.ui.v05.MySetting;
import com.talnelin.camel.ui.v05.WaybillManageActivity;
import com.talnelin.camel.ui.v06.ScanSignActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Binding a truck and signing in at a transfer centre: both go through the QR scanner. */
public class ScanJobTest extends AppTest {
    /**
     * JUnit creates a new test instance per test method, so this list holds only the current
     * test's controllers.
     */
    private final List<ActivityController<?>> live = new ArrayList<>();

    /** Screens that register on the event bus are destroyed, so none outlives its test. */
    @After
    public void destroyScreens() {
        for (ActivityController<?> c : live) {
            c.destroy();
        }
    }

    private <T extends Activity> T keep(Class<T> cls, Intent intent) {
        // setup() takes the screen from create through resume and visible before it is returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        live.add(c);
        return c.get();
    }

    /** The camera sees a QR code of the text: an NV21 frame of its preview size goes to the scanner. */
    private static void scan(Activity capture, String text) throws Exception {
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by half-size interleaved chroma, 1.5 bytes per
        // pixel. A 640×480 preview, for example, gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma and mid-grey luma, so with no text the frame is a flat grey
        // picture holding no code.
        Arrays.fill(frame, (byte) 128);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int i = 0; i < size.width * size.height; i++) {
                // Index i maps to column i % width and row i / width. Dark modules get luma 16 and
                // light ones 235, the ends of the video luma range. Only the luma plane is
                // written; chroma stays 128.
                frame[i] = (byte) (qr.get(i % size.width, i / size.width) ? 16 : 235);
            }
        }
        ((Camera.PreviewCallback) capture).onPreviewFrame(frame, camera);
        // Releasing the camera lets the next scan open it again.
        camera.release();
    }

    /** A click after the last one has passed xUtils' 300 ms guard. */
    private static void press(Activity screen, int id) throws InterruptedException {
        Thread.sleep(350);
        click(screen, id);
    }

    /** The message of the dialog that follows the wait dialog. */
    private String answer() {
        waitUntil("the server's answer", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void bindATruckFromMine() throws Exception {
        // Permissions are granted up front so the main and capture screens do not stop at a
        // runtime request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity05 main = keep(MainActivity05.class, logIn());
        // The test waits until the bound plate is stored before opening Mine, whose status line
        // shows it.
        waitUntil("the bound plate", () -> "京A12345".equals(mgr.getVal(UniqueKey.PLATE)));
        GridView grid = main.findViewById(R.id.gridview);
        // Grid entry 3 opens Mine.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        MySetting mine = (MySetting) next();
        assertEquals("已绑定车辆京A12345", text(mine, R.id.tv_bindStatus));

        press(mine, R.id.rela_bindVehicle);
        ViewBindVehicleActivity view = (ViewBindVehicleActivity) next();
        assertEquals("京A12345", text(view, R.id.tv_vehicleNo));
        // tv_unbind is the action button on each confirm screen: here it unbinds, on a scanned
        // plate it binds, and on a centre screen it signs.
        press(view, R.id.tv_unbind);
        mine = (MySetting) open(waitForNextIntent());
        assertEquals("您已解除与车牌号：\n京A12345车辆的绑定", ShadowToast.getTextOfLatestToast());
        assertEquals("未绑定", text(mine, R.id.tv_bindStatus));

        press(mine, R.id.rela_bindVehicle);
        CaptureV2Activity capture = (CaptureV2Activity) next();
        scan(capture, "京B67890");
        // A decoded code finishes the scanner at once.
        assertTrue(capture.isFinishing());
        ViewBindVehicleActivity bind = (ViewBindVehicleActivity) next();
        assertEquals("京B67890", text(bind, R.id.tv_vehicleNo));
        press(bind, R.id.tv_unbind);
        mine = (MySetting) open(waitForNextIntent());
        assertEquals("已绑定车辆京B67890", text(mine, R.id.tv_bindStatus));
    }

    @Test
    public void theBannersShowTheBindingAndLeadToViewingOrScanning() throws Exception {
        logIn();
        WaybillManageActivity list = keep(WaybillManageActivity.class, new Intent(app, WaybillManageActivity.class));
        waitUntil("the list banner", () -> "已绑定：京A12345".equals(text(list, R.id.tv_content)));
        // The bind prompt is hidden while a truck is bound.
        assertEquals(View.GONE, list.findViewById(R.id.tv_bindVehicle).getVisibility());
        press(list, R.id.rela_bind);
        ViewBindVehicleActivity view = (ViewBindVehicleActivity) next();
        assertEquals("京A12345", text(view, R.id.tv_vehicleNo));
        press(view, R.id.tv_unbind);
        Intent back = waitForNextIntent();
        assertEquals(WaybillManageActivity.class.getName(), back.getComponent().getClassName());
        WaybillManageActivity unbound = keep(WaybillManageActivity.class, back);
        waitUntil("the unbound banner", () -> "绑定车辆查看更多运单".equals(text(unbound, R.id.tv_content)));
        assertEquals(View.VISIBLE, unbound.findViewById(R.id.tv_bindVehicle).getVisibility());

        MessageActivity msgs = start(MessageActivity.class);
        waitUntil("the messages banner", () -> "绑定车辆查看更多运单".equals(text(msgs, R.id.tv_content)));
        press(msgs, R.id.rela_bind);
        // With no truck bound, tapping the banner opens nothing; the scanner is reached through
        // tv_bindVehicle.
        assertNull("no truck to view", nextIntent());
        press(msgs, R.id.tv_bindVehicle);
        scan(next(), "沪C24680");
        ViewBindVehicleActivity bind = (ViewBindVehicleActivity) next();
        press(bind, R.id.tv_unbind);
        back = waitForNextIntent();
        // Each flow returns to the screen it started from: the messages list here, the waybill
        // list above.
        assertEquals(MessageActivity.class.getName(), back.getComponent().getClassName());
        Activity bound = open(back);
        waitUntil("the bound banner", () -> "已绑定：沪C24680".equals(text(bound, R.id.tv_content)));
        assertEquals("沪C24680", mgr.getVal(UniqueKey.PLATE));
    }

    @Test
    public void theScannerWaitsForACodeAndAnUnknownPlateGetsTheServersMessage() throws Exception {
        logIn();
        // A stored plate gives a value that the refused bind must leave unchanged.
        mgr.putString(UniqueKey.PLATE, "京A12345");
        CaptureV2Activity capture = start(CaptureV2Activity.class,
                new Intent(app, CaptureV2Activity.class).putExtra(UniqueKey.SCAN.toString(), "FROM_MINE"));
        scan(capture, null);
        assertNull("a frame without a code changes nothing", nextIntent());
        assertFalse(capture.isFinishing());
        scan(capture, "粤Z00000");
        ViewBindVehicleActivity bind = (ViewBindVehicleActivity) next();
        // The scanner delivers one result per open: a later frame starts nothing.
        scan(capture, "京B67890");
        assertNull("one code per scan", nextIntent());

        press(bind, R.id.tv_unbind);
        assertEquals("未找到对应的车辆信息", answer());
        // The confirm screen stays open after the refusal.
        assertFalse(bind.isFinishing());
        assertEquals("京A12345", mgr.getVal(UniqueKey.PLATE));
    }

    @Test
    public void signInOnArrivalFromTheWaybillList() throws Exception {
        logIn();
        WaybillManageActivity list = keep(WaybillManageActivity.class, new Intent(app, WaybillManageActivity.class));
        ListView lv = list.findViewById(android.R.id.list);
        // The list fills from the server, so the test waits for its first row.
        waitUntil("the waybills", () -> lv.getChildCount() > 0);
        lv.getChildAt(0).findViewById(R.id.tv_scan).performClick();
        ScanSignActivity sign = (ScanSignActivity) next();
        press(sign, R.id.tv_arrive_scan);
        // The scanned text is the centre code and name split at the comma; the confirm screen
        // shows the name.
        scan(next(), "BJ01,北京转运中心");
        Activity summit = next();
        assertEquals("北京转运中心", text(summit, R.id.tv_vehicleNo));
        press(summit, R.id.tv_unbind);

        Intent back = waitForNextIntent();
        assertEquals("您已成功签到：北京转运中心", ShadowToast.getTextOfLatestToast());
        assertEquals(WaybillManageActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(0, back.getIntExtra("tab", -1));
        assertTrue(summit.isFinishing());
        // The request carries record_type in for an arrival, the scanned centre code, and the
        // waybill number of the first row.
        Map<String, String> record = server.received("v2/records/").get(0);
        assertEquals("in", record.get("record_type"));
        assertEquals("BJ01", record.get("location_code"));
        assertEquals("537444000101", record.get("trans_number"));
    }

    @Test
    public void signOutReturnsToTheDetailAndAnUnknownCentreGetsTheServersMessage() throws Exception {
        logIn();
        ScanSignActivity sign = start(ScanSignActivity.class, new Intent(app, ScanSignActivity.class)
                .putExtra("trans_number", "537444000101").putExtra("from", "waybill_detail"));
        press(sign, R.id.tv_leave_scan);
        scan(next(), "JN01,济南转运中心");
        Activity summit = next();
        press(summit, R.id.tv_unbind);
        Intent back = waitForNextIntent();
        assertEquals(WaybillDetailV04.class.getName(), back.getComponent().getClassName());
        assertEquals("537444000101", back.getStringExtra("TRANS_NO"));
        assertEquals("out", server.received("v2/records/").get(0).get("record_type"));

        press(sign, R.id.tv_arrive_scan);
        scan(next(), "XX99,未知转运中心");
        Activity unknown = next();
        assertEquals("未知转运中心", text(unknown, R.id.tv_vehicleNo));
        press(unknown, R.id.tv_unbind);
        assertEquals("转运中心不存在", answer());
        assertFalse(unknown.isFinishing());
        // Only the sign-out record is there, so the refused centre added no record.
        assertEquals(1, server.received("v2/records/").size());
    }
}
