/*
 * Builds MainActivity under Robolectric with native graphics on a 400 by 800 dp screen, lets it
 * settle, and opens the library if asked. It then draws the decor view into a bitmap and saves it
 * as a PNG named after the current screen. The stub server starts before the activity, so the
 * activity's first loads reach it.
 */
package com.briletra.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/**
 * The start command: plays the Android host for MainActivity, with the stub server running, and
 * writes what the window shows to target/start-SCREEN.png. -Dscreen=library opens the library.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        if ("library".equals(System.getProperty("screen"))) {
            activity.root.findViewWithTag("canvas.library").performClick();
            settle();
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The name uses activity.screen after the optional click, so it changes only if that click
        // moved to another screen.
        File png = new File("target/start-" + activity.screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The " + activity.screen + " screen shows; picture: " + png.getAbsolutePath());
    }

    /** Lets the main looper run while background loads finish. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of idle, each followed by a 100 ms sleep, give about three seconds for
        // other threads to post their results before the next idle runs them.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
