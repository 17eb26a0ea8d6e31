// Part of the local backend stand-in (see LocalBackend): weather channels (discovery by name and position,
// lookup by id, each channel's alert feed), the weather service (current conditions and alerts, daily
// forecast, forecast page) and the weather.com TileServer (radar series, tiles, animated radar map).
// Everything is computed from stubs/data/server/weather.json, the request and the clock.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import backend.LocalBackend.Call;
import backend.LocalBackend.Reply;

final class Weather {
    /** Radar frames: one every 5 minutes, the newest 5 minutes old, this many. */
    private static final int FRAMES = 6;
    private static final long STEP_SECONDS = 300;
    /** Discovery by position finds the channels this close, nearest first. */
    private static final double NEAR_KM = 150;

    private final LocalBackend backend;

    Weather(LocalBackend backend) {
        this.backend = backend;
    }

    void register() {
        backend.on("GET", "/discover/wx/v1/ta", (call, m) -> byName(call));
        backend.on("GET", "/discover/wx/v1/latlng", (call, m) -> byPosition(call));
        backend.on("GET", "/idlookup/wx/v1/([^/]+)\\.json", (call, m) -> byId(call, m.group(1)));
        backend.on("GET", "/alerts/wx/v1/([^/]+)\\.json", (call, m) -> alertFeed(call, m.group(1)));
        backend.on("GET", ".*/v0/location/([^/]+)", (call, m) -> location(call, m.group(1)));
        backend.on("GET", ".*/v1/forecast/daily/([^/]+)", (call, m) -> daily(call, m.group(1)));
        backend.on("GET", ".*/forecast", (call, m) -> forecastPage(call));
        backend.on("GET", "/v2/TileServer/series", (call, m) -> radarSeries(call));
        backend.on("GET", "/v2/TileServer/tile/([^/]+)", (call, m) -> radarTile(call, m.group(1)));
        backend.on("GET", "/v2/maps/dynamic", (call, m) -> radarMap(call));
    }

    private List<JsonObject> channels() throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : backend.serverData("weather.json").getAsJsonArray("channels")) list.add(e.getAsJsonObject());
        return list;
    }

    JsonObject channel(String id) throws IOException {
        for (JsonObject c : channels()) if (c.get("channelId").getAsString().equals(id)) return c;
        return null;
    }

    /** A channel as the app reads it (WeatherContentChannelData); its alert feed is on the host asked. */
    private static JsonObject describe(Call call, JsonObject c) {
        JsonObject o = new JsonObject();
        String id = c.get("channelId").getAsString();
        o.addProperty("channelId", id);
        o.addProperty("name", c.get("name").getAsString());
        o.addProperty("pushEnabled", c.get("pushEnabled").getAsBoolean());
        o.addProperty("feedUrl", "https://" + call.host + "/alerts/wx/v1/" + id + ".json");
        o.addProperty("latitude", c.get("latitude").getAsDouble());
        o.addProperty("longitude", c.get("longitude").getAsDouble());
        return o;
    }

    private Reply byName(Call call) throws IOException {
        String q = call.param("q");
        if (q == null || q.trim().length() < 3) return Reply.status(400, "q needs 3 characters or more");
        q = q.trim().toLowerCase(Locale.US);
        JsonArray found = new JsonArray();
        for (JsonObject c : channels()) {
            if (c.get("name").getAsString().toLowerCase(Locale.US).contains(q)) found.add(describe(call, c));
        }
        return Reply.json(200, found).note(found.size() + " channels named like '" + q + "'");
    }

    private Reply byPosition(Call call) throws IOException {
        final double lat, lng;
        try {
            lat = Double.parseDouble(call.param("lat"));
            lng = Double.parseDouble(call.param("lng"));
        } catch (RuntimeException e) {
            return Reply.status(400, "lat and lng are required numbers");
        }
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject c : channels()) if (km(lat, lng, c) <= NEAR_KM) near.add(c);
        near.sort(Comparator.comparingDouble(c -> km(lat, lng, c)));
        JsonArray found = new JsonArray();
        for (JsonObject c : near) found.add(describe(call, c));
        return Reply.json(200, found).note(found.size() + " channels near " + lat + "," + lng);
    }

    private static double km(double lat, double lng, JsonObject c) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(c.get("latitude").getAsDouble());
        double dla = la2 - la1, dlo = Math.toRadians(c.get("longitude").getAsDouble() - lng);
        double a = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Reply byId(Call call, String id) throws IOException {
        JsonObject c = channel(id);
        return c == null ? Reply.status(404, "no channel " + id) : Reply.json(200, describe(call, c));
    }

    /** Alerts are issued at the start of the current day (UTC) and last their validHours. */
    private static long issuedMs() {
        return LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static List<JsonObject> activeAlerts(JsonObject c) {
        List<JsonObject> active = new ArrayList<>();
        long now = System.currentTimeMillis(), issued = issuedMs();
        if (c.has("alerts")) for (JsonElement e : c.getAsJsonArray("alerts")) {
            JsonObject a = e.getAsJsonObject();
            if (now < issued + a.get("validHours").getAsLong() * 3_600_000L) active.add(a);
        }
        return active;
    }

    /** The channel's alerts as a feed (FeedData), the feed a weather push channel stands for. */
    private Reply alertFeed(Call call, String id) throws IOException {
        JsonObject c = channel(id);
        if (c == null) return Reply.status(404, "no channel " + id);
        long issued = issuedMs();
        JsonArray items = new JsonArray();
        for (JsonObject a : activeAlerts(c)) {
            JsonObject item = new JsonObject();
            String day = LocalDate.now(ZoneOffset.UTC).toString();
            item.addProperty("guid", id + "-" + a.get("id").getAsString() + "-" + day);
            item.addProperty("title", a.get("title").getAsString() + " for " + c.get("name").getAsString());
            item.addProperty("pubDate", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(issued), ZoneOffset.UTC)));
            item.addProperty("pubDateEpochMs", issued);
            item.addProperty("link", "https://" + call.host + "/alerts/wx/v1/" + id + ".json");
            item.addProperty("content", a.get("description").getAsString());
            item.addProperty("author", "Weather Service");
            item.addProperty("priority", 1);
            item.addProperty("style", "warning");
            item.addProperty("type", "wx");
            item.addProperty("version", "1");
            String end = Instant.ofEpochMilli(issued + a.get("validHours").getAsLong() * 3_600_000L).toString();
            item.addProperty("endDisplay", end);
            item.addProperty("endAlertDisplay", end);
            item.add("media", new JsonArray());
            items.add(item);
        }
        JsonObject feed = new JsonObject();
        feed.addProperty("source", "weather alerts " + id);
        feed.addProperty("version", "v1");
        feed.addProperty("generated", Instant.now().toString());
        feed.add("items", items);
        return Reply.json(200, feed).note(items.size() + " alerts");
    }

    /** The channel asked for by a weather service request, or why it can't be answered. */
    private Object serviceChannel(Call call, String id) throws IOException {
        if (backend.settingsOf(call.param("appId")) == null) return Reply.status(403, "unknown app " + call.param("appId"));
        String units = call.param("units");
        if (units != null && !units.equals("us") && !units.equals("metric")) return Reply.status(400, "units is us or metric");
        JsonObject c = channel(id);
        return c == null ? Reply.status(404, "no channel " + id) : c;
    }

    private static int temperature(Call call, JsonElement fahrenheit) {
        int f = fahrenheit.getAsInt();
        return "metric".equals(call.param("units")) ? (int) Math.round((f - 32) * 5 / 9.0) : f;
    }

    private static String iconUrl(JsonObject o) {
        return "https://images.backend.local/wx/icons/" + o.get("icon").getAsString() + "-64x64.png";
    }

    private Reply location(Call call, String id) throws IOException {
        Object found = serviceChannel(call, id);
        if (found instanceof Reply) return (Reply) found;
        JsonObject c = (JsonObject) found, now = c.getAsJsonObject("current");
        JsonObject today = c.getAsJsonArray("daily").get(0).getAsJsonObject();
        JsonObject loc = new JsonObject();
        loc.addProperty("fullName", c.get("name").getAsString());
        JsonObject observed = new JsonObject();
        observed.add("location", loc);
        observed.addProperty("temperature", temperature(call, now.get("temperature")));
        observed.addProperty("high", temperature(call, today.get("high")));
        observed.addProperty("low", temperature(call, today.get("low")));
        observed.addProperty("condition", now.get("condition").getAsString());
        observed.addProperty("iconUrl", iconUrl(now));
        JsonArray alerts = new JsonArray();
        for (JsonObject a : activeAlerts(c)) {
            JsonObject alert = new JsonObject();
            alert.addProperty("title", a.get("title").getAsString());
            alert.addProperty("description", a.get("description").getAsString());
            alerts.add(alert);
        }
        JsonObject result = new JsonObject();
        result.add("observed", observed);
        result.add("alerts", alerts);
        return Reply.json(200, result);
    }

    private JsonArray days(Call call, JsonObject c, int count) {
        JsonArray days = new JsonArray();
        DayOfWeek day = LocalDate.now().getDayOfWeek();
        JsonArray daily = c.getAsJsonArray("daily");
        for (int i = 0; i < Math.min(count, daily.size()); i++) {
            JsonObject d = daily.get(i).getAsJsonObject(), o = new JsonObject();
            o.addProperty("dayOfWeek", day.plus(i).getDisplayName(TextStyle.FULL, Locale.US));
            o.addProperty("high", temperature(call, d.get("high")));
            o.addProperty("low", temperature(call, d.get("low")));
            o.addProperty("condition", d.get("condition").getAsString());
            o.addProperty("iconUrl", iconUrl(d));
            days.add(o);
        }
        return days;
    }

    private Reply daily(Call call, String id) throws IOException {
        Object found = serviceChannel(call, id);
        if (found instanceof Reply) return (Reply) found;
        int count;
        try {
            count = call.param("days") == null ? 5 : Integer.parseInt(call.param("days"));
        } catch (NumberFormatException e) {
            return Reply.status(400, "days is a number");
        }
        if (count < 1) return Reply.status(400, "days must be 1 or more");
        JsonObject result = new JsonObject();
        result.add("days", days(call, (JsonObject) found, count));
        return Reply.json(200, result);
    }

    /** The mobile forecast page the app opens in a web view. */
    private Reply forecastPage(Call call) throws IOException {
        String id = call.param("channel");
        if (id == null) return Reply.status(400, "channel is required");
        Map<String, String> app = backend.settingsOf(call.param("app"));
        if (app == null) return Reply.status(403, "unknown app " + call.param("app"));
        JsonObject c = channel(id);
        if (c == null) return Reply.status(404, "no channel " + id);
        String unit = "metric".equals(call.param("units")) ? "C" : "F";
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">")
                .append("<title>").append(c.get("name").getAsString()).append("</title></head><body><h1>")
                .append(c.get("name").getAsString()).append("</h1>");
        for (JsonObject a : activeAlerts(c)) html.append("<h2>").append(a.get("title").getAsString()).append("</h2>").append(a.get("description").getAsString());
        html.append("<ul>");
        for (JsonElement e : days(call, c, c.getAsJsonArray("daily").size())) {
            JsonObject d = e.getAsJsonObject();
            html.append("<li><img src=\"").append(d.get("iconUrl").getAsString()).append("\" alt=\"\">")
                    .append(d.get("dayOfWeek").getAsString()).append(": ").append(d.get("condition").getAsString())
                    .append(", ").append(d.get("high").getAsInt()).append("&deg;").append(unit).append(" / ")
                    .append(d.get("low").getAsInt()).append("&deg;").append(unit).append("</li>");
        }
        html.append("</ul></body></html>");
        return Reply.html(html.toString());
    }

    // --- weather.com TileServer ---

    private Set<String> radarKeys() throws IOException {
        Set<String> keys = new HashSet<>();
        for (String app : backend.appIds()) {
            String key = backend.settingsOf(app).get("RADAR_SERVICE_API_KEY");
            if (key != null) keys.add(key);
        }
        return keys;
    }

    private List<String> radarLayers() throws IOException {
        List<String> layers = new ArrayList<>();
        for (JsonElement e : backend.serverData("weather.json").getAsJsonArray("radarLayers")) layers.add(e.getAsString());
        return layers;
    }

    /** Frame times (epoch seconds) available now, oldest first. */
    private static List<Long> frames() {
        long newest = (System.currentTimeMillis() / 1000 / STEP_SECONDS - 1) * STEP_SECONDS;
        List<Long> ts = new ArrayList<>();
        for (int i = FRAMES - 1; i >= 0; i--) ts.add(newest - i * STEP_SECONDS);
        return ts;
    }

    private Reply checkKey(Call call) throws IOException {
        String key = call.param("apiKey");
        return key != null && radarKeys().contains(key) ? null : Reply.status(401, "invalid apiKey " + key);
    }

    /**
     * The series is made from the clock alone: the same six 5-minute frame times for every layer
     * in weather.json, newest first. No radar data is consulted.
     */
    private Reply radarSeries(Call call) throws IOException {
        Reply refused = checkKey(call);
        if (refused != null) return refused;
        JsonObject info = new JsonObject();
        for (String layer : radarLayers()) {
            JsonArray series = new JsonArray();
            List<Long> ts = frames();
            for (int i = ts.size() - 1; i >= 0; i--) {
                JsonObject frame = new JsonObject();
                frame.addProperty("ts", ts.get(i));
                series.add(frame);
            }
            JsonObject l = new JsonObject();
            l.add("series", series);
            info.add(layer, l);
        }
        JsonObject result = new JsonObject();
        result.add("seriesInfo", info);
        return Reply.json(200, result);
    }

    private Reply radarTile(Call call, String layer) throws IOException {
        Reply refused = checkKey(call);
        if (refused != null) return refused;
        if (!radarLayers().contains(layer)) return Reply.status(404, "no layer " + layer);
        long ts;
        try {
            ts = Long.parseLong(call.param("ts"));
        } catch (RuntimeException e) {
            return Reply.status(400, "ts is required");
        }
        long now = System.currentTimeMillis() / 1000;
        if (ts % STEP_SECONDS != 0 || ts > now || now - ts > 3 * 3600) return Reply.status(404, "no frame at " + ts);
        String xyz = call.param("xyz");
        String[] p = xyz == null ? new String[0] : xyz.split(":");
        try {
            int x = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]), z = Integer.parseInt(p[2]);
            if (z < 0 || z > 20 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) return Reply.status(404, "no tile " + xyz);
        } catch (RuntimeException e) {
            return Reply.status(400, "xyz is x:y:zoom");
        }
        // Every tile of a layer is the same 256x256 picture at alpha 96, whatever xyz and ts are.
        // A real tile server returns the radar image for that place and time.
        byte[] png = Media.image("png", 256, 256, Media.colorOf(layer), 96);
        return new Reply(200, "image/png", png).note(layer + " tile " + xyz);
    }

    private Reply radarMap(Call call) throws IOException {
        Reply refused = checkKey(call);
        if (refused != null) return refused;
        String product = call.param("product");
        if (product == null || !radarLayers().contains(product)) return Reply.status(404, "no product " + product);
        if (!"gif".equals(call.param("format"))) return Reply.status(400, "format must be gif");
        int w, h;
        try {
            w = Integer.parseInt(call.param("w"));
            h = Integer.parseInt(call.param("h"));
            String[] box = call.param("bbox").split(",");
            if (box.length != 4) throw new IllegalArgumentException();
            for (String b : box) Double.parseDouble(b);
        } catch (RuntimeException e) {
            return Reply.status(400, "w, h and bbox=minLon,minLat,maxLon,maxLat are required");
        }
        if (w < 1 || h < 1 || w > 1024 || h > 1024) return Reply.status(400, "w and h are 1..1024");
        int frameCount = "true".equals(call.param("animate")) ? 3 : 1;
        // The GIF is drawn from the product name only. Its bbox is checked for four numbers but
        // then ignored. With animate=true, three frames only move the band along, rather than
        // showing radar frames.
        return new Reply(200, "image/gif", Media.animatedGif(w, h, Media.colorOf(product), frameCount))
                .note(product + " map " + w + "x" + h + ", " + frameCount + " frames");
    }
}
