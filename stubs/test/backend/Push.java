// Part of the local backend stand-in (see LocalBackend): push registration. The general (breaking news)
// registration (PUSH_REGISTRATION_URL, a form post) and the per channel one (PUSH_CHANNEL_REGISTRATION_HOST,
// /push/v1/subscribe|unsubscribe with a JSON body). Subscriptions are recorded per token in
// LocalBackend.subscriptions; channels must be known weather channels, apps must be known apps.
package backend;

import com.google.common.hash.Hashing;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import backend.LocalBackend.Call;
import backend.LocalBackend.Reply;

final class Push {
    static final String GENERAL = "general";

    private final LocalBackend backend;

    Push(LocalBackend backend) {
        this.backend = backend;
    }

    void register() {
        backend.on("POST", "/push/v0/register", (call, m) -> general(call));
        backend.on("POST", "/push/v1/(subscribe|unsubscribe)", (call, m) -> channel(call, m.group(1)));
    }

    private Set<String> of(String token) {
        return backend.subscriptions.computeIfAbsent(token, t -> LocalBackend.newSet());
    }

    private Reply general(Call call) throws IOException {
        String action = call.param("action"), token = call.param("token");
        if (backend.settingsOf(call.param("appId")) == null) return Reply.status(403, "unknown app " + call.param("appId"));
        if (token == null || token.isEmpty()) return Reply.status(400, "token is required");
        if (!"android".equals(call.param("platform"))) return Reply.status(400, "unknown platform " + call.param("platform"));
        if ("subscribe".equals(action)) {
            of(token).add(GENERAL);
        } else if ("unsubscribe".equals(action)) {
            of(token).remove(GENERAL);
        } else {
            return Reply.status(400, "action is subscribe or unsubscribe");
        }
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        return Reply.json(200, result).note(action + "d " + shortToken(token) + " -> " + of(token));
    }

    private Reply channel(Call call, String action) throws IOException {
        JsonObject body = call.json();
        if (body == null) return Reply.status(400, "a JSON body is required");
        String appId = text(body, "appId"), token = text(body, "token"), channelId = text(body, "channelId");
        if (backend.settingsOf(appId) == null) return Reply.status(403, "unknown app " + appId);
        if (token == null || token.isEmpty()) return Reply.status(400, "token is required");
        if (!"android".equals(text(body, "platform"))) return Reply.status(400, "unknown platform " + text(body, "platform"));
        JsonObject channel = channelId == null ? null : backend.weather.channel(channelId);
        if (channel == null) return Reply.status(404, "no channel " + channelId);
        if (!channel.get("pushEnabled").getAsBoolean()) return Reply.status(409, "channel " + channelId + " has no push");
        boolean subscribed = "subscribe".equals(action);
        if (subscribed) of(token).add(channelId); else of(token).remove(channelId);
        JsonObject result = new JsonObject();
        // The ARN is made from appId, channelId and a 12-character SHA-1 prefix of the token. It
        // uses the partition "local", so it names no endpoint that Amazon SNS would issue.
        result.addProperty("endpointArn", "arn:local:sns:push:app/" + appId + "/" + channelId + "/" + shortToken(token));
        result.addProperty("subscribed", subscribed);
        return Reply.json(200, result).note(action + "d " + shortToken(token) + " -> " + of(token));
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static String shortToken(String token) {
        return Hashing.sha1().hashString(token, StandardCharsets.UTF_8).toString().substring(0, 12);
    }
}
