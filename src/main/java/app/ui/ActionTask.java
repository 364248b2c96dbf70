/*
 * Runs one of several small jobs picked by type, each reading its inputs from first and second, so
 * one Runnable class serves several callers. Types 0, 2 and 5 apply a finished result to shared
 * state (a StripeEntitlementManager, a ContentLoader or the MainActivity document) and then notify
 * a listener or refresh the screen; ImageLoadTask posts type 5 after a photo import. Types 1, 3, 4
 * and 6 do slower work: a checkout request, a document save, an atomic file write and an export
 * save. Types 1 and 6 post their outcome through a main-thread handler. Results travel as either a
 * value or a Failure wrapper, and any throwable escaping the switch is rethrown unchanged.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.AtomicFile;
import android.widget.ImageView;

import com.briletra.app.MainActivity;

import checks.Checks;

import java.io.FileOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

import types.Results;
import types.Unit;
import types.Failure;
import types.Pair;

public final class ActionTask implements Runnable {
    /**
     * Selects the job in run: 0 to 6, and any other value clears a dialog's image.
     */
    public final int type;
    /**
     * Cast per type in run: a StripeEntitlementManager for 0 and 1, a ContentLoader for 2, a
     * DrawingStore for 3 and 4, a MainActivity for 5 and 6.
     */
    public final Object first;
    /**
     * The job's input, such as a result that is a value or a Failure, a byte array to write or a
     * Bitmap to save.
     */
    public final Object second;

    /**
     * Arguments come in the order first, second, type, which is how ImageLoadTask builds type 5.
     */
    public ActionTask(Object obj, Object obj2, int i) {
        this.type = i;
        this.first = obj;
        this.second = obj2;
    }

    public final void run() {
        try {
            Object obj;
            Object obj2;
            switch (this.type) {
                case 0:
                    StripeEntitlementManager stripeEntitlementManager = (StripeEntitlementManager) this.first;
                    Object obj3 = (Serializable) this.second;
                    // A result that arrives while the manager is not ready is dropped without
                    // clearing checking or notifying the listener.
                    if (stripeEntitlementManager.ready) {
                        stripeEntitlementManager.checking = false;
                        // On success the result is a Pair of two JSON objects: the first supplies
                        // displayPrice and the second is handed to applyEntitlement.
                        if (Results.failureOf(obj3) == null) {
                            Pair pair = (Pair) obj3;
                            JSONObject jSONObject = (JSONObject) pair.first;
                            JSONObject jSONObject2 = (JSONObject) pair.second;
                            stripeEntitlementManager.lastCheck = Boolean.TRUE;
                            // getString throws if displayPrice is absent, and this call sits
                            // outside the inner try. Such a throw leaves run through the outer
                            // catch with lastCheck already TRUE, so lastResponse is not set.
                            stripeEntitlementManager.storedToken = jSONObject.getString("displayPrice");
                            try {
                                // A throw from applyEntitlement is wrapped as a Failure, so it
                                // produces the verify message below instead of ending run.
                                stripeEntitlementManager.applyEntitlement(jSONObject2);
                                obj2 = Unit.INSTANCE;
                            } catch (Throwable th) {
                                obj2 = new Failure(th);
                            }
                            if (Results.failureOf(obj2) != null) {
                                stripeEntitlementManager.lastResponse = "Purchase could not be verified.";
                            }
                        } else {
                            stripeEntitlementManager.lastResponse = "Purchase options are unavailable. Please try again.";
                        }
                        // The listener is told after both success and failure, once the state
                        // above is updated.
                        MenuAction menuAction = stripeEntitlementManager.listener;
                        if (menuAction != null) {
                            menuAction.perform();
                            return;
                        }
                        return;
                    }
                    return;
                case 1:
                    StripeEntitlementManager stripeEntitlementManager2 = (StripeEntitlementManager) this.first;
                    Activity activity = (Activity) this.second;
                    Object obj4;
                    try {
                        // The checkout request carries the first configured locale as a language
                        // tag, such as en-US, taken from the manager's own activity. Any throw
                        // from building or sending it is kept as a Failure for MultiTask to
                        // report.
                        obj4 = stripeEntitlementManager2.postRequest("checkout", new JSONObject().put("locale", stripeEntitlementManager2.activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag()));
                    } catch (Throwable th2) {
                        obj4 = new Failure(th2);
                    }
                    // MultiTask type 0 receives the outcome on the main handler, along with the
                    // passed activity, which is the one it uses to open the checkout page.
                    ResourceFetcher.mainHandler.post(new MultiTask(stripeEntitlementManager2, obj4, activity, 0));
                    return;
                // Ends a content load. Loading is reset either way. A failure sets failed and
                // keeps any earlier catalog instead of clearing it.
                case 2:
                    ContentLoader contentLoader = (ContentLoader) this.first;
                    Object serializable = this.second;
                    contentLoader.loading = false;
                    boolean z = serializable instanceof Failure;
                    contentLoader.failed = z;
                    // A Failure is turned into null, so only a non-null success replaces content;
                    // a null success also keeps the old catalog.
                    serializable = z ? null : serializable;
                    if (serializable != null) {
                        contentLoader.content = (Catalog) serializable;
                    }
                    MenuAction menuAction2 = contentLoader.listener;
                    if (menuAction2 != null) {
                        menuAction2.perform();
                        return;
                    }
                    return;
                case 3:
                    ((DrawingStore) this.first).save((DrawingState) this.second);
                    return;
                case 4:
                    DrawingStore drawingStore = (DrawingStore) this.first;
                    byte[] bArr = (byte[]) this.second;
                    AtomicFile atomicFile = drawingStore.file;
                    // startWrite sits outside the try, so if it throws, nothing is rolled back and
                    // the throw leaves through the outer catch.
                    FileOutputStream stream = atomicFile.startWrite();
                    try {
                        stream.write(bArr);
                        // finishWrite commits the new bytes in place of the old file. On an
                        // Exception, failWrite discards them, the previous file is kept, and the
                        // error is not rethrown.
                        atomicFile.finishWrite(stream);
                        return;
                    } catch (Exception e) {
                        atomicFile.failWrite(stream);
                        return;
                    }
                case 5:
                    MainActivity mainActivity = (MainActivity) this.first;
                    Object importResult = this.second;
                    // An import that completes after the activity is gone is dropped.
                    if (mainActivity.alive) {
                        boolean importFailed = importResult instanceof Failure;
                        if (!importFailed) {
                            // A successful import is a Pair of the PNG name under files/references
                            // and the decoded bitmap, built by ImageLoadTask.
                            Pair imported = (Pair) importResult;
                            String fileName = (String) imported.first;
                            Bitmap bitmap = (Bitmap) imported.second;
                            // The photo becomes the reference: the reference URL, artwork and book
                            // page are cleared and the layer is set to background, so no earlier
                            // source stays attached.
                            mainActivity.getDocument().photoPath = fileName;
                            mainActivity.getDocument().referenceUrl = "";
                            mainActivity.getDocument().artworkId = "";
                            mainActivity.getDocument().bookPage = null;
                            mainActivity.getDocument().layer = "background";
                            // loadSerial is bumped before the bitmap is set, so it no longer
                            // matches a serial taken before this import.
                            mainActivity.loadSerial++;
                            mainActivity.getDrawing().setReference(bitmap);
                            DrawingStore drawingStore2 = mainActivity.storage;
                            if (drawingStore2 != null) {
                                drawingStore2.save(mainActivity.getDocument());
                                mainActivity.screen = "canvas";
                                mainActivity.showCurrentScreen();
                            } else {
                                Checks.fail("storage");
                                throw null;
                            }
                        }
                        // Only a Failure reaches the toast; a success has already updated the
                        // screen and returns here.
                        if (Results.failureOf(importResult) != null) {
                            mainActivity.showToast("The photo could not be used. Please take another photo or choose one from Photos.");
                            return;
                        }
                        return;
                    }
                    return;
                case 6:
                    MainActivity mainActivity2 = (MainActivity) this.first;
                    Bitmap bitmap2 = (Bitmap) this.second;
                    try {
                        ((PendingExportFile) mainActivity2.photoFileHolder.get()).saveBitmap(bitmap2);
                        obj = Unit.INSTANCE;
                    } catch (Throwable th3) {
                        obj = new Failure(th3);
                    }
                    // ExportRunnable type 1 gets true only when the save did not fail.
                    mainActivity2.mainHandler.post(new ExportRunnable(mainActivity2, !(obj instanceof Failure), 1));
                    return;
                default:
                    Dialog dialog = (Dialog) this.first;
                    ImageView imageView = (ImageView) this.second;
                    // The image is cleared only while the dialog is still showing.
                    if (dialog.isShowing()) {
                        imageView.setImageDrawable(null);
                        return;
                    }
                    return;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
