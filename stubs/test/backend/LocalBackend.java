// Stand-in for the app's own backend (settings/content CDNs, feeds, weather, radar, push, app directory,
// ads, UGC, Sentry, paywalls), which can't be had. A small HTTP server on 127.0.0.1 (JDK httpserver). The app
// reaches it through the "mln.backend" system property (read where MobileLocalNews builds its OkHttpClient),
// which rewrites https://host/path to http://127.0.0.1:port/host/path. Files come from stubs/data/<host>/<path>;
// a ".gz" path is served gzipped from the plain file beside it; an image or sound file that isn't there is
// drawn by the server (Media). The endpoints that take data (push subscriptions, logins, ad requests,
// impressions and clicks, story uploads, error reports) are matched by path, whatever the host, and compute
// their answer from the request, from what they recorded and from stubs/data/server/ (never served as files).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class LocalBackend {

    /** A request as the backend saw it: host and path of the app's original URL, query, form, headers and body. */
    public static class Call {
        public final String method, host, path, query, body;
        public final byte[] bytes;
        /** Query and url-encoded form parameters. */
        public final Map<String, String> params;
        /** Request headers, names in lower case (first value). */
        public final Map<String, String> headers;

        Call(String method, String host, String path, String query, byte[] bytes,
             Map<String, String> params, Map<String, String> headers) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
            this.params = params;
            this.headers = headers;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        /** The body as a JSON object, null if it isn't one. */
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query != null ? "?" + query : "");
        }
    }

    /** Every request, in order. */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** Push subscriptions: token -> channel ids, "general" for the general (breaking news) registration. */
    public final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    /** Impression reports of the app's own ads (and of backfill, ad id "0"). */
    public final List<Call> impressions = new CopyOnWriteArrayList<>();
    public final List<Call> clicks = new CopyOnWriteArrayList<>();
    /** Stories sent through UGC upload. */
    public final List<Reports.Upload> uploads = new CopyOnWriteArrayList<>();
    /** Sentry events taken by the store endpoint. */
    public final List<JsonObject> errorReports = new CopyOnWriteArrayList<>();
    /** Gists posted by the debug session recorder. */
    public final List<JsonObject> gists = new CopyOnWriteArrayList<>();

    final File data;
    final Weather weather = new Weather(this);
    final Accounts accounts = new Accounts(this);
    final Ads ads = new Ads(this);
    final Push push = new Push(this);
    final Reports reports = new Reports(this);

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public LocalBackend(File data) {
        this.data = data;
        weather.register();
        accounts.register();
        ads.register();
        push.register();
        reports.register();
    }

    /** Starts a backend on a free port of 127.0.0.1 over stubs/data and points the app at it. */
    public static LocalBackend startForApp() throws IOException {
        File data = new File("stubs/data");
        if (!data.isDirectory()) data = new File(System.getProperty("user.dir"), "stubs/data");
        LocalBackend backend = new LocalBackend(data).start();
        System.setProperty("mln.backend", backend.url());
        return backend;
    }

    public LocalBackend start() throws IOException {
        return start(0);
    }

    /** Starts on the given port of 127.0.0.1 (0: a free one); after {@link #stop()}, the same port brings it back. */
    public LocalBackend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        log("serving " + data.getAbsolutePath() + " on " + url());
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private void handle(HttpExchange ex) throws IOException {
        Call call = null;
        try {
            String raw = ex.getRequestURI().getRawPath();
            String[] parts = raw.substring(1).split("/", 2);
            String host = parts[0].toLowerCase(Locale.US);
            String path = "/" + (parts.length > 1 ? decodePath(parts[1]) : "");
            String query = ex.getRequestURI().getRawQuery();
            byte[] bytes = readAll(ex.getRequestBody());
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) headers.put(h.getKey().toLowerCase(Locale.US), h.getValue().get(0));
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(query, params);
            String type = headers.get("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(bytes, StandardCharsets.UTF_8), params);
            }
            call = new Call(ex.getRequestMethod(), host, path, query, bytes, params, headers);
            calls.add(call);
            Reply reply = route(call);
            send(ex, reply);
            log(call + " -> " + reply.status + (reply.note != null ? " (" + reply.note + ")" : ""));
        } catch (Exception e) {
            log((call != null ? call : ex.getRequestURI()) + " -> 500 " + e);
            send(ex, new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] out = reply.body;
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        boolean noBody = out.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, noBody ? -1 : out.length);
        if (!noBody) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        /** What the backend did, for its log. */
        String note;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(String json) {
            return json(200, json);
        }

        static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, JsonElement json) {
            return json(status, json.toString());
        }

        static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        /** An error answer with a short JSON body saying why. */
        static Reply status(int status, String why) {
            JsonObject o = new JsonObject();
            o.addProperty("error", why);
            Reply r = json(status, o);
            r.note = why;
            return r;
        }

        Reply note(String note) {
            this.note = note;
            return this;
        }
    }

    interface Handler {
        Reply handle(Call call, Matcher path) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    /** A dynamic endpoint: any host, method, path matching the whole regex. */
    void on(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    /** Dynamic endpoints first, then files, then drawn images and sounds. */
    Reply route(Call call) throws IOException {
        for (Route r : routes) {
            Matcher m = r.path.matcher(call.path);
            if (m.matches()) {
                if (!r.method.equals(call.method)) return Reply.status(405, call.method + " not allowed on " + call.path);
                return r.handler.handle(call, m);
            }
        }
        Reply file = file(call);
        if (file.status == 404 && Media.handles(call.path)) return Media.serve(call);
        return file;
    }

    Reply file(Call call) throws IOException {
        if (SERVER_DATA.equals(call.host)) return Reply.status(404, "not served");
        if (!"GET".equals(call.method) && !"HEAD".equals(call.method)) return Reply.status(405, "files are read only");
        File f = inData(call.host, call.path);
        if (f == null) return Reply.status(404, "outside the data folder");
        if (call.path.endsWith(".gz") && !f.isFile()) {
            File plain = inData(call.host, call.path.substring(0, call.path.length() - 3));
            if (plain == null || !plain.isFile()) return Reply.status(404, "no such file");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) { gz.write(Files.readAllBytes(plain.toPath())); }
            return new Reply(200, "application/x-gzip", bytes.toByteArray()).note("gzipped " + plain.getName());
        }
        if (!f.isFile() && call.query != null) {
            File withQuery = inData(call.host, call.path + "/" + call.query);
            if (withQuery != null) f = withQuery;
        }
        if (!f.isFile()) return Reply.status(404, "no such file");
        String name = f.getName();
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".css") ? "text/css" : name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".xml") ? "application/xml"
                : name.endsWith(".m3u8") ? "application/x-mpegURL" : "text/plain; charset=utf-8";
        return new Reply(200, type, Files.readAllBytes(f.toPath()));
    }

    /** The file of a host's path in the data folder, null if the path leads outside the host's folder. */
    File inData(String host, String path) throws IOException {
        File dir = new File(data, host);
        File f = new File(dir, path);
        return f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) ? f : null;
    }

    /** The folder of stubs/data that holds what the server knows (users, channels, ads); never served. */
    static final String SERVER_DATA = "server";

    /** A JSON document of stubs/data/server/, read afresh on each call. */
    JsonObject serverData(String name) throws IOException {
        return parse(new File(data, SERVER_DATA + "/" + name)).getAsJsonObject();
    }

    static JsonElement parse(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** The settings of an app (its settings document's name -> value), null for an app the backend doesn't have. */
    Map<String, String> settingsOf(String appId) throws IOException {
        if (appId == null || !appId.matches("\\w+")) return null;
        File f = new File(data, "settingscdn.obdaro.com/" + appId + "/4000/android/settings");
        if (!f.isFile()) return null;
        JsonObject doc = parse(f).getAsJsonObject();
        Map<String, String> settings = new LinkedHashMap<>();
        for (JsonElement e : doc.getAsJsonArray("DoAppAppSettingValue")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("do_app_app_setting_name") && o.has("value") && !o.get("value").isJsonNull()) {
                settings.put(o.get("do_app_app_setting_name").getAsString(), o.get("value").getAsString());
            }
        }
        return settings;
    }

    /** The ids of the apps the backend has settings for. */
    List<String> appIds() {
        List<String> ids = new ArrayList<>();
        File[] dirs = new File(data, "settingscdn.obdaro.com").listFiles();
        if (dirs != null) for (File d : dirs) if (new File(d, "4000/android/settings").isFile()) ids.add(d.getName());
        return ids;
    }

    /**
     * Registers a subscriber to "digital" with every paywall service. stubs/data holds no subscribed account:
     * until a test registers one, every paywall login is refused or not subscribed.
     */
    public void registerSubscriber(String user, String password, String name) {
        JsonObject s = new JsonObject();
        s.addProperty("id", "test-" + user);
        s.addProperty("user", user);
        s.addProperty("password", password);
        s.addProperty("name", name);
        s.add("services", JsonParser.parseString("[\"digital\"]"));
        accounts.registered.add(s);
    }

    /** Number of recorded calls whose path matches the regex. */
    public int count(String pathRegex) {
        int n = 0;
        for (Call c : calls) if (c.path.matches(pathRegex)) n++;
        return n;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decodePath(String s) {
        return decode(s.replace("+", "%2B"));
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    static Set<String> newSet() {
        return new ConcurrentSkipListSet<>();
    }
}
