/*
 * Drives the exception-reporting flow end to end under Robolectric against the server that AppTest
 * provides. The flow covers logging in, opening the exception grid from the main screen, filling
 * and submitting a report form with photos, ending the exception by hand or through
 * GPSSpeedService, and resending drafts from DraftBoxActivity. The helpers share the controller
 * fields, which closeScreens tears down after each test. They also rely on AppTest's intent queue:
 * choose and addPhoto read the activity each tap starts through nextIntent, and started drains the
 * queue of started services. Clicks go through tap, which sleeps past the xUtils repeat-click
 * window, and work posted to the main looper runs only when idle or idleFor is called.
 */
package com.talnelin.camel.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talnelin.camel.AppTest;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.ExceptionBean;
import com.talnelin.camel.bean.MsgBean;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.service.GPSSpeedService;
import com.talnelin.camel.stub.StandInServer;
import com.talnelin.camel.ui.v03.ModelOneActivity;
import com.talnelin.camel.ui.v03.ModelTwoActivity;
import com.talnelin.camel.ui.v04.DraftBoxActivity;
import com.talnelin.camel.ui.v04.ExceptionModelOneActivity;
import com.talnelin.camel.ui.v05.ExceptionActivity;
import com.talnelin.camel.ui.v05.MainActivity05;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ExceptionJobTest extends AppTest {
    /**
     * Grid positions of the kinds on the exception screen, passed as the item position to
     * performItemClick; BREAKDOWN to INSPECTION (4 to 6) is looped over as one block. CAMERA and
     * GALLERY are item indices in the photo-source dialog.
     */
    private static final int JAM = 0, WEATHER = 1, ROUND = 3, BREAKDOWN = 4, INSPECTION = 6, CAMERA = 0, GALLERY = 1;
    /**
     * The waybill the server reports as under way for the logged-in driver; openReports waits
     * until the app has stored it.
     */
    private static final String WAYBILL = "537444000101";
    /**
     * The controllers stay null unless a test builds them, so closeScreens tears down only what
     * was opened.
     */
    private ActivityController<MainActivity05> mainCtl;
    private ActivityController<ExceptionActivity> exCtl;
    private ServiceController<GPSSpeedService> speedCtl;

    /** The device: free storage and a GPS fix standing still. */
    @Before
    public void device() {
        // Registers the data directory with 100000 blocks, all of them free and available, so the
        // app finds room to write.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // Standing still (0 km/h) with 10 m accuracy, so a started speed service sees no movement
        // until a test calls fix again.
        fix(app, 0, 10);
        // FileProvider keeps the roots of the first test's data folder in a static cache
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void closeScreens() {
        // Torn down in reverse order of creation: the speed service first, then the exception
        // screen (still resumed, hence pause and stop first), then the main screen.
        if (speedCtl != null) {
            speedCtl.destroy();
        }
        if (exCtl != null) {
            exCtl.pause().stop().destroy();
        }
        if (mainCtl != null) {
            mainCtl.destroy();
        }
    }

    /** The device's last GPS fix: speed in km/h, accuracy in metres. */
    public static void fix(Application app, float kmh, float accuracy) {
        // The coordinates never change, and only speed and accuracy vary, so tests can put a point
        // inside or outside the service's filters.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(39.726929);
        l.setLongitude(116.341745);
        l.setAccuracy(accuracy);
        // Location speed is in metres per second: 25 km/h becomes 25 / 3.6 ≈ 6.94 m/s.
        l.setSpeed(kmh / 3.6f);
        // The app reads this as the last known GPS location, and each call replaces the previous
        // one.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** A finished exception kept on the phone (a draft), without photos. */
    public static ExceptionBean finished(String transNumber, String content) {
        ExceptionBean b = new ExceptionBean();
        // Each draft gets a fresh random uuid, so resends can be matched to their draft by it.
        b.setUuid(UUID.randomUUID().toString());
        b.setTrans_number(transNumber);
        b.setContent(content);
        // An empty path list marks a draft without photos; compare the draft in
        // draftBoxSendsThePhotosLeftAndDraftsWithoutPhotos that is saved with no list set at all.
        b.setUrls("");
        // Started ten minutes (600000 ms) ago and ended now, so the draft counts as finished.
        b.setStart_time(System.currentTimeMillis() - 600000);
        b.setEnd_time(System.currentTimeMillis());
        // Opens LitePal's database, creating its tables if needed, before the first save.
        Connector.getDatabase();
        b.save();
        return b;
    }

    /** The intent of the last service of this class the app started, or null. */
    public static Intent started(Application app, Class<?> cls) {
        Intent found = null;
        // Each call pops one intent, so the loop drains the whole queue and keeps the last match.
        // A second call finds only services started since the first.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            found = cls.getName().equals(i.getComponent().getClassName()) ? i : found;
        }
        return found;
    }

    /** A click on an xUtils-bound view: xUtils drops a second click within 300 ms (real time). */
    private static void tap(Activity activity, int id) throws InterruptedException {
        // 350 ms of real time is just over the 300 ms xUtils window.
        Thread.sleep(350);
        click(activity, id);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in, lets the main screen load the parameters and opens its exception entry. */
    private ExceptionActivity openReports() throws InterruptedException {
        Thread.sleep(350); // the login click, too, may fall in the window of the test before
        // logIn prepares the session and returns the main screen's intent; setup takes the screen
        // through create, start and resume.
        mainCtl = Robolectric.buildActivity(MainActivity05.class, logIn()).setup();
        // The main screen fetches the parameters from the server, and a filled AVERAGE_SPEED shows
        // they arrived, which the speed tests rely on.
        waitUntil("the parameters", () -> !mgr.getVal(UniqueKey.AVERAGE_SPEED).isEmpty());
        ((GridView) mainCtl.get().findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // After entry 0 of the grid starts the exception screen, the main screen is paused, as it
        // would be behind it.
        mainCtl.pause();
        exCtl = Robolectric.buildActivity(ExceptionActivity.class, nextIntent()).setup();
        // Waits until the stored waybill matches, so no kind is chosen before the waybill is
        // known.
        waitUntil("the waybill status", () -> WAYBILL.equals(mgr.getVal(UniqueKey.TRANS_NUMBER)));
        return exCtl.get();
    }

    /** Taps a kind in the grid; returns the screen it opened, or null. */
    private Activity choose(int kind) {
        // Drains activity intents left from earlier steps, so the intent read after the click is
        // the one this choice started.
        while (nextIntent() != null) {
            // only what this choice starts counts
        }
        ((GridView) exCtl.get().findViewById(R.id.gridview)).performItemClick(null, kind, kind);
        idle();
        Intent next = nextIntent();
        // open starts the requested activity, so the caller gets the screen itself.
        return next == null ? null : open(next);
    }

    /** Submits the form and comes back to the exception screen. */
    private void submit(ExceptionModelOneActivity form) throws InterruptedException {
        // The exception screen is paused while the form is in front and resumed once the form
        // finishes, so it runs its resume step as it would on coming back.
        exCtl.pause();
        tap(form, R.id.btn_summit);
        // The form finishes only when its checks pass; a failed check leaves it open with a toast.
        assertTrue(form.isFinishing());
        exCtl.resume();
    }

    private void report(int kind, String text) throws InterruptedException {
        // Only for kinds that open an ExceptionModelOneActivity form, such as JAM and ROUND.
        ExceptionModelOneActivity form = (ExceptionModelOneActivity) choose(kind);
        type(form, R.id.et_input, text);
        submit(form);
    }

    /** Adds a photo in a slot from the camera or the gallery, playing their part; waits until it shows. */
    private void addPhoto(ExceptionModelOneActivity form, int img, int source) throws Exception {
        ImageView view = form.findViewById(img);
        // The current drawable, compared by identity later, because the picture loads after the
        // result returns.
        Object before = view.getDrawable();
        tap(form, img);
        // Picks the source in the dialog; the app then asks for the camera or the gallery, and
        // asked is that request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        Intent asked = nextIntent();
        // For the camera, the test writes the picture in the files folder under the last segment
        // of the EXTRA_OUTPUT URI, where the app looks for it. For the gallery, any readable file
        // will do, because its URI goes back in the result.
        File photo = source == CAMERA
                ? new File(app.getFilesDir(), ((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment())
                : new File(app.getExternalFilesDir(null), "gallery.jpg");
        // A 1600x1200 picture written at JPEG quality 100, so the stored copy can be checked for
        // the app's own compression.
        Bitmap bm = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The camera returns no data, because the picture is already at the output URI; the
        // gallery returns the file's URI as data.
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, source == CAMERA ? null : new Intent().setData(Uri.fromFile(photo)));
        // The photo loads after the result, so the wait ends when the slot shows a new drawable.
        waitUntil("the photo", () -> view.getDrawable() != before);
    }

    /** Presses the positive button of the latest dialog (its click arrives through the main looper). */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message() {
        // Reads the latest alert dialog, so callers reset ShadowAlertDialog first when an older
        // dialog could still be the latest.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static ExceptionBean onlyRow() {
        // Fails the test unless exactly one exception row is stored, then returns it.
        List<ExceptionBean> rows = DataSupport.findAll(ExceptionBean.class);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /** The exception's end as the driver sees it: the message and the notification. */
    private void assertEndTold() {
        // Exactly one message with this title, so an end told twice fails too.
        assertEquals(1, DataSupport.where("title = ?", "异常结束").find(MsgBean.class).size());
        // The notification is looked up by its id, 3.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));
    }

    @Test
    public void reportOpensTheRunningException() throws Exception {
        ExceptionActivity ex = openReports();
        ExceptionModelOneActivity form = (ExceptionModelOneActivity) choose(JAM);
        assertEquals("堵车", text(form, R.id.title));
        // Submitting without a description is refused: a toast appears and the form stays open.
        tap(form, R.id.btn_summit);
        idle();
        assertEquals("请输入描述内容", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Slots 0 and 2 get photos and slot 1 stays empty, so the stored list must skip the gap.
        addPhoto(form, R.id.img0, CAMERA);
        addPhoto(form, R.id.img2, GALLERY);
        type(form, R.id.et_input, "京沪高速堵车");
        submit(form);
        // Submitting the form starts the speed service that times the jam.
        assertNotNull("the speed service", started(app, GPSSpeedService.class));
        assertEquals("堵车中", text(ex, R.id.tv_tip));
        // After 1100 ms of real sleep, pause and resume make the screen show the chronometer
        // again. Because it counts from the wall-clock start, it reads at least a second; the
        // pattern allows up to 00:05 for slow runs.
        Thread.sleep(1100);
        exCtl.pause().resume();
        assertTrue("the timer counts from the start (wall clock)", text(ex, R.id.chronometer).matches("00:0[1-5]"));

        ExceptionBean row = onlyRow();
        assertEquals(WAYBILL, row.getTrans_number());
        assertEquals("京沪高速堵车", row.getContent());
        assertEquals("2000", row.getReport_type());
        // Paths are joined with ';': two photos give two entries, with no empty one for slot 1.
        String[] photos = row.getUrls().split(";");
        assertEquals(2, photos.length);
        for (String p : photos) {
            // compressed, and kept with the app's files: the temp folder is the cache, which the system clears
            assertTrue(p, p.startsWith(app.getFilesDir().getPath()) && new File(p).length() < 200 * 1024);
        }

        // Only one exception runs at a time: choosing again opens nothing and shows a toast.
        assertNull("no second report", choose(JAM));
        assertEquals("上一异常未结束，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noWaybillUnderWayRefusesReports() throws Exception {
        // the same data with the driver's waybill completed
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), UTF_8));
        data.getJSONArray("waybills").getJSONObject(0).put("tp_status", "503");
        // The temp file is deleted when the JVM exits.
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toJSONString().getBytes(UTF_8));
        // The server is restarted so it loads the copy. The property is set for this start only
        // and cleared right after, and the app is then pointed at the new server.
        server.stop();
        System.setProperty("camel.stub.data", file.getPath());
        server = StandInServer.start(0);
        System.clearProperty("camel.stub.data");
        server.pointAppAtIt();

        Thread.sleep(350);
        // No main screen is built here; the exception screen is opened directly, without an
        // intent.
        logIn();
        mgr.putString(UniqueKey.TRANS_NUMBER, WAYBILL); // as left by an earlier run
        exCtl = Robolectric.buildActivity(ExceptionActivity.class).setup();
        // The exception screen empties the stored waybill number once the server reports none
        // under way.
        waitUntil("the waybill status", () -> mgr.getVal(UniqueKey.TRANS_NUMBER).isEmpty());
        assertNull(choose(JAM));
        assertEquals("您当前没有进行中运单，无法进行异常上报", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void breakdownOffersTheDispatchPhoneAndADetourIsNotTimed() throws Exception {
        openReports();
        // Kinds 4, 5 and 6 each open no form; each shows a dialog whose positive button dials the
        // dispatch number.
        for (int kind = BREAKDOWN; kind <= INSPECTION; kind++) {
            assertNull(choose(kind));
            assertTrue(message().contains("请及时与总调联系"));
            confirm();
            Intent dial = nextIntent();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:02100000000", dial.getDataString());
        }

        // ROUND opens the same form as JAM and stores one row.
        report(ROUND, "前方修路绕行");
        assertEquals("绕行中", text(exCtl.get(), R.id.tv_tip));
        assertEquals("2900", onlyRow().getReport_type());
        // Resuming the main screen gives it a chance to start the service as well; started then
        // drains every start queued so far, from the form and from the main screen.
        mainCtl.resume();
        assertNull("neither the form nor the main screen times a detour", started(app, GPSSpeedService.class));
    }

    @Test
    public void endingByHandClosesItOnTheServer() throws Exception {
        ExceptionActivity ex = openReports();
        // The weather form needs a weather choice rather than a description.
        ExceptionModelOneActivity form = (ExceptionModelOneActivity) choose(WEATHER);
        assertEquals("异常天气", text(form, R.id.title));
        tap(form, R.id.btn_summit);
        idle();
        assertEquals("请选择天气状况", ShadowToast.getTextOfLatestToast());
        // Opens the weather list; the content the server later receives is the text of item 1.
        click(form, R.id.rela_event);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        addPhoto(form, R.id.img0, CAMERA);
        submit(form);
        assertEquals("异常天气中", text(ex, R.id.tv_tip));
        assertNotNull(started(app, GPSSpeedService.class));

        // Ending by hand asks for confirmation first.
        tap(ex, R.id.exception_stop);
        confirm();
        // The end is sent to the server in the background, so the test waits for the tip to
        // change.
        waitUntil("the end", () -> "当前无异常".equals(text(ex, R.id.tv_tip)));
        // The first request the server got at this path. photo_urls holds a server-side name of
        // the form p<digits>.jpg, not the local path.
        Map<String, String> r = server.received("v2/reports/id").get(0);
        assertEquals("大雾", r.get("content"));
        assertEquals("2100", r.get("report_type"));
        assertEquals("2", r.get("switch_type"));
        assertNotNull(r.get("end_time"));
        assertTrue("the photo", r.get("photo_urls").matches("p\\d+\\.jpg"));
        // Once the exception has ended, the stored uuid is emptied and the local row deleted.
        assertEquals("", mgr.getVal(UniqueKey.UUID));
        assertTrue(DataSupport.findAll(ExceptionBean.class).isEmpty());
        assertEndTold();
    }

    @Test
    public void draftBoxResendsAnExceptionEndedWithoutTheServer() throws Exception {
        ExceptionActivity ex = openReports();
        ExceptionModelOneActivity form = (ExceptionModelOneActivity) choose(JAM);
        type(form, R.id.et_input, "收费站排队");
        addPhoto(form, R.id.img1, CAMERA);
        submit(form);
        // the app server's address fails (HTTP 404), as when it can't be reached
        System.setProperty("camel.app.server", server.appBase() + "down/");
        tap(ex, R.id.exception_stop);
        confirm();
        // With the server failing, the emptied uuid is the sign that the end ran; the row stays as
        // a draft.
        waitUntil("the end", () -> mgr.getVal(UniqueKey.UUID).isEmpty());
        // Points the app back at the working server before the resend.
        server.pointAppAtIt();
        ExceptionBean draft = onlyRow();
        assertTrue("ended", draft.getEnd_time() > 0);
        assertEquals("当前无异常", text(ex, R.id.tv_tip));
        // The draft mark shows within a second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("the draft mark", View.VISIBLE, ex.findViewById(R.id.red_point).getVisibility());

        // The title bar's right button opens the draft box; next() opens the activity it started.
        tap(ex, R.id.btn_title_right);
        ListView list = next().findViewById(R.id.list);
        // Creates the list's item views so getChildAt returns them.
        shadowOf(list).populateItems();
        View item = list.getChildAt(0);
        // The first content view found in the box belongs to item 0, the only draft.
        assertEquals("收费站排队", text((Activity) list.getContext(), R.id.content));
        ImageView photo = item.findViewById(R.id.img0);
        assertTrue("the photo", photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null);

        // Clears old dialogs so the wait below ends on the reply dialog and not on an earlier one.
        ShadowAlertDialog.reset();
        item.findViewById(R.id.btn_resend).performClick();
        waitUntil("the reply", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("提交成功！", message());
        confirm();
        // After a successful resend, no draft is left.
        assertTrue(DataSupport.findAll(ExceptionBean.class).isEmpty());
        Map<String, String> r = server.received("v2/reports/id").get(0);
        // The resend uses the draft's own uuid, so the server closes the same exception.
        assertEquals(draft.getUuid(), r.get("uuid"));
        assertEquals("2", r.get("switch_type"));
        assertTrue("the photo", r.get("photo_urls").matches("p\\d+\\.jpg"));
    }

    @Test
    public void draftsTheServerRefuses() throws Exception {
        Thread.sleep(350);
        logIn();
        // The box lists done first, so item 0 is done and, once done is gone, unknown.
        ExceptionBean done = finished("537444000001", "运单已完成");
        ExceptionBean unknown = finished("537444009999", "运单不存在");
        ListView list = start(DraftBoxActivity.class).findViewById(R.id.list);
        shadowOf(list).populateItems();

        list.getChildAt(0).findViewById(R.id.btn_resend).performClick();
        // The server's 1308 answer deletes the draft; the wait polls the table for it.
        waitUntil("the waybill closed (1308)", () -> DataSupport.where("uuid = ?", done.getUuid()).find(ExceptionBean.class).isEmpty());

        // The list changed, so its item views are made again, and item 0 is now unknown.
        shadowOf(list).populateItems();
        // Clears old dialogs so the wait sees only the refusal's dialog.
        ShadowAlertDialog.reset();
        list.getChildAt(0).findViewById(R.id.btn_resend).performClick();
        waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("运单不存在", message());
        // This refusal keeps the draft and shows the server's message.
        assertEquals("kept", unknown.getUuid(), onlyRow().getUuid());
    }

    /** The old v03 forms (their v1 endpoint is not on the stand-in server): the photo they require, at submit. */
    @Test
    public void v03FormsKeepThePhotoOverACancelledCameraAndAskForAMissingOne() throws Exception {
        // ModelOneActivity and ModelTwoActivity go through the same steps.
        v03Form(start(ModelOneActivity.class, v03Intent(ModelOneActivity.class, ModelOneActivity.TYPE_TRAFFIC_JAM)));
        v03Form(start(ModelTwoActivity.class, v03Intent(ModelTwoActivity.class, ModelTwoActivity.TYPE_WEATHER)));
    }

    private Intent v03Intent(Class<? extends Activity> cls, String type) {
        // The coordinates match those that fix sets; the form reads type, waybill, position and
        // address from these extras.
        return new Intent(app, cls).putExtra("type", type).putExtra("trans_no", WAYBILL)
                .putExtra("lon", "116.341745").putExtra("lat", "39.726929").putExtra("address", "北京");
    }

    private void v03Form(Activity form) throws Exception {
        // Only ModelOneActivity needs a description.
        if (form instanceof ModelOneActivity) {
            type(form, R.id.et_input, "京沪高速堵车");
        }
        ImageView view = form.findViewById(R.id.img);
        Object before = view.getDrawable();
        tap(form, R.id.img);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(CAMERA);
        Intent asked = nextIntent();
        // The camera's output is written where the app looks for it, as in addPhoto.
        File photo = new File(app.getFilesDir(), ((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, null);
        waitUntil("the photo", () -> view.getDrawable() != before);
        // A second camera attempt is cancelled, and the slot must keep the first photo.
        tap(form, R.id.img);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(CAMERA);
        shadowOf(form).receiveResult(nextIntent(), Activity.RESULT_CANCELED, null);

        // Clears old toasts, so a null latest toast means the submit raised none.
        ShadowToast.reset();
        tap(form, R.id.btn_summit);
        idle();
        assertNull("the earlier photo is sent", ShadowToast.getTextOfLatestToast());
        // Waits for the submit's dialog to close before the second round.
        waitUntil("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());

        // the compressed photo is gone (a cleared temp folder) by the next submit
        new File((String) ReflectionHelpers.getField(form, "imgPath0")).delete();
        // Remembers the last dialog, so a second send would show a new one.
        Dialog sent = ShadowDialog.getLatestDialog();
        tap(form, R.id.btn_summit);
        idle();
        assertEquals("请拍照或选择照片", ShadowToast.getTextOfLatestToast());
        assertSame("nothing sent", sent, ShadowDialog.getLatestDialog());
    }

    @Test
    public void draftBoxSendsThePhotosLeftAndDraftsWithoutPhotos() throws Exception {
        Thread.sleep(350);
        logIn();
        // A small real picture that stays on disk.
        File kept = new File(app.getFilesDir(), "kept.jpg");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExceptionBean one = finished(WAYBILL, "一张照片已删除");
        // deleted.jpg is never written, so only kept.jpg can be sent; the draft is saved again
        // with both paths.
        one.setUrls(new File(app.getFilesDir(), "deleted.jpg").getPath() + ";" + kept.getPath());
        one.save();
        ExceptionBean none = new ExceptionBean(); // a draft stored without a path list
        none.setUuid(UUID.randomUUID().toString());
        none.setTrans_number(WAYBILL);
        none.setContent("没有照片");
        none.setStart_time(System.currentTimeMillis() - 600000);
        none.setEnd_time(System.currentTimeMillis());
        none.save();
        DraftBoxActivity box = start(DraftBoxActivity.class);
        shadowOf((ListView) box.findViewById(R.id.list)).populateItems();

        // The title bar's right button sends every draft in the box.
        click(box, R.id.btn_title_right);
        waitUntil("both sent", () -> server.received("v2/reports/id").size() == 2);
        for (Map<String, String> r : server.received("v2/reports/id")) {
            // The content names the draft in a failure message. The draft with one readable file
            // must send p1.jpg, and the draft without a list must send an empty string.
            assertEquals(r.get("content"), one.getUuid().equals(r.get("uuid")) ? "p1.jpg" : "", r.get("photo_urls"));
        }
    }

    /** Reports a jam and creates the speed service the form started. */
    private void runningJam() throws Exception {
        openReports();
        report(JAM, "堵车");
        // Builds the service from the intent the form started and delivers it with flags 0 and
        // start id 1.
        speedCtl = Robolectric.buildService(GPSSpeedService.class, started(app, GPSSpeedService.class)).create().startCommand(0, 1);
    }

    /** Lets the speed service take n points (one every speed_collect_interval, 5 s). */
    private static void points(int n) {
        // 5 s of looper time per point, so points(20) moves the clock 100 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5L * n));
    }

    @Test
    public void averageSpeedEndsTheException() throws Exception {
        runningJam();
        String uuid = mgr.getVal(UniqueKey.UUID);
        // 20 points at 10 km/h fill the 15-point window with tens.
        fix(app, 10, 10);
        points(20);
        assertEquals("below 15 km/h it runs on", uuid, mgr.getVal(UniqueKey.UUID));
        // Three points at 25 km/h make the last 15 average (12 x 10 + 3 x 25) / 15 = 13 km/h,
        // still under 15.
        fix(app, 25, 10);
        points(3);
        assertEquals("not before the average of 15 points reaches it", uuid, mgr.getVal(UniqueKey.UUID));
        // Ten more make it (2 x 10 + 13 x 25) / 15 = 23 km/h, over 15, so the service ends the
        // exception.
        points(10);
        // The end reaches the server in the background.
        waitUntil("the end", () -> !server.received("v2/reports/id").isEmpty());
        assertEquals("", mgr.getVal(UniqueKey.UUID));
        Map<String, String> r = server.received("v2/reports/id").get(0);
        assertEquals(uuid, r.get("uuid"));
        assertEquals("2", r.get("switch_type"));
        assertNotNull(r.get("end_time"));
        waitUntil("the draft gone", () -> DataSupport.findAll(ExceptionBean.class).isEmpty());
        assertEndTold();
    }

    @Test
    public void speedServiceStartedBeforeItsSettingsAndTheException() throws Exception {
        openReports();
        mgr.putString(UniqueKey.SPEED_GATHER_INTERVAL, ""); // none stored yet: 10 s, 55 km/h, 60 points
        mgr.putString(UniqueKey.AVERAGE_SPEED, "");
        mgr.putString(UniqueKey.ABNORMAL_OFF_SPEED_GATHER_NUMBER, "");
        // Started without an intent, before any exception exists.
        speedCtl = Robolectric.buildService(GPSSpeedService.class).create().startCommand(0, 1);
        // 60 km/h is over the default 55 km/h.
        fix(app, 60, 10);
        report(JAM, "堵车"); // the uuid is stored after the service started
        String uuid = mgr.getVal(UniqueKey.UUID);
        // 550 s is less than the 600 s that 60 points take, so the exception still runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(550));
        assertEquals("60 points, one every 10 s, take 10 minutes", uuid, mgr.getVal(UniqueKey.UUID));
        // 100 s more, 650 s in all, passes the 60th point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        waitUntil("the end", () -> !server.received("v2/reports/id").isEmpty());
        // The service sends the uuid stored after it started, not a value taken when it started.
        assertEquals(uuid, server.received("v2/reports/id").get(0).get("uuid"));
        assertEquals("", mgr.getVal(UniqueKey.UUID));
    }

    @Test
    public void inaccurateOrImplausibleSpeedsDoNotCount() throws Exception {
        runningJam();
        // With 500 m accuracy, the location is too coarse to count.
        fix(app, 60, 500);
        points(20);
        // 150 km/h with good accuracy is a speed too high to count.
        fix(app, 150, 10);
        points(20);
        // GPSSpeedService.speeds is static and holds only counted points, so both rejected
        // locations leave it empty.
        assertEquals(0, GPSSpeedService.speeds.size());
        // With no average formed, the exception keeps running.
        assertFalse(mgr.getVal(UniqueKey.UUID).isEmpty());
    }
}
