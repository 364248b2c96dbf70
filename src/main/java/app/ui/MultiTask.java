/*
 * Runs one of three jobs, picked by type. Type 0 applies a checkout reply fetched by ActionTask
 * type 1: it either applies an entitlement right away or opens a checked checkout URL. It records
 * a user-facing message on failure and notifies the manager's listener. Type 1 hands a loaded
 * bitmap to every callback waiting on its key in an ArtworkLoader. Any other type exports a bitmap
 * to the shared Pictures collection through MediaStore and posts ExportResultRunnable with whether
 * it worked.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import app.util.CommonUtils;

import com.briletra.app.MainActivity;

import callbacks.BitmapCallback;

import checks.Checks;

import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

import types.Results;
import types.Unit;
import types.Failure;
import collections.EmptyItems;

public final class MultiTask implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    public MultiTask(Object obj, Object obj2, Object obj3, int i) {
        this.type = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    public final void run() {
        Object obj;
        Uri uri;
        Object obj2;
        switch (this.type) {
            case 0:
                StripeEntitlementManager stripeEntitlementManager = (StripeEntitlementManager) this.first;
                Object result = this.second;
                Activity activity = (Activity) this.third;
                // obj starts as Unit, so failureOf(obj) stays null unless a step below stores a
                // Failure.
                obj = Unit.INSTANCE;
                // A reply that arrives while the manager is not ready is dropped: pending stays
                // set and the listener is not told.
                if (stripeEntitlementManager.ready) {
                    stripeEntitlementManager.pending = false;
                    if (Results.failureOf(result) == null) {
                        JSONObject jSONObject = (JSONObject) result;
                        // optBoolean gives false when unlocked is missing, so such a reply goes to
                        // the checkout branch.
                        if (jSONObject.optBoolean("unlocked")) {
                            try {
                                stripeEntitlementManager.applyEntitlement(jSONObject);
                            } catch (Throwable th) {
                                obj = new Failure(th);
                            }
                            if (Results.failureOf(obj) != null) {
                                stripeEntitlementManager.lastResponse = "Purchase could not be verified.";
                            }
                        } else {
                            try {
                                uri = Uri.parse(jSONObject.getString("checkoutUrl"));
                                if (!Checks.equal(uri.getScheme(), "https") || !Checks.equal(uri.getHost(), "checkout.stripe.com") || uri.getUserInfo() != null) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                // If the manager is not initialized, or the activity is finishing
                                // or destroyed, the page is not opened and no failure is recorded.
                                if (stripeEntitlementManager.initialized && !activity.isFinishing() && !activity.isDestroyed()) {
                                    activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                                }
                            } catch (Throwable th2) {
                                obj = new Failure(th2);
                            }
                            if (Results.failureOf(obj) != null) {
                                stripeEntitlementManager.lastResponse = "Purchase options are unavailable. Please try again.";
                            }
                        }
                    } else {
                        stripeEntitlementManager.lastResponse = "Purchase options are unavailable. Please try again.";
                    }
                    // The listener is told after every outcome while the manager is ready.
                    MenuAction menuAction = stripeEntitlementManager.listener;
                    if (menuAction != null) {
                        menuAction.perform();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                ArtworkLoader artworkLoader = (ArtworkLoader) this.first;
                String str = (String) this.second;
                Bitmap bitmap = (Bitmap) this.third;
                // The list is taken out of the map under its lock, so a later delivery for the
                // same key finds nothing and calls no callback.
                synchronized (artworkLoader.pendingRequests) {
                    obj2 = (List) artworkLoader.pendingRequests.remove(str);
                    if (obj2 == null) {
                        obj2 = EmptyItems.INSTANCE;
                    }
                }
                // Callbacks run outside the lock, in list order.
                for (BitmapCallback callback : (Iterable<BitmapCallback>) obj2) {
                    callback.onBitmapLoaded(bitmap);
                }
                return;
            // Saves the bitmap to Pictures/BrileTra. The entry is created with is_pending set
            // to 1 and switched to 0 only after the PNG is fully written, so a half-written image
            // is not shown as complete.
            default:
                MainActivity mainActivity = (MainActivity) this.first;
                Bitmap bitmap2 = (Bitmap) this.second;
                ViewTask viewTask = (ViewTask) this.third;
                uri = null;
                try {
                    ContentValues contentValues = new ContentValues();
                    // The millisecond timestamp gives each export its own display name.
                    contentValues.put("_display_name", "BrileTra-" + System.currentTimeMillis() + ".png");
                    contentValues.put("mime_type", "image/png");
                    contentValues.put("relative_path", "Pictures/BrileTra");
                    contentValues.put("is_pending", Integer.valueOf(1));
                    uri = mainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    if (uri == null) {
                        throw new IllegalStateException("Save unavailable");
                    }
                    OutputStream openOutputStream = mainActivity.getContentResolver().openOutputStream(uri);
                    try {
                        // A null stream or a false result from compress aborts the save.
                        if (openOutputStream == null || !bitmap2.compress(Bitmap.CompressFormat.PNG, 100, openOutputStream)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    } catch (Throwable th3) {
                        CommonUtils.closeSuppressing(openOutputStream, th3);
                        throw th3;
                    }
                    openOutputStream.close();
                    ContentResolver contentResolver = mainActivity.getContentResolver();
                    ContentValues contentValues2 = new ContentValues();
                    contentValues2.put("is_pending", Integer.valueOf(0));
                    // The update's row count is kept only to mark success; any count, including 0,
                    // counts as success.
                    obj2 = contentResolver.update(uri, contentValues2, null, null);
                } catch (Throwable th6) {
                    obj2 = new Failure(th6);
                }
                boolean z = obj2 instanceof Failure;
                // A failure before insert returned leaves uri null, so there is nothing to remove.
                if (z && uri != null) {
                    try {
                        mainActivity.getContentResolver().delete(uri, null, null);
                    } catch (Throwable th5) {
                        // Removing the unfinished entry is best effort.
                    }
                }
                // The outcome goes back to the main thread together with the ViewTask passed in.
                mainActivity.mainHandler.post(new ExportResultRunnable(mainActivity, !z, viewTask));
                return;
        }
    }
}
