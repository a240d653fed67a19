/*
 * Plays the app's launch in one Robolectric test. It starts StandInServer on the port from the
 * camel.port property (0 if unset), prints its base addresses and opens the launcher activity. It
 * then moves the main looper's clock 3 seconds for the splash delay and opens the screen that was
 * started. Each screen is drawn into a PNG named by step number and class, and its visible,
 * non-empty texts or hints are printed in view-tree order.
 */
package com.talnelin.camel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnelin.camel.stub.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The device's part of the start command (README): starts the stand-in server, taps the launcher icon,
 * lets the splash delay pass, and shows each screen reached as a PNG under target/screens and its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("camel.port", 0));
        server.pointAppAtIt();
        System.out.println("stand-in server: " + server.appBase() + " (log server " + server.logBase() + ")");
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            show(1, open(intent));
            // idleFor moves Robolectric's clock instead of waiting, so posts delayed up to 3 s run
            // at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            show(2, open(shadowOf(app).getNextStartedActivity()));
        } finally {
            // Stops the server even when a screen fails to open or draw.
            server.stop();
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void show(int n, Activity activity) throws Exception {
        // Runs pending main-thread work so posted updates are in the views before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, which must be non-zero or createBitmap throws;
        // native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("screen " + n + ": " + activity.getClass().getName() + " -> " + png.getAbsolutePath());
        System.out.println("  texts:" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // An invisible or GONE view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field falls back to its hint, so input boxes still show what they ask for.
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.append(" [").append(text).append(']');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
