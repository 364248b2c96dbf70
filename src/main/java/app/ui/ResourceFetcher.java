/*
 * Downloads resources over HTTPS from two fixed asset hosts with failover. fetchResource keeps
 * only the path of the requested URL and orders the hosts by device country and by whether the
 * primary host failed recently. It then tries each host in turn, following at most five redirects,
 * and checks every address with validateUri. failedHostTimes is shared across threads under its
 * own lock: a primary failure marks the host for 60 seconds and a primary success clears the mark.
 */
package app.ui;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import app.util.CommonUtils;

import collections.CollectionUtils;
import checks.Preconditions;
import checks.Checks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ResourceFetcher {
    /**
     * Fixed pool of four threads that other classes also use for background work.
     */
    public static final ExecutorService executor;
    /**
     * Maps the primary host name to the epoch millisecond until which it is tried second; every
     * access synchronizes on the map.
     */
    public static final LinkedHashMap<String, Long> failedHostTimes;
    /**
     * Posts work to the main thread's looper.
     */
    public static final Handler mainHandler;

    /**
     * Returns the response body; binary picks the Accept header and enables the 20,000,000-byte
     * cap, and checked exceptions escape unwrapped through sneakyThrow.
     */
    public static final byte[] fetchResource(String url, boolean binary) {
        try {
            URI uri;
            String localeHost;
            String primary;
            String secondary;
            List array;
            long count;
            int responseCode;
            HttpURLConnection connection;
            int size;
            url.getClass();
            // The caller's URL must pass validation, but only its path is reused; each attempt
            // rebuilds the address on the chosen host.
            uri = validateUri(url);
            localeHost = Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();
            // The country of the first system locale picks the primary host: "CN" makes the mirror
            // primary, and any other country makes the main host primary.
            primary = Checks.equal(localeHost, "CN") ? "assets-mirror.example" : "assets-main.example";
            secondary = primary.equals("assets-main.example") ? "assets-mirror.example" : "assets-main.example";
            synchronized (failedHostTimes) {
                List safeListOf;
                Long failedUntil = failedHostTimes.get(primary);
                if (failedUntil != null) {
                    count = failedUntil.longValue();
                } else {
                    count = 0;
                }
                // If the primary failed at time t, it is marked until t+60000; a call at t+30000
                // sees the mark in the future and tries the secondary first, and after t+60000 the
                // order flips back.
                boolean hostFailed = count > System.currentTimeMillis();
                if (!hostFailed) {
                    safeListOf = CollectionUtils.listOf(new String[]{primary, secondary});
                } else {
                    safeListOf = CollectionUtils.listOf(new String[]{secondary, primary});
                }
                array = safeListOf;

            }
            Exception error = null;
            Iterator<String> iterator = array.iterator();
            while (iterator.hasNext()) {
                String host = (String) iterator.next();
                // Interruption is checked before each host, so a cancelled fetch stops instead of
                // falling through to the next host.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                try {
                    byte[] bytes;
                    // Rebuilds the address with https, the chosen host, the default port and no
                    // query or fragment.
                    URI current = new URI("https", null, host, -1, uri.getPath(), null, null);
                    bytes = null;
                    size = 0;
                    // Up to five requests per host; each redirect uses one, so a chain of five
                    // redirects ends in the redirect-limit exception.
                    while (size < 5) {
                        String currentStr = current.toString();
                        currentStr.getClass();
                        // Every hop is revalidated, so a redirect to another host or to a path
                        // outside /briletra/ is rejected.
                        validateUri(currentStr);

                        var connUrl = current.toURL();
                        URLConnection connRaw = connUrl.openConnection();
                        connRaw.getClass();
                        connection = (HttpURLConnection) connRaw;

                        try {
                            // The primary host gets a 5-second connect timeout and the fallback 20
                            // seconds; the read timeout copies it.
                            connection.setConnectTimeout(Checks.equal(host, primary) ? 5000 : 20000);
                            connection.setReadTimeout(connection.getConnectTimeout());
                            // Redirects are followed by hand so that each Location can be
                            // validated before it is requested.
                            connection.setInstanceFollowRedirects(false);
                            connection.setUseCaches(false);
                            connection.setRequestProperty("Accept", binary ? "image/png,image/*" : "application/json");
                            connection.setRequestProperty("Cache-Control", "no-cache");
                            responseCode = connection.getResponseCode();
                            // A code that is neither a redirect nor 200, such as 404, throws "HTTP
                            // 404", and the loop moves on to the next host.
                            if (!CollectionUtils.listOf(new Integer[]{301, 302, 303, 307, 308}).contains(responseCode)) {
                                if (responseCode != 200) {
                                    throw new IllegalArgumentException(("HTTP " + responseCode).toString());
                                }

                                InputStream raw = connection.getInputStream();
                                try {
                                    if (binary) {
                                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                        byte[] byteBuffer = new byte[16384];
                                        while (true) {
                                            int read = raw.read(byteBuffer);
                                            if (read < 0) break;
                                            // The size is checked before writing, so a body that
                                            // would pass 20,000,000 bytes fails without growing
                                            // the buffer further.
                                            if (buffer.size() + read > 20_000_000) {
                                                throw new IllegalArgumentException("Failed requirement.");
                                            }
                                            buffer.write(byteBuffer, 0, read);
                                        }
                                        bytes = buffer.toByteArray();
                                    } else {
                                        raw.getClass();
                                        bytes = CommonUtils.readAllBytes(raw);
                                    }
                                } catch (Throwable e) {
                                    CommonUtils.closeSuppressing(raw, e);
                                    throw e;
                                }
                                CommonUtils.closeSuppressing(raw, null);
                                // A successful fetch from the primary removes its failure mark, so
                                // the next call tries it first again.
                                if (Checks.equal(host, primary)) {
                                    Map<String, Long> map = failedHostTimes;
                                    synchronized (map) {
                                        map.remove(primary);
                                    }
                                }
                                bytes.getClass();
                                return bytes;
                            }

                            // Location is resolved against the current address, so a relative
                            // "/briletra/x.png" stays on the same host.
                            current = current.resolve(connection.getHeaderField("Location"));
                            current.getClass();
                            String nextStr = current.toString();
                            nextStr.getClass();
                            validateUri(nextStr);
                        } finally {
                            // The connection is released on success, on redirect and on error.
                            connection.disconnect();
                        }

                        size = size + 1;
                    }
                    throw new IllegalStateException("Resource redirect limit");
                } catch (Exception e) {
                    // Interruption is rethrown at once and skips the fallback host.
                    if (e instanceof InterruptedException) {
                        throw e;
                    }
                    // Only the last error is kept; a primary failure also marks that host for 60
                    // seconds, while a fallback failure just moves on.
                    error = e;
                    if (Checks.equal(host, primary)) {
                        Map<String, Long> map = failedHostTimes;
                        synchronized (map) {
                            map.put(primary, System.currentTimeMillis() + 60_000);
                        }
                        continue;
                    } else {
                        continue;
                    }
                }


            }
            if (error != null) {
                // When every host fails, the error from the host tried last is the one thrown.
                throw error;
            } else {
                throw new IOException("Resource unavailable");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * Accepts only https URLs on the two asset hosts, with no explicit port, user info, query or
     * fragment. The raw path must match /briletra/ followed by letters, digits, _ . / or -, must
     * contain no ".." segment, and must equal its normalized form. Each rejection goes through
     * Preconditions.fail.
     */
    public static final URI validateUri(String url) throws URISyntaxException {
        url.getClass();
        URI uri = new URI(url);

        if (!Checks.equal(uri.getScheme(), "https") ||
                !CollectionUtils.listOf(new String[]{"assets-main.example", "assets-mirror.example"}).contains(uri.getHost()) ||
                uri.getPort() != -1 ||
                uri.getRawUserInfo() != null ||
                uri.getRawQuery() != null ||
                uri.getRawFragment() != null) {
            Preconditions.fail("Failed requirement.");
            return null;
        }
        String rawPath = uri.getRawPath();
        rawPath.getClass();
        // matches() must cover the whole raw path, and % is not in the class, so
        // "/briletra/img/a.png" passes and the raw "/briletra/a%20b.png" fails.
        Pattern pattern = Pattern.compile("/briletra/[a-zA-Z0-9_./-]+");
        pattern.getClass();
        Matcher matcher = pattern.matcher(rawPath);

        if (!matcher.matches()) {
            Preconditions.fail("Failed requirement.");
            return null;
        }

        // Check for ".." path segments
        String path = uri.getPath();
        path.getClass();
        char delim = '/';
        String delimStr = String.valueOf(delim);
        delimStr.getClass();
        // Splits the path on '/'. For example, "/briletra/a/../b" gives "", "briletra",
        // "a", "..", "b".
        int index = path.indexOf(delimStr, 0);
        List<String> parts;
        if (index != -1) {
            int length = delimStr.length();
            java.util.ArrayList result = new java.util.ArrayList(10);
            int next = 0;
            do {
                result.add(path.subSequence(next, index).toString());
                next = index + length;
                index = path.indexOf(delimStr, next);
            } while (index != -1);
            result.add(path.subSequence(next, path.length()).toString());
            parts = result;
        } else {
            parts = Collections.singletonList(path.toString());
            parts.getClass();
        }
        if (!parts.isEmpty()) {
            for (String part : parts) {
                if (Checks.equal(part, "..")) {
                    Preconditions.fail("Failed requirement.");
                    return null;
                }
            }
        }

        // Check that URI is normalized
        if (!Checks.equal(uri.getPath(), uri.normalize().getPath())) {
            Preconditions.fail("Failed requirement.");
            return null;
        }
        return uri;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Shared pool, main-thread handler and failure map are created once when the class loads.
        executor = Executors.newFixedThreadPool(4);
        mainHandler = new Handler(Looper.getMainLooper());
        LinkedHashMap map = new LinkedHashMap();
        failedHostTimes = map;
    }
}
