/*
 * Base class for Robolectric UI tests of MainActivity. The stub server starts once per class and
 * is reset before each test, and the FileProvider cache is cleared so file URIs point into the
 * current test's folders. Tests call start, drive the screen with click, touch and passGate, and
 * read results through find, dialogOpen, toast and drawingJson. settle or await runs the main
 * looper between steps, and views are looked up by tag on the root first, then in the open
 * dialogs.
 */
package com.briletra.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;
import types.Pair;

/**
 * Runs MainActivity as the host does, with the stub server up, and finds views by their tags on
 * the screen and in open dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public abstract class AppTest {
    /**
     * Set by start and replaced on restart, so restart needs an earlier start.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void resetServer() {
        StubServer.reset();
        // The FileProvider keeps its roots in a static cache; each test has its own files folder.
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    protected MainActivity start() {
        // setup drives create, start and resume; settle then lets the first background loads land.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Starts the activity anew, as after the process was ended. */
    protected MainActivity restart() {
        // The sleep gives background work 300 ms of real time before the new activity starts.
        controller.pause().stop().destroy();
        sleep(300);
        return start();
    }

    /** Runs the main looper, its delayed posts included, while background work finishes. */
    protected void settle() {
        // Eight rounds advance the looper clock by 500 ms each, 4 s in all. Each round also sleeps
        // 40 ms of real time, so work on other threads can post results that the next round runs.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sleep(40);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void await(BooleanSupplier condition) {
        // Polls up to 200 times about 25 ms apart, roughly 5 s. It returns without failing when
        // the condition never holds, so callers must assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep becomes a test failure.
            throw new AssertionError(e);
        }
    }

    protected <T extends View> T find(String tag) {
        View view = activity.root.findViewWithTag(tag);
        // The root is searched first. Dialogs are searched in stack order only while nothing has
        // been found.
        for (Object entry : activity.dialogStack) {
            if (view == null) {
                view = ((Dialog) ((Pair) entry).second).getWindow().getDecorView().findViewWithTag(tag);
            }
        }
        // Fails with the tag as the message when no view carries it.
        assertNotNull(tag, view);
        return (T) view;
    }

    protected void click(String tag) {
        find(tag).performClick();
        settle();
    }

    protected boolean dialogOpen(String name) {
        for (Object entry : activity.dialogStack) {
            // Compares with the name stored first in each dialog stack entry.
            if (((Pair) entry).first.equals(name)) return true;
        }
        return false;
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers the grown-up gate with its right answer. */
    protected void passGate() {
        // The question is read from the content description as three space-separated parts:
        // number, operator, number. "7 - 3" gives 4, and any operator other than + is taken as
        // minus.
        String question = find("gate.question").getContentDescription().toString();
        String[] parts = question.split(" ");
        int a = Integer.parseInt(parts[0]), b = Integer.parseInt(parts[2]);
        int answer = parts[1].equals("+") ? a + b : a - b;
        // The four answer buttons, tagged 0 to 3, are checked by their text; if none shows the
        // answer, the test fails.
        for (int i = 0; i < 4; i++) {
            android.widget.TextView button = find("gate.answer." + i);
            if (button.getText().toString().equals(String.valueOf(answer))) {
                button.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no right answer offered");
    }

    protected void touch(View view, int action, float... xy) {
        // xy holds x, y pairs, one per pointer, with pointer ids 0, 1 and onward; an odd trailing
        // value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
        }
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the view, with its down time and event time both set to now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    protected String drawingJson() throws Exception {
        // Reads the saved drawing file whole as UTF-8, and throws if the file isn't there yet.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "drawing.json").toPath()), StandardCharsets.UTF_8);
    }
}
