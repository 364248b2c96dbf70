/*
 * Builds the content catalog when constructed. It reads config.json and catalog.json from the app
 * assets and validates them into a Catalog through CommonUtils.parseValidatedCatalog. It then
 * tries a saved snapshot file that holds both parts, and uses the snapshot when its updatedAt is
 * not older than the bundled catalog's. Errors in the bundled assets surface unchecked from the
 * constructor, while any snapshot error is ignored. startRefresh marks loading, notifies the
 * listener and queues a BackgroundTask on the ResourceFetcher pool.
 */
package app.ui;

import android.util.AtomicFile;

import com.briletra.app.MainActivity;

import app.util.CommonUtils;
import text.Charsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class ContentLoader {
    /**
     * AtomicFile in the app's private files directory; openRead throws when no snapshot exists,
     * which the inner catch absorbs.
     */
    public final AtomicFile snapshotFile;
    public Catalog content;
    public boolean loading;
    public boolean failed;
    public MenuAction listener;

    public ContentLoader(MainActivity mainActivity) {
        try {
            JSONObject jSONObject;
            JSONObject config;
            JSONObject catalogObj;
            InputStream input;
            InputStream is2;
            this.snapshotFile = new AtomicFile(new File((File) mainActivity.getFilesDir(), "content-snapshot.json"));
            input = mainActivity.getAssets().open("content/config.json");
            input.getClass();
            Charset charset = Charsets.UTF_8;
            InputStreamReader isReader = new InputStreamReader(input, charset);
            BufferedReader reader = new BufferedReader(isReader, 8192);
            String configText;
            try {
                // If reading fails, the reader is closed with any close error suppressed and the
                // original exception is rethrown; on success it is closed normally.
                configText = CommonUtils.readAllText(reader);
            } catch (Throwable e) {
                CommonUtils.closeSuppressing(reader, e);
                throw e;
            }
            reader.close();
            jSONObject = new JSONObject(configText);
            config = jSONObject;
            is2 = mainActivity.getAssets().open("content/catalog.json");
            is2.getClass();
            InputStreamReader isReader2 = new InputStreamReader(is2, charset);
            BufferedReader reader2 = new BufferedReader(isReader2, 8192);
            String catalogText;
            try {
                catalogText = CommonUtils.readAllText(reader2);
            } catch (Throwable e) {
                CommonUtils.closeSuppressing(reader2, e);
                throw e;
            }
            reader2.close();
            catalogObj = new JSONObject(catalogText);

            // Bundled content is assigned first, so it remains in place whenever any later
            // snapshot step throws.
            this.content = CommonUtils.parseValidatedCatalog(config, catalogObj);
            try {
                FileInputStream fis = this.snapshotFile.openRead();
                fis.getClass();
                InputStreamReader snapshotInput = new InputStreamReader(fis, charset);
                BufferedReader snapshotReader = new BufferedReader(snapshotInput, 8192);
                String snapshotText;
                try {
                    snapshotText = CommonUtils.readAllText(snapshotReader);
                } catch (Throwable e) {
                    CommonUtils.closeSuppressing(snapshotReader, e);
                    throw e;
                }
                snapshotReader.close();
                JSONObject snapshot = new JSONObject(snapshotText);

                // getJSONObject throws when "config" or "catalog" is absent, which sends control
                // to the catch that keeps the bundled content.
                var snapshotConfig = snapshot.getJSONObject("config");
                snapshotConfig.getClass();
                var snapshotCatalogJson = snapshot.getJSONObject("catalog");
                snapshotCatalogJson.getClass();

                Catalog snapshotCatalog = CommonUtils.parseValidatedCatalog(snapshotConfig, snapshotCatalogJson);

                String snapUpdatedAtStr = snapshotCatalog.catalogJson.getString("updatedAt");
                // Instant.parse needs an ISO-8601 instant such as one ending in Z; a malformed or
                // missing updatedAt throws, and the bundled content stays.
                Instant snapUpdatedAt = Instant.parse(snapUpdatedAtStr);

                String localUpdatedAtStr = catalogObj.getString("updatedAt");
                Instant localUpdatedAt = Instant.parse(localUpdatedAtStr);

                // The snapshot only replaces bundled content that is not newer
                if (snapUpdatedAt.compareTo(localUpdatedAt) >= 0) {
                    // Equal timestamps make compareTo return 0, so on a tie the snapshot still
                    // wins.
                    this.content = snapshotCatalog;
                }

            } catch (Throwable t) {
                // A missing or unreadable snapshot keeps the bundled content
            }
        } catch (Throwable t) {
            // Failures while loading the bundled files are rethrown unwrapped, so construction
            // fails with the original exception.
            throw sneakyThrow(t);
        }
    }
    public final void startRefresh() {
        // While loading is true, further calls return at once; this method never resets it.
        if (this.loading) {
            return;
        }
        this.loading = true;
        MenuAction task = this.listener;
        if (task != null) {
            // The listener runs synchronously on the caller's thread before the background work is
            // queued.
            task.perform();
        }

        // Kind 1 with this loader is the work that runs on ResourceFetcher's shared four-thread
        // pool.
        Runnable runnable = new BackgroundTask(1, this);
        ExecutorService exec = ResourceFetcher.executor;
        exec.execute(runnable);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
