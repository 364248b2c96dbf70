/*
 * Exercises the settings screen and the screens around it on a live activity: toolbar side, paper
 * opacity, the timed break reminder, the arithmetic gate in front of outside links, link intents,
 * back navigation, and state kept across recreation. Time moves forward through the main looper's
 * idleFor. Settings are checked again after restart() or controller.recreate() to show that they
 * persist. Several views have no tag and are reached by their position next to a tagged sibling,
 * so reordering those layouts breaks these tests.
 */
package com.briletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.time.Duration;

import org.junit.Test;

public class SettingsTest extends AppTest {
    /**
     * setProgress alone reports fromUser false. The listener is therefore also called by hand,
     * first as a user change and then as the end of a drag.
     */
    private void progress(String tag, SeekBar bar, int value) {
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Masks the horizontal gravity bits of the undo button's parent with 7: 3 is Gravity.LEFT and
     * 5 is Gravity.RIGHT.
     */
    private int historyGravity() {
        View column = (View) find("canvas.undo").getParent();
        return ((FrameLayout.LayoutParams) column.getLayoutParams()).gravity & 7;
    }

    @Test
    public void toolbarSideMovesTheHistoryColumnAtOnceAndAfterANewStart() {
        start();
        // The history column starts on the left.
        assertEquals(3, historyGravity());
        click("canvas.settings");
        assertTrue(find("settings.dock.left").isSelected());
        click("settings.dock.right");
        assertTrue(find("settings.dock.right").isSelected());
        assertFalse(find("settings.dock.left").isSelected());
        assertEquals(5, historyGravity());
        restart();
        assertEquals(5, historyGravity());
    }

    @Test
    public void opacitySliderSetsThePaperAndOutranksTheDrawing() {
        start();
        click("canvas.settings");
        // Both points fit opacity = 0.05 + progress / 100: 55 gives 0.6 and 0 gives 0.05.
        progress("settings.opacity", find("settings.opacity"), 55);
        assertEquals(0.6f, activity.getDocument().opacity, 0.001f);
        progress("settings.opacity", find("settings.opacity"), 0);
        assertEquals(0.05f, activity.getDocument().opacity, 0.001f);
        // The lowest value survives a restart.
        restart();
        assertEquals(0.05f, activity.getDocument().opacity, 0.001f);
    }

    @Test
    public void breakReminderShowsAfterItsIntervalOnlyWhileOnAndInFront() {
        start();
        // The default interval is 30 minutes: nothing shows at 29, and the dialog appears at 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertFalse(dialogOpen("break"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(dialogOpen("break"));
        click("break.back");
        click("canvas.settings");
        TextView label = null;
        SeekBar interval = null;
        Switch toggle = find("settings.break");
        android.view.ViewGroup column = (android.view.ViewGroup) toggle.getParent();
        // The label and the interval slider have no tags and are the first and second views after
        // the switch.
        label = (TextView) column.getChildAt(column.indexOfChild(toggle) + 1);
        interval = (SeekBar) column.getChildAt(column.indexOfChild(toggle) + 2);
        assertTrue(label.getText().toString().endsWith("30 minutes"));
        // Progress 9 reads 60 minutes and 0 reads 15, which fits 15 + 5 minutes per step: 15 + 9 ×
        // 5 = 60.
        progress("interval", interval, 9);
        assertTrue(label.getText().toString().endsWith("60 minutes"));
        progress("interval", interval, 0);
        assertTrue(label.getText().toString().endsWith("15 minutes"));
        // The shorter interval takes effect without a restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(dialogOpen("break"));
        click("break.back");
        click("settings.back");
        // With the switch off, no reminder comes in 90 minutes. With it on but the activity
        // paused, none comes either.
        toggle.setChecked(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90));
        assertFalse(dialogOpen("break"));
        toggle.setChecked(true);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90));
        assertFalse(dialogOpen("break"));
    }

    @Test
    public void gateAsksAgainOnAWrongAnswerAndRunsTheActionOnTheRightOne() {
        start();
        click("canvas.settings");
        // The about entry is found by a tag that includes its visible label.
        click("settings.about.Official website: sketchpad.example");
        assertTrue(dialogOpen("gate"));
        // The question is read from the content description as "a + b" or "a - b" and solved here,
        // so the loop can pick a wrong answer on purpose.
        String first = find("gate.question").getContentDescription().toString();
        String[] parts = first.split(" ");
        int answer = parts[1].equals("+") ? Integer.parseInt(parts[0]) + Integer.parseInt(parts[2])
                : Integer.parseInt(parts[0]) - Integer.parseInt(parts[2]);
        // Clicks the first of the four buttons whose text is not the answer.
        for (int i = 0; i < 4; i++) {
            TextView button = find("gate.answer." + i);
            if (!button.getText().toString().equals(String.valueOf(answer))) {
                button.performClick();
                break;
            }
        }
        // A wrong answer keeps the gate open with a new question and shows an error line, which is
        // the fifth child of the question's parent.
        assertTrue(dialogOpen("gate"));
        assertNotEquals(first, find("gate.question").getContentDescription().toString());
        assertEquals("That answer is not correct. Please ask a grown-up to try the new question.",
                ((TextView) ((android.view.ViewGroup) find("gate.question").getParent()).getChildAt(4)).getText().toString());
        // A second gate does not open while one is showing.
        click("settings.privacy");
        // Only one gate entry may be in dialogStack after the privacy click.
        assertEquals(1, activity.dialogStack.stream().filter(e -> ((types.Pair) e).first.equals("gate")).count());
        // Passing the gate runs the first gate's action, the website link, not the privacy link
        // that was clicked while it showed.
        passGate();
        assertFalse(dialogOpen("gate"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://doodlenest.example/", opened.getDataString());
    }

    @Test
    public void aGateTapAfterThePauseDoesNothing() {
        start();
        click("canvas.settings");
        click("settings.privacy");
        // The gate stays open across the pause. Tapping every answer afterwards keeps the same
        // question and starts nothing.
        controller.pause();
        String question = find("gate.question").getContentDescription().toString();
        for (int i = 0; i < 4; i++) find("gate.answer." + i).performClick();
        assertTrue(dialogOpen("gate"));
        assertEquals(question, find("gate.question").getContentDescription().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aboutLinksOpenTheirAppsOrSayRetry() {
        start();
        click("canvas.settings");
        click("settings.about.Recommend to friends");
        passGate();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        click("settings.email");
        passGate();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@doodlenest.example", mail.getDataString());
        click("settings.privacy");
        passGate();
        assertEquals("https://doodlenest.example/privacy/", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities(true), Robolectric throws when no activity resolves the intent, so
        // the same privacy link now ends in a Retry toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        click("settings.privacy");
        passGate();
        assertEquals("Retry", toast());
    }

    @Test
    public void backGoesFromBookToLibraryToCanvasAndThenCloses() throws Exception {
        start();
        click("canvas.library");
        click("theme.animals");
        click("book.farm");
        assertEquals("book", activity.screen);
        // The first back uses onBackPressed. The later ones fire the top OnBackInvokedCallback,
        // reached by reflection through the field mActualDispatcher and the method getTopCallback,
        // so they depend on those framework internals.
        activity.onBackPressed();
        settle();
        assertEquals("library", activity.screen);
        Object dispatcher = org.robolectric.util.ReflectionHelpers.getField(activity.getOnBackInvokedDispatcher(), "mActualDispatcher");
        OnBackInvokedCallback callback = org.robolectric.util.ReflectionHelpers.callInstanceMethod(dispatcher, "getTopCallback");
        callback.onBackInvoked();
        settle();
        assertEquals("canvas", activity.screen);
        // Back on the canvas finishes the activity.
        callback.onBackInvoked();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenBookPageAndThemeComeBackAfterRecreation() {
        start();
        click("canvas.library");
        click("theme.animals");
        click("book.farm");
        // Page index 1 is not the default, so restoring it is a real check.
        click("book.next");
        assertEquals(1, activity.pageIndex);
        controller.recreate();
        // recreate builds a new instance, so the field is refreshed before the restored screen,
        // book, page and theme are read.
        activity = controller.get();
        settle();
        assertEquals("book", activity.screen);
        assertEquals("farm", activity.bookId);
        assertEquals(1, activity.pageIndex);
        assertEquals("animals", activity.themeId);
        find("book.title");
    }
}
