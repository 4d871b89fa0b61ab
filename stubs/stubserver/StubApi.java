// Stand-in for the media service the app talks to: a small working replacement of it, for tests and
// the start runner. This file is its API side: the JSON calls (named by the URL's last segment, the
// request class's simple name), sessions from Login, settings, channels and TV genres; the content
// calls and the per-account content state are in StubContent.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubServer.Reply;

final class StubApi {

    // JsonService.ContentType and JsonService.Status values, by name
    static final String[] CONTENT_TYPES = {"SVOD", "DVR", "Games", "Karaoke", "LiveTV", "Music", "Podcast", "Radio", "ArcPlus", "VOD"};
    static final String[] STATUSES = {"", "Available", "Enabled", "NA", "PreviewAvailable"};
    static final int DVR = 1, LIVE_TV = 4, RADIO = 7, ARC_PLUS = 8;
    static final int TV_GENRE_TYPE = 1;

    /** The calls answered here that need a live session (StubContent.CALLS need one too). */
    static final Set<String> CALLS = new HashSet<>(Arrays.asList("GetSettings", "SetSettings", "ClientLogout",
            "GetMediaZoneInfo", "MediaImageUrlTemplate", "GetClientChannels", "GetClientContentGenres"));

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final StubData data;
    final StubContent content;
    /** session id -> login */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** login -> ClientSettings as the account has them now (SetSettings changes them) */
    private final Map<String, JsonObject> settings = new ConcurrentHashMap<>();

    StubApi(StubData data) {
        this.data = data;
        this.content = new StubContent(data);
    }

    Reply call(String name, String body) {
        JsonObject req;
        try {
            JsonElement e = body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body);
            if (!e.isJsonObject()) throw new IllegalArgumentException("not a JSON object");
            req = e.getAsJsonObject();
        } catch (Exception e) {
            return new Reply(400, "Bad Request", "text/plain; charset=utf-8", StubServer.text("Bad request body: " + e.getMessage()));
        }
        // calls that need no session
        switch (name) {
            case "Init":
                return json(list(keyValue("end_point", data.string("endPoint", "http://media-service.example"), null)));
            case "Login":
                return login(req);
            case "GetCurrentUtcTime":
                return json(new JsonPrimitive(StubData.netDate(System.currentTimeMillis())));
        }
        String login = account(req);
        JsonObject account = login == null ? null : findAccount(login);
        if (!CALLS.contains(name) && !StubContent.CALLS.contains(name)) return StubServer.notFound("the call " + name);
        if (account == null)
            // Not JSON on purpose: the app's Gson parse then throws, the request ends with
            // requestException set (RESULT_NO_INTERNET, 3), and the guide and the genre screens
            // answer 3 with relogin().
            return new Reply(403, "Forbidden", "text/plain; charset=utf-8",
                    StubServer.text("Session is not valid or has expired. Sign in again."));
        switch (name) {
            case "GetSettings":
                return json(clientSettings(account));
            case "SetSettings":
                return json(new JsonPrimitive(setSettings(account, StubData.obj(req, "cs"))));
            case "ClientLogout":
                sessions.remove(sessionId(req));
                return json(new JsonPrimitive(true));
            case "GetMediaZoneInfo":
                return json(data.array("mediaZones"));
            case "MediaImageUrlTemplate":
                return json(new JsonPrimitive(data.string("imageUrlTemplate", "http://media-service.example/img/?id=%d&type=%d&n=%d")));
            case "GetClientChannels":
                return channels(StubData.obj(req, "request"));
            case "GetClientContentGenres":
                int type = StubData.integer(req, "type", 0);
                return type == TV_GENRE_TYPE ? tvGenres() : content.genres(type);
            default:
                return content.call(name, login, account, req);
        }
    }

    // ---- sign-in and settings ----

    private static String sessionId(JsonObject req) {
        String sid = StubData.str(req, "sessionID", null);
        if (sid == null) sid = StubData.str(StubData.obj(StubData.obj(req, "cc"), "clientCredentials"), "sessionID", null);
        return sid;
    }

    private String account(JsonObject req) {
        String sid = sessionId(req);
        return sid == null ? null : sessions.get(sid);
    }

    void setPassword(String login, String password) {
        findAccount(login).addProperty("password", password);
        sessions.values().removeIf(login::equals);
    }

    private JsonObject findAccount(String login) {
        for (JsonElement e : data.array("accounts"))
            if (login.equals(StubData.str(e.getAsJsonObject(), "login", null))) return e.getAsJsonObject();
        return null;
    }

    /**
     * A refused sign-in is a ClientAppSettings without a session whose credential settings carry
     * the entry keyed loginError.key (TaskLogin.readLoginError): value loginError.wrongCredentials
     * for a wrong pair, the account's refusal code (with its message as description) otherwise.
     */
    private Reply login(JsonObject req) {
        JsonObject cc = StubData.obj(req, "cc");
        JsonObject cred = StubData.obj(cc, "clientCredentials");
        String login = StubData.str(cred, "UserLogin", StubData.str(cred, "UserSystemID", ""));
        String password = StubData.str(cred, "UserPassword", StubData.str(cred, "UserSystemPassword", ""));
        JsonObject account = findAccount(login);
        JsonObject error = StubData.obj(data.root, "loginError");
        String errorKey = StubData.str(error, "key", "login_error");

        JsonObject appSettings = new JsonObject();
        appSettings.addProperty("siteID", StubData.integer(data.root, "siteID", 1));
        appSettings.addProperty("appName", StubData.str(StubData.obj(cc, "appSettings"), "appName", null));
        JsonObject sentApp = StubData.obj(cc, "appSettings");
        appSettings.add("settings", sentApp != null && sentApp.has("settings") ? sentApp.get("settings") : new JsonArray());
        JsonObject credentials = new JsonObject();
        credentials.addProperty("UserLogin", login);
        credentials.addProperty("StbMacAddress", StubData.str(cred, "StbMacAddress", null));
        credentials.addProperty("LoginCountry", data.string("country", "US"));
        credentials.addProperty("clientIP", "127.0.0.1");
        JsonObject result = new JsonObject();
        result.add("appSettings", appSettings);
        result.add("clientCredentials", credentials);

        if (account == null || !password.equals(StubData.str(account, "password", null))) {
            credentials.add("settings", list(keyValue(errorKey, StubData.str(error, "wrongCredentials", "wrong_credentials"),
                    StubData.str(error, "wrongCredentialsMessage", "Wrong login or password"))));
            return json(result);
        }
        JsonObject refusal = StubData.obj(account, "refusal");
        if (refusal != null) {
            credentials.add("settings", list(keyValue(errorKey, StubData.str(refusal, "code", "refused"), StubData.str(refusal, "message", null))));
            return json(result);
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, login);
        credentials.addProperty("sessionID", sid);
        credentials.addProperty("UserSystemID", StubData.str(account, "userSystemID", login));
        credentials.addProperty("UserSystemPassword", StubData.str(account, "pin", ""));
        credentials.add("settings", new JsonArray());
        return json(result);
    }

    private JsonObject accountSettings(JsonObject account) {
        String login = StubData.str(account, "login", "");
        return settings.computeIfAbsent(login, k -> {
            JsonObject s = StubData.obj(account, "clientSettings");
            return s == null ? new JsonObject() : s.deepCopy();
        });
    }

    private JsonObject clientSettings(JsonObject account) {
        JsonObject s;
        synchronized (this) {
            s = accountSettings(account).deepCopy();
        }
        JsonArray services = new JsonArray();
        JsonObject named = StubData.obj(account, "services");
        if (named != null)
            for (Map.Entry<String, JsonElement> e : named.entrySet()) {
                JsonObject service = new JsonObject();
                service.addProperty("serviceContentType", indexOf(CONTENT_TYPES, e.getKey()));
                service.addProperty("serviceStatus", indexOf(STATUSES, e.getValue().getAsString()));
                services.add(service);
            }
        s.add("clientServices", services);
        return s;
    }

    /** Takes every non-null field the client sends; settings entries replace those of the same key. */
    private synchronized boolean setSettings(JsonObject account, JsonObject cs) {
        if (cs == null) return false;
        JsonObject mine = accountSettings(account);
        for (Map.Entry<String, JsonElement> e : cs.entrySet()) {
            String key = e.getKey();
            JsonElement v = e.getValue();
            if (v.isJsonNull() || key.equals("clientServices")) continue;
            if (key.equals("streamPreference") && v.isJsonObject() && mine.has(key) && mine.get(key).isJsonObject()) {
                for (Map.Entry<String, JsonElement> f : v.getAsJsonObject().entrySet())
                    if (!f.getValue().isJsonNull()) mine.getAsJsonObject(key).add(f.getKey(), f.getValue());
            } else if (key.equals("settings") && v.isJsonArray() && mine.has(key) && mine.get(key).isJsonArray()) {
                JsonArray merged = new JsonArray();
                for (JsonElement old : mine.getAsJsonArray(key)) {
                    boolean replaced = false;
                    for (JsonElement neu : v.getAsJsonArray())
                        replaced |= StubData.str(old.getAsJsonObject(), "key", "").equals(StubData.str(neu.getAsJsonObject(), "key", null));
                    if (!replaced) merged.add(old);
                }
                merged.addAll(v.getAsJsonArray());
                mine.add(key, merged);
            } else {
                mine.add(key, v);
            }
        }
        return true;
    }

    // ---- content ----

    private Reply channels(JsonObject request) {
        int type = StubData.integer(request, "type", LIVE_TV);
        List<JsonObject> found = new ArrayList<>();
        String list = type == RADIO ? "radioChannels" : (type == LIVE_TV || type == DVR || type == ARC_PLUS) ? "tvChannels" : null;
        if (list == null) return StubServer.notFound("channels of content type " + type);
        JsonObject genre = StubData.obj(StubData.obj(request, "filter"), "contentGenre");
        int genreId = StubData.integer(genre, "id", 0);
        for (JsonElement e : data.array(list)) {
            JsonObject c = e.getAsJsonObject();
            if (type == ARC_PLUS && StubData.integer(c, "archiveDays", 0) <= 0) continue;
            if (genreId != 0 && !contains(c.getAsJsonArray("genres"), genreId)) continue;
            found.add(channel(c, type));
        }
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        page(out, StubData.obj(request, "paging"), found);
        return json(out);
    }

    private static JsonObject channel(JsonObject c, int type) {
        int archiveDays = StubData.integer(c, "archiveDays", 0);
        JsonObject o = new JsonObject();
        o.addProperty("id", StubData.integer(c, "id", 0));
        o.addProperty("contentType", type);
        o.addProperty("name", StubData.str(c, "name", ""));
        o.addProperty("description", StubData.str(c, "description", null));
        o.addProperty("advisory", 0);
        o.addProperty("rating", 0);
        o.add("contentGenres", c.has("genres") ? c.get("genres") : new JsonArray());
        o.add("availableFormats", list(new JsonPrimitive(1)));
        o.addProperty("imageCount", 1);
        o.addProperty("status", 2);
        o.addProperty("isContainer", false);
        o.addProperty("containerID", 0);
        o.addProperty("bookmarked", false);
        o.addProperty("accessNum", StubData.integer(c, "accessNum", 0));
        o.addProperty("archiveMode", archiveDays > 0 ? "archive" : "none");
        o.addProperty("visible", true);
        o.addProperty("orderNum", StubData.integer(c, "accessNum", 0));
        o.addProperty("originalLiveUtcOffset", 0);
        o.add("channelGroups", new JsonArray());
        o.addProperty("readyForDvr", archiveDays > 0);
        o.addProperty("arX", 16);
        o.addProperty("arY", 9);
        return o;
    }

    private Reply tvGenres() {
        JsonArray genres = new JsonArray();
        for (JsonElement e : data.array("tvGenres")) {
            JsonObject g = e.getAsJsonObject();
            int id = StubData.integer(g, "id", 0);
            int count = 0;
            for (JsonElement c : data.array("tvChannels"))
                if (contains(c.getAsJsonObject().getAsJsonArray("genres"), id)) count++;
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", StubData.str(g, "name", ""));
            o.addProperty("code", StubData.str(g, "code", null));
            o.addProperty("parentID", 0);
            o.add("childrenIDs", new JsonArray());
            o.addProperty("itemCount", count);
            o.addProperty("genreType", TV_GENRE_TYPE);
            o.addProperty("advisory", 0);
            genres.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("genres", genres);
        return json(out);
    }

    // ---- helpers ----

    /** Puts paging (echoing pageNumber and itemsOnPage, with totals) and the page of items into out. */
    static void page(JsonObject out, JsonObject asked, List<JsonObject> all) {
        int total = all.size();
        int onPage = StubData.integer(asked, "itemsOnPage", 0);
        int number = Math.max(1, StubData.integer(asked, "pageNumber", 1));
        if (onPage <= 0) { // no paging asked: everything on one page
            onPage = total;
            number = 1;
        }
        int fromIndex = (int) Math.min(total, (long) (number - 1) * onPage);
        int toIndex = Math.min(total, fromIndex + onPage);
        JsonObject paging = new JsonObject();
        paging.addProperty("pageNumber", number);
        paging.addProperty("itemsOnPage", onPage);
        paging.addProperty("totalItems", total);
        paging.addProperty("totalPages", onPage <= 0 ? 0 : (total + onPage - 1) / onPage);
        JsonArray items = new JsonArray();
        for (JsonObject o : all.subList(fromIndex, toIndex)) items.add(o);
        out.add("paging", paging);
        out.add("items", items);
    }

    static boolean contains(JsonArray a, int value) {
        if (a != null)
            for (JsonElement e : a)
                if (e.getAsInt() == value) return true;
        return false;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(name)) return i;
        throw new IllegalArgumentException("unknown name in data.json: " + name);
    }

    private static JsonObject keyValue(String key, String value, String description) {
        JsonObject kv = new JsonObject();
        kv.addProperty("key", key);
        kv.addProperty("value", value);
        if (description != null) kv.addProperty("description", description);
        return kv;
    }

    static JsonArray list(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e == null ? JsonNull.INSTANCE : e);
        return a;
    }

    static Reply json(JsonElement body) {
        return new Reply(200, "OK", "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
