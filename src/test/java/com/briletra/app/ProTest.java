/*
 * Drives the Pro dialog through AppTest's helpers against StubServer, whose payments answers
 * default to an unpaid user. Each test opens the dialog with openPro, then clicks its buttons and
 * checks the dialog texts, the intents started, the requests the server saw and
 * billing.hasEntitlement(). Tests that change the server's answers or failing hosts do so before
 * openPro, so the first check already sees the change. One test clears the failure midway to show
 * that retry recovers.
 */
package com.briletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

public class ProTest extends AppTest {
    /**
     * Every test starts here. The await on billing.checking comes before settle, so the assertions
     * that follow read the dialog only after that check has ended.
     */
    private void openPro() {
        start();
        click("canvas.settings");
        click("settings.pro");
        passGate();
        await(() -> !activity.billing.checking);
        settle();
    }

    private String text(String tag) {
        return ((TextView) find(tag)).getText().toString();
    }

    @Test
    public void proDialogShowsTheCheckedPriceAndNeverProForAnUnpaidUser() {
        openPro();
        assertTrue(dialogOpen("pro"));
        // The price text is built from the stub's product answer, whose displayPrice is $2.99.
        assertEquals("Unlock Pro \u00b7 $2.99", text("pro.buy"));
        assertEquals("Become a Pro user", text("pro.status"));
        assertFalse(activity.billing.hasEntitlement());
    }

    @Test
    public void unlockOpensTheCheckoutPageWhileTheButtonsWait() {
        openPro();
        find("pro.buy").performClick();
        // Both buttons must already be disabled right after the click, before billing.pending
        // clears.
        assertFalse(find("pro.buy").isEnabled());
        assertFalse(find("pro.restore").isEnabled());
        await(() -> !activity.billing.pending);
        // The checkout address comes from the stub's checkout answer and is opened as a VIEW
        // intent. Buy is enabled again only after settle.
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertEquals("https://checkout.stripe.com/c/pay/stub-session", checkout.getDataString());
        settle();
        assertTrue(find("pro.buy").isEnabled());
    }

    @Test
    public void withThePaymentsServerDownPurchaseIsUnavailableUntilRetrySucceeds() {
        // This is set before openPro, so the very first payments request already gets 503.
        StubServer.failingHosts.add("payments.example");
        openPro();
        // The notice has no tag, so it is found as the sibling just above pro.retry in the same
        // parent.
        android.view.ViewGroup column = (android.view.ViewGroup) find("pro.retry").getParent();
        TextView notice = (TextView) column.getChildAt(column.indexOfChild(find("pro.retry")) - 1);
        assertEquals("Purchase options are unavailable. Please try again.", notice.getText().toString());
        // Clearing the failure before the retry lets the next request succeed, after which the buy
        // button shows the price.
        StubServer.failingHosts.clear();
        click("pro.retry");
        await(() -> !activity.billing.checking);
        settle();
        assertEquals("Unlock Pro \u00b7 $2.99", text("pro.buy"));
    }

    @Test
    public void restoreChecksTheCodeLengthThenAsksTheServerWhichSaysNo() {
        openPro();
        click("pro.restore");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // The restore prompt's view is the code field. A 10-character code is refused locally, and
        // no /restore request reaches the server.
        input.setText("short code");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(activity.getString(R.string.stripe_recovery_invalid), input.getError().toString());
        assertFalse(StubServer.requests.stream().anyMatch(r -> r.contains("/restore")));
        input.setError(null);
        // This is two 40-character halves with a space between them. The request check below
        // expects them joined without the space, so the space is dropped before sending.
        input.setText("A".repeat(40) + " " + "B".repeat(40));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button stays disabled while the request is pending. The stub answers
        // unlocked false, so the same invalid error returns and the button is enabled again.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        await(() -> !activity.billing.pending);
        settle();
        assertTrue(StubServer.requests.stream().anyMatch(r -> r.contains("/restore") && r.contains("A".repeat(40) + "B".repeat(40))));
        assertEquals(activity.getString(R.string.stripe_recovery_invalid), input.getError().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(activity.billing.hasEntitlement());
    }

    @Test
    public void aWrongOrBlankAccessCodeUnlocksNothing() {
        openPro();
        click("pro.accessCode");
        EditText code = find("access-code.input");
        code.setText("  ");
        click("access-code.activate");
        // The message view has no tag and is the fourth child of the field's parent.
        TextView message = (TextView) ((android.view.ViewGroup) code.getParent()).getChildAt(3);
        assertEquals("Invalid access code", message.getText().toString());
        message.setText("");
        // A 95-character code, the same form RulesTest gives verifyReviewToken, also fails and
        // leaves the dialog open.
        code.setText("A".repeat(95));
        click("access-code.activate");
        assertEquals("Invalid access code", message.getText().toString());
        assertTrue(dialogOpen("access-code"));
        assertFalse(activity.billing.hasEntitlement());
    }

    @Test
    public void aForgedUnlockIsNotVerifiedAndPicturesStayLocked() throws Exception {
        // The status answer claims unlocked, with a signature that must not verify against the
        // bundled key.
        StubServer.paymentAnswers.put("status", "{\"unlocked\":true,\"entitlement\":{\"payload\":\"eyJ2IjoxfQ\",\"signature\":\"AAAA\"}}");
        openPro();
        android.view.ViewGroup column = (android.view.ViewGroup) find("pro.restore").getParent();
        // The message is the last child of the restore button's column.
        TextView last = (TextView) column.getChildAt(column.getChildCount() - 1);
        assertEquals("Purchase could not be verified.", last.getText().toString());
        assertFalse(activity.billing.hasEntitlement());
        assertEquals("Become a Pro user", text("pro.status"));
        assertFalse(activity.getContent().content.canOpen("house", null, activity.billing.hasEntitlement()));
    }
}
