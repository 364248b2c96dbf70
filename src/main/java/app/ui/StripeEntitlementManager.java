/*
 * Tracks whether this installation is unlocked and talks to the payments server. The constructor
 * creates or loads a random per-installation token, hashes it and reads the public key asset. It
 * then checks two stored proofs: a signed entitlement file and a token kept by the asset store. A
 * failed read or check of either simply counts as locked. applyEntitlement stores a verified
 * server answer, postRequest performs the JSON calls, and refresh queues a check on the
 * single-thread executor. The flags ready, pending and checking gate refresh, and listener is
 * called on these transitions.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import app.util.CommonUtils;

import checks.Preconditions;

import com.briletra.app.MainActivity;

import core.AssetStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import types.Failure;

import text.Charsets;

public final class StripeEntitlementManager {
    public final MainActivity activity;
    /**
     * 64 lowercase hex characters, sent as the bearer credential on every POST.
     */
    public final String token;
    /**
     * Hex SHA-256 of token, passed to verifyPurchaseToken with the public key each time an
     * entitlement is checked.
     */
    public final String tokenHash;
    public final AtomicFile entitlementFile;
    public final String publicKey;
    /**
     * A single thread, so queued background tasks run one at a time in the order they were
     * submitted.
     */
    public final ExecutorService executor;
    public MenuAction listener;
    public final AssetStore store;
    public AlertDialog dialog;
    public boolean initialized;
    public boolean ready;
    public boolean hasEntitlement;
    /**
     * While this is true refresh returns at once. RecoveryTask clears it when a restore result
     * arrives.
     */
    public boolean pending;
    /**
     * Set by refresh before it queues its task. While it is true, further refresh calls return at
     * once.
     */
    public boolean checking;
    public boolean hasLocalEntitlement;
    public String lastResponse;
    public Boolean lastCheck;
    public String storedToken;

    public StripeEntitlementManager(MainActivity activity) {
        try {
            this.activity = activity;
            SharedPreferences preferences = activity.getSharedPreferences("stripe-purchase", 0);
            String installationToken = preferences.getString("token", null);
            if (installationToken == null) {
                // Random per-installation token, stored as lowercase hex.
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                StringBuilder builder = new StringBuilder();
                for (byte b : random) {
                    // For a byte, %02x prints the unsigned value, so each of the 32 bytes gives
                    // exactly two digits, 64 in all. For example, -1 prints ff.
                    builder.append(String.format("%02x", b));
                }
                installationToken = builder.toString();
                // commit writes synchronously and returns false on failure, which aborts
                // construction.
                if (!preferences.edit().putString("token", installationToken).commit()) {
                    Preconditions.failCheck("Check failed.");
                    throw null;
                }
            }
            this.token = installationToken;
            byte[] bytesHash = MessageDigest.getInstance("SHA-256").digest(this.token.getBytes(Charsets.UTF_8));
            StringBuilder hashBuilder = new StringBuilder();
            for (byte b : bytesHash) {
                hashBuilder.append(String.format("%02x", b));
            }
            this.tokenHash = hashBuilder.toString();
            this.entitlementFile = new AtomicFile(new File(activity.getFilesDir(), "verified-stripe-entitlement.json"));
            InputStream inputStreamOpen = activity.getAssets().open("stripe-entitlement-public-key.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStreamOpen, Charsets.UTF_8);
            BufferedReader streamReader = new BufferedReader(inputStreamReader, 8192);
            String key;
            try {
                // Trimmed so that a trailing newline in the asset doesn't become part of the key.
                // A missing asset aborts construction.
                key = CommonUtils.readAllText(streamReader).trim();
            } catch (Throwable th) {
                CommonUtils.closeSuppressing(streamReader, th);
                throw th;
            }
            streamReader.close();
            this.publicKey = key;
            this.executor = Executors.newSingleThreadExecutor();
            this.store = new AssetStore(activity, 5);

            // A missing or unreadable entitlement file counts as not unlocked.
            Object purchaseResult;
            try {
                FileInputStream fileInputStreamOpenRead = this.entitlementFile.openRead();
                InputStreamReader inputStreamReader2 = new InputStreamReader(fileInputStreamOpenRead, Charsets.UTF_8);
                BufferedReader streamReader2 = new BufferedReader(inputStreamReader2, 8192);
                String text;
                try {
                    text = CommonUtils.readAllText(streamReader2);
                } catch (Throwable th) {
                    CommonUtils.closeSuppressing(streamReader2, th);
                    throw th;
                }
                streamReader2.close();
                purchaseResult = CommonUtils.verifyPurchaseToken(new JSONObject(text), this.publicKey, this.tokenHash);
            } catch (Throwable th) {
                purchaseResult = new Failure(th);
            }
            // The verifier's Boolean is used as it is, and only a thrown error maps to false.
            this.hasEntitlement = (Boolean) (purchaseResult instanceof Failure ? Boolean.FALSE : purchaseResult);

            Object reviewResult;
            try {
                FileInputStream fileInputStreamOpenRead = ((AtomicFile) this.store.file).openRead();
                InputStreamReader inputStreamReader3 = new InputStreamReader(fileInputStreamOpenRead, Charsets.UTF_8);
                BufferedReader streamReader3 = new BufferedReader(inputStreamReader3, 8192);
                String text;
                try {
                    text = CommonUtils.readAllText(streamReader3);
                } catch (Throwable th) {
                    CommonUtils.closeSuppressing(streamReader3, th);
                    throw th;
                }
                streamReader3.close();
                // Uses the same pattern for the asset store's file, verified against the store's
                // key. The outcome sets hasLocalEntitlement, separately from hasEntitlement.
                reviewResult = CommonUtils.verifyReviewToken(text, (String) this.store.key);
            } catch (Throwable th) {
                reviewResult = new Failure(th);
            }
            this.hasLocalEntitlement = (Boolean) (reviewResult instanceof Failure ? Boolean.FALSE : reviewResult);
            this.ready = true;
            this.initialized = true;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * True if either the server-issued entitlement or the asset store's token verified.
     */
    public final boolean hasEntitlement() {
        return this.hasEntitlement || this.hasLocalEntitlement;
    }

    public final void applyEntitlement(JSONObject response) throws JSONException, IOException {
        // optBoolean treats a missing key as false, so such a response revokes the unlock: the
        // flag is cleared and the file deleted.
        if (!response.optBoolean("unlocked")) {
            this.hasEntitlement = false;
            this.entitlementFile.delete();
        } else {
            JSONObject jSONObject = response.getJSONObject("entitlement");
            // The entitlement is checked against the bundled public key and this installation's
            // token hash before anything is written. A rejected entitlement leaves the file and
            // the flag unchanged.
            if (!CommonUtils.verifyPurchaseToken(jSONObject, this.publicKey, this.tokenHash)) {
                Preconditions.fail("Failed requirement.");
                return;
            }
            FileOutputStream stream = this.entitlementFile.startWrite();
            try {
                byte[] bytes = jSONObject.toString().getBytes(Charsets.UTF_8);
                stream.write(bytes);
                this.entitlementFile.finishWrite(stream);
                // The flag is set only after finishWrite, so memory and disk agree. On a write
                // error, failWrite keeps the earlier file and the exception propagates.
                this.hasEntitlement = true;
            } catch (Exception e2) {
                this.entitlementFile.failWrite(stream);
                throw e2;
            }
        }
        this.lastResponse = null;
    }

    public final void refresh() {
        if (this.checking || this.pending || !this.ready) {
            return;
        }
        // Set and announced to the listener before queuing, so a second call is ignored while the
        // check runs.
        this.checking = true;
        MenuAction menuAction = this.listener;
        if (menuAction != null) {
            menuAction.perform();
        }
        this.executor.execute(new BackgroundTask(0, this));
    }

    public final JSONObject postRequest(String path, JSONObject payload) {
        try {
            // path is appended to a fixed base address; RecoveryTask passes restore.
            URLConnection urlConnection = new URL("https://payments.example/api/payments/".concat(path)).openConnection();
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                // Redirects are not followed, so any 3xx reply fails the 200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "ExampleApp/1.0");
                // Only a payload switches the request to POST and attaches the bearer token and
                // JSON body. Without one, the request stays a GET with no credentials.
                if (payload != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + this.token);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream outputStream = connection.getOutputStream();
                    try {
                        String string = payload.toString();
                        byte[] bytes = string.getBytes(Charsets.UTF_8);
                        outputStream.write(bytes);
                    } catch (Throwable th) {
                        CommonUtils.closeSuppressing(outputStream, th);
                        throw th;
                    }
                    outputStream.close();
                }
                // Any status other than 200 throws before the body is read.
                if (!(connection.getResponseCode() == 200)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                InputStream inputStream = connection.getInputStream();
                byte[] body;
                try {
                    body = CommonUtils.readAllBytes(inputStream);
                } catch (Throwable th) {
                    CommonUtils.closeSuppressing(inputStream, th);
                    throw th;
                }
                inputStream.close();
                // Responses larger than 64 KiB are rejected.
                if (body.length <= 65536) {
                    return new JSONObject(new String(body, Charsets.UTF_8));
                }
                throw new IllegalArgumentException("Failed requirement.");
            } finally {
                connection.disconnect();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast performs no check and the original throwable propagates
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(th).
        throw (T) thrown;
    }
}
