/*
 * Stand-in web host for the fixed hosts the app calls and that can't be reached here
 * (api.github.com, raw.githubusercontent.com, Dailymotion, OPhim, ...). Not part of the app.
 *
 * stubs/hosts points those names at 127.0.0.1 for a JVM started with
 * -Djdk.net.hosts.file=stubs/hosts. This host listens on 127.0.0.1 ports 80 and 443; for 443 it
 * makes (once, with the JDK's keytool) a certificate for every name in stubs/hosts and writes it
 * to the trust store named by -Djavax.net.ssl.trustStore (default target/stubwebhost/truststore.jks).
 * A request is answered by the handler registered for its host and the longest matching path
 * prefix, else by the file stubs/data/<host>/<path>, else 404.
 */
package webhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubWebHost implements AutoCloseable {
    /** Computes an answer for one host from the data files under {@code dataDir}. */
    public interface Handler {
        void handle(HttpExchange exchange, Path dataDir) throws IOException;
    }

    private static final String ALIAS = "stubwebhost";
    private static final char[] PASSWORD = "changeit".toCharArray();
    // Shared by every class loader in the JVM (Robolectric gives each sandbox its own copy of
    // this class), so that a start in one sandbox takes the ports over from another.
    private static final String RUNNING_KEY = "webhost.StubWebHost.running";
    private static final Map<String, Map<String, Handler>> sHandlers = new ConcurrentHashMap<>();
    private static StubWebHost sInstance;

    private final Path mData;
    private final HttpServer mHttp;
    private final HttpsServer mHttps;
    private final ExecutorService mExecutor;
    private volatile boolean mRunning = true;

    /** Starts the host if it isn't running; returns the running one. */
    public static synchronized StubWebHost start() throws IOException {
        if (sInstance != null && sInstance.mRunning) {
            return sInstance;
        }
        Object other = System.getProperties().get(RUNNING_KEY);
        if (other instanceof AutoCloseable) {
            try {
                ((AutoCloseable) other).close();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        // Another JVM on this machine (a parallel test run) may hold the ports for a while.
        for (int attempt = 0; sInstance == null || !sInstance.mRunning; attempt++) {
            try {
                sInstance = new StubWebHost();
            } catch (java.net.BindException e) {
                if (attempt >= 900) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
        System.getProperties().put(RUNNING_KEY, sInstance);
        return sInstance;
    }

    /**
     * Makes the certificate and the trust store without serving: the build runs this before the
     * tests, so that the trust store exists before a JVM first reads it.
     */
    public static void main(String[] args) throws IOException {
        serverContext();
    }

    /** Answers requests to {@code host} whose path starts with {@code pathPrefix}. */
    public static void register(String host, String pathPrefix, Handler handler) {
        sHandlers.computeIfAbsent(host.toLowerCase(Locale.ROOT), h -> new ConcurrentHashMap<>())
                .put(pathPrefix, handler);
    }

    private StubWebHost() throws IOException {
        mData = root().resolve("stubs").resolve("data");
        SSLContext tls = serverContext();
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubWebHost");
            t.setDaemon(true);
            return t;
        });
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mHttps = HttpsServer.create();
        try {
            mHttps.bind(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (IOException e) {
            mHttp.stop(0);
            throw e;
        }
        mHttps.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[] {mHttp, mHttps}) {
            server.createContext("/", this::route);
            server.setExecutor(mExecutor);
            server.start();
        }
    }

    public synchronized void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mHttp.stop(0);
        mHttps.stop(0);
        mExecutor.shutdownNow();
        System.getProperties().remove(RUNNING_KEY, this);
    }

    @Override
    public void close() {
        stop();
    }

    private void route(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Path dataDir = mData.resolve(host).normalize();
            String path = exchange.getRequestURI().getPath();
            Handler handler = findHandler(host, path);
            if (host.isEmpty() || !dataDir.getParent().equals(mData)) {
                respond(exchange, 400, "text/plain", "bad host".getBytes(StandardCharsets.UTF_8));
            } else if (handler != null) {
                handler.handle(exchange, dataDir);
            } else {
                serveFile(exchange, dataDir, path);
            }
        } catch (Exception e) {
            respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Handler findHandler(String host, String path) {
        Map<String, Handler> handlers = sHandlers.get(host);
        String best = null;
        if (handlers != null) {
            for (String prefix : handlers.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
        }
        return best == null ? null : handlers.get(best);
    }

    private static void serveFile(HttpExchange exchange, Path dataDir, String path) throws IOException {
        Path file = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            respond(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        respond(exchange, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "apk": return "application/vnd.android.package-archive";
            case "html": return "text/html; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    /** Sends a whole answer (headers only for HEAD). */
    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The decoded query parameters of a request, the first value of each name. */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.putIfAbsent(name, value);
            }
        }
        return params;
    }

    /** The project's folder: Maven's basedir, else the working directory. */
    private static Path root() {
        return Paths.get(System.getProperty("basedir", "")).toAbsolutePath().normalize();
    }

    /** Every name that stubs/hosts maps, the ones the certificate must hold. */
    private static List<String> hostNames() throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(root().resolve("stubs").resolve("hosts"))) {
            String[] parts = line.replaceFirst("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                names.add(parts[i].toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    /**
     * The server's TLS context. Its key and certificate are kept in target/stubwebhost/server.p12
     * and made anew when the names change; the certificate is also written to the JVM's trust store.
     */
    private static SSLContext serverContext() throws IOException {
        List<String> names = hostNames();
        Path work = root().resolve("target").resolve("stubwebhost");
        Path keyFile = work.resolve("server.p12");
        Path namesFile = work.resolve("names.txt");
        Path trustFile = Paths.get(System.getProperty("javax.net.ssl.trustStore",
                work.resolve("truststore.jks").toString()));
        String joined = String.join(",", names);
        try {
            boolean fresh = !Files.isRegularFile(keyFile) || !Files.isRegularFile(namesFile)
                    || !Files.readString(namesFile).equals(joined);
            if (fresh) {
                makeKey(keyFile, names);
                Files.writeString(namesFile, joined);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyFile)) {
                keys.load(in, PASSWORD);
            }
            if (fresh || !Files.isRegularFile(trustFile)) {
                KeyStore trust = KeyStore.getInstance("JKS");
                trust.load(null, null);
                trust.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
                Path dir = trustFile.toAbsolutePath().getParent();
                Files.createDirectories(dir);
                Path tmp = Files.createTempFile(dir, "truststore", ".tmp");
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    trust.store(out, PASSWORD);
                }
                Files.move(tmp, trustFile, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD);
            // The first provider's TLS: under Robolectric that is Conscrypt, and SunJSSE then fails.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed", e);
        }
    }

    private static void makeKey(Path keyFile, List<String> names) throws IOException, InterruptedException {
        Files.createDirectories(keyFile.getParent());
        Files.deleteIfExists(keyFile);
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String name : names) {
            san.append(",dns:").append(name);
        }
        Process process = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyFile.toString(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-alias", ALIAS, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=Stub web host",
                "-ext", san.toString())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }
}
