/*
 * Runnable whose tag picks one of three jobs on the object it was given. Tag 0 fetches and checks
 * a product, then a purchase status, through a StripeEntitlementManager. Tag 1 downloads config
 * and catalog for a ContentLoader and saves both as a snapshot. Both of these wrap the outcome as
 * a value or a Failure and post it to the main handler through ActionTask. Any other tag shows the
 * break-reminder dialog on a MainActivity and schedules the next reminder.
 */
package app.ui;

import android.util.AtomicFile;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.CommonUtils;

import com.briletra.app.MainActivity;

import core.AssetStore;

import java.io.FileOutputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

import checks.Checks;
import text.Charsets;
import types.Failure;
import types.Pair;

public final class BackgroundTask implements Runnable {
    public final Object activity;
    public final int tag;

    public BackgroundTask(int tag, Object target) {
        this.tag = tag;
        this.activity = target;
    }

    @Override
    public final void run() {
        switch (this.tag) {
            default:
                MainActivity mainActivity = (MainActivity) this.activity;
                // Only a resumed activity shows the dialog and reschedules; otherwise nothing
                // further is scheduled from here.
                if (mainActivity.resumed) {
                    LinearLayout content = (LinearLayout) mainActivity.showDialog("break", false).second;
                    ImageView imageView = new ImageView(mainActivity);
                    AssetStore assetStore = mainActivity.assets;
                    // A missing asset store ends the task with an exception rather than showing a
                    // dialog without its image.
                    if (assetStore == null) {
                        Checks.fail("assets");
                        throw null;
                    }
                    imageView.setImageBitmap(assetStore.bitmap("back"));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    content.addView(imageView, MainActivity.linearParams(mainActivity, 0, 100, 3));
                    TextView label = mainActivity.createLabel(mainActivity.getCopy().localize("Remind me to take a break"), 21.0f, true);
                    label.setGravity(17);
                    content.addView(label, MainActivity.linearParams(mainActivity, 0, 90, 3));
                    mainActivity.scheduleBreakReminder();
                    break;
                }
                break;
            case 0:
                StripeEntitlementManager manager = (StripeEntitlementManager) this.activity;
                Object purchaseResult;
                try {
                    JSONObject product = manager.postRequest("product", null);
                    // The product response must match the exact product id, currency and unit
                    // amount. Any mismatch throws and becomes a Failure, so status is never
                    // requested for an unexpected product.
                    if (!Checks.equal(product.getString("product"), "com.briletra.app.inapp") || !Checks.equal(product.getString("currency"), "usd") || product.getInt("unitAmount") != 299) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    JSONObject status = manager.postRequest("status", new JSONObject());
                    purchaseResult = new Pair(product, status);
                } catch (Throwable th) {
                    purchaseResult = new Failure(th);
                }
                ResourceFetcher.mainHandler.post(new ActionTask(manager, purchaseResult, 0));
                break;
            case 1:
                ContentLoader loader = (ContentLoader) this.activity;
                AtomicFile atomicFile = loader.snapshotFile;
                Object loadResult;
                try {
                    Charset charset = Charsets.UTF_8;
                    JSONObject config = new JSONObject(new String(ResourceFetcher.fetchResource("https://assets-main.example/briletra/drawing/config.json", false), charset));
                    String catalogUrl = config.getJSONObject("content").getString("catalogURL");
                    JSONObject catalog = new JSONObject(new String(ResourceFetcher.fetchResource(catalogUrl, false), charset));
                    // Parsing runs before the snapshot is written, so a catalog that makes
                    // parseValidatedCatalog throw is never saved.
                    loadResult = CommonUtils.parseValidatedCatalog(config, catalog);
                    FileOutputStream stream = atomicFile.startWrite();
                    try {
                        String snapshot = new JSONObject().put("config", config).put("catalog", catalog).toString();
                        byte[] bytes = snapshot.getBytes(charset);
                        stream.write(bytes);
                        atomicFile.finishWrite(stream);
                    } catch (Exception e) {
                        // A failed write rolls the AtomicFile back and rethrows, so the outer
                        // catch replaces the already parsed result with a Failure.
                        atomicFile.failWrite(stream);
                        throw e;
                    }
                } catch (Throwable th) {
                    loadResult = new Failure(th);
                }
                ResourceFetcher.mainHandler.post(new ActionTask(loader, loadResult, 2));
                break;
        }
    }
}
