package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the hotel's servers (property server, key server and the single-job services), which can't be
 * had here: one small HTTP server on 127.0.0.1 and a free port, started in-process by the tests and the start.
 * Each server is a module that adds its routes ({@code install(StandInServer)}); {@link #startAll()} starts
 * them all. Every request is kept in {@link #calls} so that a test can read back what the app sent.
 * The settings documents ({@code /settings/}) are also served over https ({@link #httpsUrl()}), with the
 * self-signed certificate of {@code standin.p12} beside this class (password "standin"), which the build
 * names as the JVM's trust store.
 */
public final class StandInServer {

    /** Answers one request. */
    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    /** One request as it arrived. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> pathParams;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Call(String method, String path, Map<String, String> query, Map<String, String> pathParams,
             Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.pathParams = pathParams;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String param(String name) {
            return pathParams.get(name);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** One answer. */
    public static final class Reply {
        public final int code;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        }

        public Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Reply json(String body) {
            return new Reply(200, "application/json; charset=utf-8", body);
        }

        public static Reply json(int code, String body) {
            return new Reply(code, "application/json; charset=utf-8", body);
        }

        public static Reply xml(String body) {
            return new Reply(200, "text/xml; charset=utf-8", body);
        }

        public static Reply text(int code, String type, String body) {
            return new Reply(code, type, body);
        }

        public static Reply status(int code) {
            return new Reply(code, "text/plain; charset=utf-8", "");
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final class Entry {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Route route;

        Entry(String method, Pattern pattern, List<String> names, Route route) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.route = route;
        }
    }

    private final HttpServer http;
    private final HttpsServer https;
    private final List<Entry> routes = new CopyOnWriteArrayList<>();
    /** Every request received, in order. */
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    /** The property server of {@link #startAll()} (the start changes its settings). */
    public PropertyServer property;

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/settings/", this::dispatch);
        https.setExecutor(http.getExecutor());
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("standin.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "standin".toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "standin".toCharArray());
            // Conscrypt, the TLS that Robolectric installs first for the app: the JDK's own can't start its named
            // groups once Conscrypt is the first provider
            SSLContext context = SSLContext.getInstance("TLS", new org.conscrypt.OpenSSLProvider());
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** A server with no routes yet. */
    public static StandInServer start() {
        try {
            StandInServer server = new StandInServer();
            server.http.start();
            server.https.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A server with every module installed. */
    public static StandInServer startAll() {
        StandInServer server = start();
        server.property = PropertyServer.install(server);
        GuestServicesServer services = GuestServicesServer.install(server);
        StoreServer.install(server);
        HomeServer.install(server, services);
        LockVendorServer.install(server, KeyServer.install(server));
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** http://127.0.0.1:port (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** https://127.0.0.1:port of the settings documents (no trailing slash). */
    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** Adds a route; {@code path} may hold {name} segments, read back with {@link Call#param}. */
    public void route(String method, String path, Route route) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
        StringBuffer regex = new StringBuffer();
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(path.substring(last)));
        routes.add(new Entry(method, Pattern.compile(regex.toString()), names, route));
    }

    /** The requests received on paths that match {@code regex}. */
    public List<Call> callsTo(String regex) {
        List<Call> found = new ArrayList<>();
        synchronized (calls) {
            for (Call c : calls) {
                if (c.path.matches(regex)) found.add(c);
            }
        }
        return found;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            // repeated slashes merged, as web servers do
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Reply reply = null;
            for (Entry e : routes) {
                Matcher m = e.pattern.matcher(path);
                if (!e.method.equals(method) || !m.matches()) continue;
                Map<String, String> params = new LinkedHashMap<>();
                for (int i = 0; i < e.names.size(); i++) {
                    params.put(e.names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
                }
                Call call = new Call(method, path, query, params, exchange.getRequestHeaders(), body);
                calls.add(call);
                try {
                    reply = e.route.handle(call);
                } catch (Exception ex) {
                    reply = Reply.text(500, "text/plain; charset=utf-8", String.valueOf(ex));
                }
                break;
            }
            if (reply == null) {
                calls.add(new Call(method, path, query, Collections.emptyMap(), exchange.getRequestHeaders(), body));
                reply = Reply.status(404);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            // one request a connection: no client reuses a connection that this server has already let go
            exchange.getResponseHeaders().set("Connection", "close");
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            boolean empty = reply.body.length == 0 || reply.code == 204 || "HEAD".equals(method);
            exchange.sendResponseHeaders(reply.code, empty ? -1 : reply.body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
