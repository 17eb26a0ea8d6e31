// Part of the local backend stand-in (see LocalBackend): logins. The tester app directory (e-mail and
// password -> the apps of that user) and the subscriber logins of the paywall services the app supports
// (Town News, Syncronex, Press+, MPP, iServices). Users and each service's client credentials come from
// stubs/data/server/appdirectory.json and paywall.json, which holds no subscribed account: a subscriber exists
// only once a test registers one (LocalBackend.registerSubscriber). Tokens a login hands out are kept in memory.
package backend;

import com.google.common.io.BaseEncoding;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.LocalBackend.Call;
import backend.LocalBackend.Reply;

/**
 * Answers login and entitlement calls by matching credentials against JSON that is read again from
 * the server data on every request, so edits to those files apply without a restart. register
 * binds each path pattern to a handler. Each handler checks the service's client credential first:
 * the Town News Basic key, the Press+ siteId, the MPP client_id or the iServices siteCode. Only
 * then does it look up the subscriber, and it answers any failure with Reply.status. Subscriber
 * lookups scan the test-registered list before the file's accounts, so a registered user is found
 * ahead of a file account with the same name and password. The Town News, Press+, MPP and
 * iServices logins each store a random token in the shared tokens map; Press+ access and the MPP
 * subscriber call resolve a Bearer header back through that map, so they succeed only after one of
 * those logins. Syncronex takes Basic credentials on each call instead, and refuses with 403 when
 * they belong to a user other than the one in the path.
 */
final class Accounts {
    private final LocalBackend backend;
    /** Bearer tokens handed out by the Press+, MPP and iServices logins -> subscriber id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Subscribers a test registered (LocalBackend.registerSubscriber), besides the accounts of paywall.json. */
    final List<JsonObject> registered = new CopyOnWriteArrayList<>();

    Accounts(LocalBackend backend) {
        this.backend = backend;
    }

    void register() {
        backend.on("POST", "/mln_apps/1/get_apps_for_email", (call, m) -> appDirectory(call));
        backend.on("POST", "/tncms/webservice/v1/user/authenticate/?", (call, m) -> townNews(call));
        backend.on("GET", "/api/svcs/subscribers/([^/]+)", (call, m) -> syncronexUser(call, m.group(1)));
        backend.on("GET", "/api/svcs/subscribers/([^/]+)/products", (call, m) -> syncronexProducts(call, m.group(1)));
        backend.on("POST", "/api/v1/auth", (call, m) -> pressPlusLogin(call));
        backend.on("GET", "/api/v1/access", (call, m) -> pressPlusAccess(call));
        backend.on("POST", "/oauth/token", (call, m) -> mppToken(call));
        backend.on("GET", "/api/subscriber", (call, m) -> mppSubscriber(call));
        backend.on("POST", "/Authenticate", (call, m) -> iServices(call));
    }

    // --- app directory ---

    private Reply appDirectory(Call call) throws IOException {
        JsonObject body = call.json();
        if (body == null || !body.has("email") || !body.has("pw")) return Reply.status(400, "email and pw are required");
        String email = body.get("email").getAsString(), pw = body.get("pw").getAsString();
        JsonObject directory = backend.serverData("appdirectory.json");
        for (JsonElement u : directory.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.get("email").getAsString().equalsIgnoreCase(email) && user.get("pw").getAsString().equals(pw)) {
                JsonArray apps = new JsonArray();
                for (JsonElement id : user.getAsJsonArray("apps")) {
                    for (JsonElement a : directory.getAsJsonArray("apps")) {
                        if (a.getAsJsonObject().get("id").getAsString().equals(id.getAsString())) apps.add(a);
                    }
                }
                JsonObject who = new JsonObject();
                who.addProperty("email", user.get("email").getAsString());
                JsonObject result = new JsonObject();
                result.add("user", who);
                result.add("apps", apps);
                return Reply.json(200, result).note(email + " has " + apps.size() + " apps");
            }
        }
        return Reply.status(401, "wrong e-mail or password for " + email);
    }

    // --- paywall subscribers ---

    private JsonObject paywall() throws IOException {
        return backend.serverData("paywall.json");
    }

    /** The accounts of paywall.json and the subscribers a test registered. */
    private List<JsonObject> subscribers() throws IOException {
        List<JsonObject> all = new ArrayList<>(registered);
        for (JsonElement e : paywall().getAsJsonArray("subscribers")) all.add(e.getAsJsonObject());
        return all;
    }

    /** The subscriber with this user name (e-mail, any case) and password, null if none. */
    private JsonObject subscriber(String user, String password) throws IOException {
        if (user == null || password == null) return null;
        for (JsonObject s : subscribers()) {
            if (s.get("user").getAsString().equalsIgnoreCase(user) && s.get("password").getAsString().equals(password)) return s;
        }
        return null;
    }

    private JsonObject subscriberById(String id) throws IOException {
        if (id == null) return null;
        for (JsonObject s : subscribers()) {
            if (s.get("id").getAsString().equals(id)) return s;
        }
        return null;
    }

    private static JsonArray services(JsonObject subscriber) {
        return subscriber.getAsJsonArray("services");
    }

    /** user:password of a Basic Authorization header, null if absent or malformed. */
    private static String[] basic(Call call) {
        String auth = call.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String pair = new String(BaseEncoding.base64().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The subscriber a Bearer token was handed out for, null if none. */
    private JsonObject bearer(Call call) throws IOException {
        String auth = call.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return subscriberById(tokens.get(auth.substring(7).trim()));
    }

    private String issueToken(JsonObject subscriber) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, subscriber.get("id").getAsString());
        return token;
    }

    private Reply townNews(Call call) throws IOException {
        JsonObject client = paywall().getAsJsonObject("townnews");
        String[] key = basic(call);
        if (key == null || !key[0].equals(client.get("wsKey").getAsString()) || !key[1].equals(client.get("wsSecret").getAsString())) {
            return Reply.status(401, "wrong web service key");
        }
        JsonObject s = subscriber(call.param("user"), call.param("password"));
        if (s == null) return Reply.status(401, "wrong user or password for " + call.param("user"));
        JsonObject user = new JsonObject();
        user.addProperty("id", s.get("id").getAsString());
        user.addProperty("screen_name", s.get("name").getAsString());
        user.addProperty("auth_token", issueToken(s));
        user.addProperty("avatar_url", "https://images.backend.local/paywall/avatar-" + s.get("id").getAsString() + "-96x96.png");
        user.add("services", services(s));
        user.addProperty("auth_assertion_url", "https://" + call.host + "/tncms/auth/assert/" + s.get("id").getAsString());
        return Reply.json(200, user).note("logged in " + s.get("user").getAsString() + " " + services(s));
    }

    /** The Syncronex subscriber whose Basic credentials came with the call, if they are the one in the path. */
    private Object syncronexCaller(Call call, String userName) throws IOException {
        String[] credentials = basic(call);
        JsonObject s = credentials == null ? null : subscriber(credentials[0], credentials[1]);
        if (s == null) return Reply.status(401, "wrong user or password");
        if (!s.get("user").getAsString().equalsIgnoreCase(userName)) return Reply.status(403, "not " + userName);
        return s;
    }

    private Reply syncronexUser(Call call, String userName) throws IOException {
        Object found = syncronexCaller(call, userName);
        if (found instanceof Reply) return (Reply) found;
        JsonObject s = (JsonObject) found, user = new JsonObject();
        user.addProperty("userName", s.get("user").getAsString());
        user.addProperty("iD", s.get("id").getAsString());
        return Reply.json(200, user);
    }

    private Reply syncronexProducts(Call call, String userName) throws IOException {
        Object found = syncronexCaller(call, userName);
        if (found instanceof Reply) return (Reply) found;
        JsonObject s = (JsonObject) found;
        JsonArray products = new JsonArray();
        for (JsonElement service : services(s)) {
            JsonObject p = new JsonObject();
            p.addProperty("userName", s.get("user").getAsString());
            p.addProperty("expirationTime", s.has("expires") ? s.get("expires").getAsString() : null);
            p.addProperty("iD", s.get("id").getAsString() + "-" + service.getAsString());
            p.addProperty("productCode", service.getAsString());
            products.add(p);
        }
        return Reply.json(200, products).note(products.size() + " products");
    }

    private Reply pressPlusLogin(Call call) throws IOException {
        if (!paywall().getAsJsonObject("pressplus").get("siteId").getAsString().equals(call.param("siteId"))) {
            return Reply.status(400, "unknown siteId " + call.param("siteId"));
        }
        JsonObject s = subscriber(call.param("email"), call.param("password"));
        if (s == null) return Reply.status(401, "wrong e-mail or password for " + call.param("email"));
        JsonObject login = new JsonObject();
        login.addProperty("userId", s.get("id").getAsString());
        login.addProperty("displayName", s.get("name").getAsString());
        login.addProperty("token", issueToken(s));
        return Reply.json(200, login);
    }

    private Reply pressPlusAccess(Call call) throws IOException {
        if (!paywall().getAsJsonObject("pressplus").get("siteId").getAsString().equals(call.param("siteId"))) {
            return Reply.status(400, "unknown siteId " + call.param("siteId"));
        }
        JsonObject s = bearer(call);
        if (s == null) return Reply.status(401, "unknown token");
        JsonObject access = new JsonObject();
        access.addProperty("hasAccess", services(s).size() > 0);
        return Reply.json(200, access);
    }

    private Reply mppToken(Call call) throws IOException {
        if (!"password".equals(call.param("grant_type"))) return Reply.status(400, "unsupported_grant_type");
        if (!paywall().getAsJsonObject("mpp").get("clientId").getAsString().equals(call.param("client_id"))) {
            return Reply.status(401, "invalid_client " + call.param("client_id"));
        }
        JsonObject s = subscriber(call.param("username"), call.param("password"));
        if (s == null) return Reply.status(400, "invalid_grant for " + call.param("username"));
        JsonObject token = new JsonObject();
        token.addProperty("access_token", issueToken(s));
        token.addProperty("token_type", "bearer");
        return Reply.json(200, token);
    }

    private Reply mppSubscriber(Call call) throws IOException {
        JsonObject s = bearer(call);
        if (s == null) return Reply.status(401, "unknown token");
        JsonArray entitlements = new JsonArray();
        for (JsonElement service : services(s)) {
            JsonObject e = new JsonObject();
            e.addProperty("productId", service.getAsString());
            e.addProperty("active", true);
            entitlements.add(e);
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", s.get("id").getAsString());
        result.addProperty("name", s.get("name").getAsString());
        result.add("entitlements", entitlements);
        return Reply.json(200, result);
    }

    private Reply iServices(Call call) throws IOException {
        JsonObject body = call.json();
        if (body == null || !body.has("siteCode")) return Reply.status(400, "a JSON body with siteCode is required");
        if (!paywall().getAsJsonObject("iservices").get("siteCode").getAsString().equals(body.get("siteCode").getAsString())) {
            return Reply.status(400, "unknown siteCode " + body.get("siteCode").getAsString());
        }
        JsonObject s = subscriber(body.has("userName") ? body.get("userName").getAsString() : null,
                body.has("password") ? body.get("password").getAsString() : null);
        JsonObject result = new JsonObject();
        result.addProperty("authenticated", s != null);
        if (s != null) {
            result.addProperty("accountId", s.get("id").getAsString());
            result.addProperty("name", s.get("name").getAsString());
            result.addProperty("token", issueToken(s));
            result.addProperty("subscriptionActive", services(s).size() > 0);
        }
        return Reply.json(200, result).note(s != null ? "authenticated" : "not authenticated");
    }
}
