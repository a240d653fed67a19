/*
 * Checks the driver's Mine screens. The settings and account screens show the name and an avatar
 * fetched from the server. The QR code screen encodes the phone and a timestamp, and the about
 * screen shows the version. decode reads the QR bitmap back with ZXing as a scanner would, and
 * qrTime checks its phone_seconds text against the current clock, so assertions rest on the
 * encoded content. Waits advance the looper clock for Picasso and the refresh label, and sleep on
 * the real clock for network replies and the click guard.
 */
package com.talnelin.camel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talnelin.camel.AppTest;
import com.talnelin.camel.R;
import com.talnelin.camel.ui.v03.AboutUsActivity;
import com.talnelin.camel.ui.v03.MyAccountActivity;
import com.talnelin.camel.ui.v05.MyQRCodeActivity;
import com.talnelin.camel.ui.v05.MySetting;

import java.time.Duration;

import org.junit.Test;

public class MineJobTest extends AppTest {

    /** What a dispatcher's scanner reads from the QR code on the screen. */
    static String decode(Activity qr) {
        try {
            Bitmap bm = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
            // getPixels fills a row-major ARGB array with a stride equal to the width, the layout
            // RGBLuminanceSource takes.
            int[] px = new int[bm.getWidth() * bm.getHeight()];
            bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
        } catch (Exception e) {
            // Any failure becomes an AssertionError, from a non-bitmap drawable to ZXing finding
            // no code, so callers and lambdas need no checked-exception handling.
            throw new AssertionError(e);
        }
    }

    /** Waits for the driver's avatar from the server (Picasso delivers in batches, on the looper clock). */
    private void assertAvatar(Activity screen) {
        ImageView head = screen.findViewById(R.id.head);
        waitUntil("the avatar", () -> {
            // Each poll moves the looper clock on by 250 ms before checking the drawable again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return head.getDrawable() instanceof BitmapDrawable;
        });
        // The 16 px width ties the drawable to the expected avatar image.
        assertEquals(16, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
    }

    /** The time the QR code carries, checked against the driver and the clock. */
    private long qrTime(Activity qr) {
        // The text is the phone and epoch seconds joined by an underscore. A time t passes only if
        // it lies within 120 s either way of System.currentTimeMillis() / 1000.
        String[] got = decode(qr).split("_");
        assertEquals(StandInDriver.PHONE, got[0]);
        long t = Long.parseLong(got[1]);
        assertTrue("server time " + t, Math.abs(t - System.currentTimeMillis() / 1000) < 120);
        return t;
    }

    private static void pause() throws InterruptedException {
        // Sleeps past the 300 ms click guard, measured on the real clock, before the next click.
        Thread.sleep(350);
    }

    @Test
    public void mineShowsTheDriverAccountQrCodeAndVersion() throws Exception {
        logIn();
        MySetting mine = start(MySetting.class);
        assertEquals("张师傅", text(mine, R.id.name));
        assertAvatar(mine);

        click(mine, R.id.rela_edit_myinfo);
        MyAccountActivity account = (MyAccountActivity) next();
        assertEquals("张师傅", text(account, R.id.name));
        assertEquals(StandInDriver.PHONE, text(account, R.id.tv_mobile));
        assertAvatar(account);

        pause();
        click(mine, R.id.rela_my_qrcode);
        MyQRCodeActivity qr = (MyQRCodeActivity) next();
        assertEquals("张师傅", text(qr, R.id.name));
        // The test treats a decoded text without a dot as carrying the server time, and waits for
        // it before checking.
        waitUntil("the server time", () -> !decode(qr).contains("."));
        qrTime(qr);

        pause();
        click(mine, R.id.rela_aboutus);
        AboutUsActivity about = (AboutUsActivity) next();
        assertEquals("版本号：V1.0", text(about, R.id.tv));
    }

    @Test
    public void myQrCodeCarriesTheCurrentTimeWithoutTheServerTime() throws Exception {
        logIn();
        // With the server stopped, the time request cannot succeed. The 500 ms real sleep and
        // idle() let that outcome reach the screen, yet the QR code must still hold a time within
        // 120 s of now.
        server.stop();
        MyQRCodeActivity qr = start(MyQRCodeActivity.class);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        qrTime(qr);
    }

    @Test
    public void myQrCodeRefreshesOnTapOnceTheLastOneSettled() throws Exception {
        logIn();
        MyQRCodeActivity qr = start(MyQRCodeActivity.class);
        waitUntil("the server time", () -> !decode(qr).contains("."));
        long first = qrTime(qr);
        // This is the label text before any tap, kept to show that an ignored tap leaves it
        // unchanged.
        String idle = text(qr, R.id.tv_refresh);

        pause();
        click(qr, R.id.rela_refresh);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a tap within 1.5 s of the last time is ignored", idle, text(qr, R.id.tv_refresh));

        // Advancing the looper by UPDATE_TIME returns the label to the instruction text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyQRCodeActivity.UPDATE_TIME));
        assertEquals("调度员扫二维码，进行时间记录", text(qr, R.id.tv_refresh));
        // Since first was read, the real sleeps add 350 + 500 + 1000 = 1850 ms, past 1.5 s. The 1
        // s gap also makes the new seconds value larger than first.
        Thread.sleep(1000);
        click(qr, R.id.rela_refresh);
        waitUntil("the new time", () -> "已更新".equals(text(qr, R.id.tv_refresh)));
        assertTrue(qrTime(qr) > first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyQRCodeActivity.UPDATE_TIME));
        assertEquals("调度员扫二维码，进行时间记录", text(qr, R.id.tv_refresh));
    }
}
