// Part of the local backend stand-in (see LocalBackend): the app's own ad server (Adagogo). Ad requests
// (MLN_ADAGOGO_URL_4) are answered with the app's ads of the asked type and category from
// stubs/data/server/ads.json, rotating through them; impressions (MLN_AD_IMPRESSION_SERVICE_4, also the
// built-in default ad_imp.php, and backfill reports with ad id 0 and ad_network_id) and clicks
// (MLN_AD_CLICK_URL) are recorded in LocalBackend.impressions / clicks and counted per ad.
// The ad configuration itself is a file (ads.backend.local/v1/apps/<app>/adconfig.json).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import backend.LocalBackend.Call;
import backend.LocalBackend.Reply;

/**
 * Picks ads from ads.json, reread on each call, by type, category and subcategory. A request's
 * missing, empty or underscore-led category becomes "0", and an ad with no category or with "0"
 * fits any. One counter per app and type moves ahead by the number asked for, and picks wrap round
 * the fitting list: with three fitting ads and number 2, one call gives ads 0 and 1, and the next
 * gives 2 and 0. The impression and click handlers accept ad "0" only with an ad_network_id, and
 * any other ad only if its id is known. They append the call to the backend's shared list and
 * answer with how many recorded calls name that ad.
 */
final class Ads {
    private static final String FRONT_PAGE = "0";

    private final LocalBackend backend;
    /** Where the next answer starts, per app and ad type, so successive requests rotate through the ads. */
    private final Map<String, AtomicInteger> rotation = new ConcurrentHashMap<>();

    Ads(LocalBackend backend) {
        this.backend = backend;
    }

    void register() {
        backend.on("GET", "/([^/]+)/adagogo/4/ads", (call, m) -> request(call, m.group(1)));
        backend.on("GET", "/([^/]+)/adagogo/4/impression", (call, m) -> impression(call, m.group(1)));
        backend.on("GET", "/([^/]+)/adagogo/4/click", (call, m) -> click(call, m.group(1)));
        backend.on("GET", "/([^/]+)/adagogo/landing/([^/]+)\\.html", (call, m) -> landing(m.group(1), m.group(2)));
        backend.on("GET", "/ad_imp\\.php", (call, m) -> {
            backend.impressions.add(call);
            return Reply.json("{\"recorded\":true}").note("unattributed impression (no MLN_AD_IMPRESSION_SERVICE_4 setting)");
        });
    }

    /** The app's ads, null for an app the ad server doesn't have. */
    private List<JsonObject> adsOf(String appId) throws IOException {
        JsonElement apps = backend.serverData("ads.json").getAsJsonObject("apps").get(appId);
        if (apps == null) return null;
        List<JsonObject> ads = new ArrayList<>();
        for (JsonElement e : apps.getAsJsonArray()) ads.add(e.getAsJsonObject());
        return ads;
    }

    private JsonObject ad(String appId, String adId) throws IOException {
        List<JsonObject> ads = adsOf(appId);
        if (ads != null && adId != null) for (JsonObject ad : ads) if (ad.get("id").getAsString().equals(adId)) return ad;
        return null;
    }

    private static String orFrontPage(String id) {
        return id == null || id.isEmpty() || id.startsWith("_") ? FRONT_PAGE : id;
    }

    private static boolean fits(JsonObject ad, String field, String wanted) {
        String id = ad.has(field) ? ad.get(field).getAsString() : FRONT_PAGE;
        return FRONT_PAGE.equals(id) || id.equals(wanted);
    }

    private Reply request(Call call, String appId) throws IOException {
        List<JsonObject> ads = adsOf(appId);
        if (ads == null) return Reply.status(404, "no ads for app " + appId);
        String type = call.param("type");
        if (type == null || !type.matches("\\d+")) return Reply.status(400, "type is the ad type id");
        int number;
        try {
            number = call.param("number") == null ? 1 : Integer.parseInt(call.param("number"));
        } catch (NumberFormatException e) {
            return Reply.status(400, "number is a number");
        }
        String cat = orFrontPage(call.param("cat")), subcat = orFrontPage(call.param("subcat"));
        List<JsonObject> fitting = new ArrayList<>();
        for (JsonObject ad : ads) {
            if (ad.get("ad_type_id").getAsString().equals(type) && fits(ad, "cat_id", cat) && fits(ad, "subcat_id", subcat)) {
                fitting.add(ad);
            }
        }
        JsonArray answer = new JsonArray();
        if (!fitting.isEmpty()) {
            int start = rotation.computeIfAbsent(appId + "/" + type, k -> new AtomicInteger()).getAndAdd(number);
            for (int i = 0; i < Math.min(number, fitting.size()); i++) answer.add(fitting.get((start + i) % fitting.size()));
        }
        JsonObject result = new JsonObject();
        result.add("ads", answer);
        return Reply.json(200, result).note(answer.size() + " ads of type " + type + " for " + cat + "/" + subcat);
    }

    private Reply impression(Call call, String appId) throws IOException {
        String adId = call.param("ad");
        if (FRONT_PAGE.equals(adId)) {
            String network = call.param("ad_network_id");
            if (network == null || network.isEmpty()) return Reply.status(400, "a backfill impression names its ad_network_id");
        } else if (ad(appId, adId) == null) {
            return Reply.status(404, "no ad " + adId + " for app " + appId);
        }
        backend.impressions.add(call);
        int count = 0;
        for (Call c : backend.impressions) if (adId.equals(c.param("ad"))) count++;
        JsonObject result = new JsonObject();
        result.addProperty("ad", adId);
        result.addProperty("impressions", count);
        return Reply.json(200, result).note("impression " + count + " of ad " + adId);
    }

    private Reply click(Call call, String appId) throws IOException {
        String adId = call.param("ad");
        if (FRONT_PAGE.equals(adId)) { // a click on a backfill ad (third-party network) names its network
            String network = call.param("ad_network_id");
            if (network == null || network.isEmpty()) return Reply.status(400, "a backfill click names its ad_network_id");
        } else if (ad(appId, adId) == null) {
            return Reply.status(404, "no ad " + adId + " for app " + appId);
        }
        backend.clicks.add(call);
        int count = 0;
        for (Call c : backend.clicks) if (adId.equals(c.param("ad"))) count++;
        JsonObject result = new JsonObject();
        result.addProperty("ad", adId);
        result.addProperty("clicks", count);
        return Reply.json(200, result).note("click " + count + " on ad " + adId);
    }

    /** The advertiser's page an ad's click_url leads to. */
    private Reply landing(String appId, String adId) throws IOException {
        JsonObject ad = ad(appId, adId);
        if (ad == null) return Reply.status(404, "no ad " + adId + " for app " + appId);
        JsonObject creative = ad.has("creative") ? ad.getAsJsonObject("creative") : new JsonObject();
        return Reply.html("<!DOCTYPE html><html><head><title>" + ad.get("company").getAsString() + "</title></head><body><h1>"
                + ad.get("company").getAsString() + "</h1><p>"
                + (creative.has("content") ? creative.get("content").getAsString() : "") + "</p></body></html>");
    }
}
