// Stand-in for the app's servers, which can't be had here: the content hosts (assets-main.example
// and its mirror assets-mirror.example, serving config, catalog and pictures from stubs/content)
// and the payments server (payments.example), which answers unpaid. One HTTPS server on
// 127.0.0.1:443; the hosts file and trust store in stubs/ point the app at it. Only a test's own
// call changes what it answers.

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final Path ROOT = Paths.get(System.getProperty("stubs.dir", "stubs"));
    /** Hosts that answer 503, set by a test. */
    public static final Set<String> failingHosts = ConcurrentHashMap.newKeySet();
    /** Each request as "METHOD host path body", for tests to read. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** An answer a test gives for one payments path, in place of the unpaid one. */
    public static final ConcurrentHashMap<String, String> paymentAnswers = new ConcurrentHashMap<>();
    /** A catalog a test serves in place of the one in stubs/content. */
    public static volatile String catalogOverride;
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ROOT.resolve("server.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // The JDK builds its TLS tables once; Robolectric's Conscrypt provider can't serve them.
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (provider.getName().startsWith("Conscrypt")) Security.removeProvider(provider.getName());
        }
        tls.createSSLEngine();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().startsWith("Conscrypt")) Security.insertProviderAt(providers[i], i + 1);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Forgets what tests set and what was asked. */
    public static void reset() {
        failingHosts.clear();
        requests.clear();
        paymentAnswers.clear();
        catalogOverride = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + host + " " + path + " " + body);
        if (failingHosts.contains(host)) {
            send(exchange, 503, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("payments.example") && path.startsWith("/api/payments/")) {
            payments(exchange, path.substring("/api/payments/".length()));
        } else if (host.equals("assets-main.example") || host.equals("assets-mirror.example")) {
            content(exchange, path);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void content(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/briletra/content/catalog.json") && catalogOverride != null) {
            send(exchange, 200, "application/json", catalogOverride.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path base = ROOT.resolve("content").toAbsolutePath().normalize();
        Path file = base.resolve(path.substring(1)).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/json", Files.readAllBytes(file));
    }

    private static void payments(HttpExchange exchange, String name) throws IOException {
        String answer = paymentAnswers.get(name);
        if (answer == null) {
            switch (name) {
                case "product":
                    answer = "{\"product\":\"com.briletra.app.inapp\",\"currency\":\"usd\",\"unitAmount\":299,\"displayPrice\":\"$2.99\"}";
                    break;
                case "status":
                case "restore":
                    answer = "{\"unlocked\":false}";
                    break;
                case "checkout":
                    answer = "{\"unlocked\":false,\"checkoutUrl\":\"https://checkout.stripe.com/c/pay/stub-session\"}";
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
            }
        }
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server on https://127.0.0.1:443 serving " + ROOT.toAbsolutePath());
    }
}
