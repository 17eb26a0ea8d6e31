// Part of the local backend stand-in (see LocalBackend): what the app sends in. Stories of the UGC upload
// (UGC_WEBSERVICE_URL, multipart form), Sentry events (the store endpoint of the SENTRY_V2_DSN setting, key and
// project checked against it) and the debug session gists (api.github.com). Each is kept in LocalBackend.
package backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.LocalBackend.Call;
import backend.LocalBackend.Reply;

public final class Reports {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern SENTRY_KEY = Pattern.compile("sentry_key=([^,\\s]+)");

    /** A story sent through the UGC upload. */
    public static class Upload {
        public final String appId;
        /** The text fields: title, story, email, name. */
        public final Map<String, String> fields;
        public final String attachmentName, attachmentType;
        public final byte[] attachment;

        Upload(String appId, Map<String, String> fields, String attachmentName, String attachmentType, byte[] attachment) {
            this.appId = appId;
            this.fields = Collections.unmodifiableMap(fields);
            this.attachmentName = attachmentName;
            this.attachmentType = attachmentType;
            this.attachment = attachment;
        }
    }

    private final LocalBackend backend;

    Reports(LocalBackend backend) {
        this.backend = backend;
    }

    void register() {
        backend.on("POST", "/([^/]+)/stories", (call, m) -> story(call, m.group(1)));
        backend.on("POST", "/api/([^/]+)/store/?", (call, m) -> sentry(call, m.group(1)));
        backend.on("POST", "/gists", (call, m) -> gist(call));
    }

    private Reply story(Call call, String appId) throws IOException {
        if (backend.settingsOf(appId) == null) return Reply.status(404, "unknown app " + appId);
        String type = call.header("Content-Type");
        Matcher b = type == null ? null : BOUNDARY.matcher(type);
        if (type == null || !type.startsWith("multipart/form-data") || !b.find()) return Reply.status(415, "multipart/form-data expected");
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null, fileType = null;
        byte[] file = null;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.bytes;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) return Reply.status(400, "broken multipart body");
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // CRLF before the delimiter
            Matcher name = PART_NAME.matcher(headers), filename = FILE_NAME.matcher(headers);
            if (!name.find()) return Reply.status(400, "a part without a name");
            if (filename.find()) {
                fileName = filename.group(1);
                Matcher ct = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
                fileType = ct.find() ? ct.group(1) : "application/octet-stream";
                file = content;
            } else {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        String story = fields.get("story"), email = fields.get("email");
        if ((story == null || story.trim().isEmpty()) && file == null) return Reply.status(400, "neither a story nor an attachment");
        if (email != null && !email.isEmpty() && !email.contains("@")) return Reply.status(400, "not an e-mail address: " + email);
        backend.uploads.add(new Upload(appId, fields, fileName, fileType, file));
        JsonObject result = new JsonObject();
        result.addProperty("id", backend.uploads.size());
        result.addProperty("title", fields.get("title"));
        if (file != null) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("name", fileName);
            attachment.addProperty("type", fileType);
            attachment.addProperty("size", file.length);
            result.add("attachment", attachment);
        }
        return Reply.json(201, result).note("story " + backend.uploads.size() + " '" + fields.get("title") + "'"
                + (file != null ? " with " + fileName + " (" + file.length + " bytes)" : ""));
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The public key of the app whose SENTRY_V2_DSN names this project, null if none does. */
    private String sentryKey(String project) throws IOException {
        for (String app : backend.appIds()) {
            String dsn = backend.settingsOf(app).get("SENTRY_V2_DSN");
            if (dsn == null) continue;
            try {
                URI uri = new URI(dsn.trim());
                String path = uri.getPath().replaceAll("/+$", "");
                if (path.substring(path.lastIndexOf('/') + 1).equals(project) && uri.getUserInfo() != null) {
                    return uri.getUserInfo().split(":", 2)[0];
                }
            } catch (Exception e) {
                LocalBackend.log("bad SENTRY_V2_DSN of app " + app + ": " + dsn);
            }
        }
        return null;
    }

    private Reply sentry(Call call, String project) throws IOException {
        String key = sentryKey(project);
        if (key == null) return Reply.status(404, "no project " + project);
        String auth = call.header("X-Sentry-Auth");
        Matcher given = auth == null ? null : SENTRY_KEY.matcher(auth);
        if (given == null || !given.find()) return Reply.status(401, "X-Sentry-Auth with sentry_key required");
        if (!key.equals(given.group(1))) return Reply.status(403, "wrong sentry_key for project " + project);
        JsonObject event = call.json();
        if (event == null || !event.has("event_id") || !event.get("event_id").getAsString().matches("[0-9a-f]{32}")) {
            return Reply.status(400, "an event with a 32 hex digit event_id is required");
        }
        backend.errorReports.add(event);
        JsonObject result = new JsonObject();
        result.addProperty("id", event.get("event_id").getAsString());
        return Reply.json(200, result).note("event " + event.get("event_id").getAsString() + ": "
                + (event.has("message") ? event.get("message").getAsString() : "(no message)"));
    }

    private Reply gist(Call call) {
        // Any body with a non-empty files object is stored and answered with 201. No Authorization
        // header is read, while the GitHub API refuses to create a gist without authentication.
        JsonObject gist = call.json();
        if (gist == null || !gist.has("files") || !gist.get("files").isJsonObject() || gist.getAsJsonObject("files").size() == 0) {
            return Reply.status(422, "a gist needs files");
        }
        backend.gists.add(gist);
        // The id is the hex form of 31 times the number of stored gists plus the JSON's hashCode.
        // It is not an id that GitHub assigned.
        String id = Integer.toHexString(31 * backend.gists.size() + gist.hashCode());
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("html_url", "https://gist.github.com/" + id);
        return Reply.json(201, result).note("gist " + id);
    }
}
