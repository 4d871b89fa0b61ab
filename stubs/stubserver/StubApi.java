// Stand-in for the media service the app talks to: a small working replacement of it, for tests and
// the start runner. This file is its API side: the JSON calls (named by the URL's last segment, the
// request class's simple name), sessions from Login, and the per-account state kept in memory.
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubData.Program;
import stubserver.StubServer.Reply;

final class StubApi {

    // JsonService.ContentType and JsonService.Status values, by name
    static final String[] CONTENT_TYPES = {"SVOD", "DVR", "Games", "Karaoke", "LiveTV", "Music", "Podcast", "Radio", "ArcPlus", "VOD"};
    static final String[] STATUSES = {"", "Available", "Enabled", "NA", "PreviewAvailable"};
    static final int DVR = 1, LIVE_TV = 4, RADIO = 7, ARC_PLUS = 8;
    static final int TV_GENRE_TYPE = 1;
    static final int SEARCH_BY_DATE_RANGE = 125;

    private final StubData data;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** session id -> login */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** login -> ClientSettings as the account has them now (SetSettings changes them) */
    private final Map<String, JsonObject> settings = new ConcurrentHashMap<>();
    /** login -> favourite items as "contentType:id" */
    private final Map<String, Set<String>> favourites = new ConcurrentHashMap<>();

    StubApi(StubData data) {
        this.data = data;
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
        switch (name) {
            case "GetSettings":
            case "SetSettings":
            case "ClientLogout":
            case "GetMediaZoneInfo":
            case "MediaImageUrlTemplate":
            case "GetClientChannels":
            case "GetClientContentGenres":
            case "GetClientProgramGuide":
            case "RequestItemProperties":
                if (account == null)
                    // Not JSON on purpose: the app's Gson parse then throws, the request ends with
                    // requestException set (RESULT_NO_INTERNET, 3), and the guide and the genre
                    // screens answer 3 with relogin().
                    return new Reply(403, "Forbidden", "text/plain; charset=utf-8",
                            StubServer.text("Session is not valid or has expired. Sign in again."));
                break;
            default:
                return StubServer.notFound("the call " + name);
        }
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
                return genres(StubData.integer(req, "type", 0));
            case "GetClientProgramGuide":
                return programGuide(login, StubData.obj(req, "request"));
            default:
                return itemProperties(login, req);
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

    private Reply genres(int type) {
        if (type != TV_GENRE_TYPE) return StubServer.notFound("content genres of genre type " + type);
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

    /**
     * Programs of the asked channel (or channelFilter, or all TV channels) overlapping
     * filter.date..filter.dateTill (default: a day either side of now), narrowed by keyWord,
     * ordered by orderBy ("... DESC" reverses), paged when paging is asked. ArcPlus gives archived
     * airings only.
     */
    private Reply programGuide(String login, JsonObject request) {
        if (request == null) request = new JsonObject();
        int type = StubData.integer(request, "type", LIVE_TV);
        JsonObject filter = StubData.obj(request, "filter");
        long now = System.currentTimeMillis();
        Long from = StubData.parseNetDate(filter == null ? null : filter.get("date"));
        Long till = StubData.parseNetDate(filter == null ? null : filter.get("dateTill"));
        if (from == null) from = type == ARC_PLUS ? now - 14 * StubData.DAY : now - StubData.DAY;
        if (till == null) till = type == ARC_PLUS ? now : now + StubData.DAY;
        String keyWord = StubData.str(filter, "keyWord", null);
        String orderBy = StubData.str(filter, "orderBy", "");

        List<JsonObject> channels = new ArrayList<>();
        JsonElement channelId = request.get("channelID");
        JsonElement channelFilter = request.get("channelFilter");
        if (channelId != null && !channelId.isJsonNull()) {
            JsonObject c = data.channel(channelId.getAsInt());
            if (c != null) channels.add(c);
        } else if (channelFilter != null && channelFilter.isJsonArray()) {
            for (JsonElement id : channelFilter.getAsJsonArray()) {
                JsonObject c = data.channel(id.getAsInt());
                if (c != null) channels.add(c);
            }
        } else {
            for (JsonElement e : data.array("tvChannels")) channels.add(e.getAsJsonObject());
        }

        List<Program> programs = new ArrayList<>();
        for (JsonObject c : channels)
            for (Program p : data.programs(c, from, till)) {
                if (type == ARC_PLUS && !p.archived(now)) continue;
                if (keyWord != null && !matches(p, keyWord)) continue;
                programs.add(p);
            }
        programs.sort((a, b) -> a.start != b.start ? Long.compare(a.start, b.start) : Integer.compare(a.channelId(), b.channelId()));
        if (orderBy.toUpperCase(Locale.ROOT).endsWith("DESC")) Collections.reverse(programs);

        Set<String> fav = favourites(login);
        List<JsonObject> items = new ArrayList<>();
        for (Program p : programs) items.add(programItem(p, type, now, fav));
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        out.addProperty("SiteID", StubData.integer(data.root, "siteID", 1));
        out.addProperty("CountryCode", data.string("country", "US"));
        if (filter != null) out.add("filter", filter);
        page(out, StubData.obj(request, "paging"), items);
        return json(out);
    }

    private static boolean matches(Program p, String keyWord) {
        String k = keyWord.toLowerCase(Locale.ROOT);
        return StubData.str(p.slot, "title", "").toLowerCase(Locale.ROOT).contains(k)
                || StubData.str(p.slot, "desc", "").toLowerCase(Locale.ROOT).contains(k);
    }

    private static JsonObject programItem(Program p, int type, long now, Set<String> fav) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("contentType", type);
        o.addProperty("name", StubData.str(p.slot, "title", ""));
        o.addProperty("description", StubData.str(p.slot, "desc", null));
        o.addProperty("advisory", StubData.integer(p.slot, "advisory", 0));
        o.addProperty("rating", 0);
        o.addProperty("item_date", StubData.netDate(p.start));
        o.add("contentGenres", p.channel.has("genres") ? p.channel.get("genres") : new JsonArray());
        o.add("availableFormats", list(new JsonPrimitive(1)));
        o.addProperty("imageCount", 1);
        o.addProperty("status", 2);
        o.addProperty("isContainer", false);
        o.addProperty("containerID", 0);
        o.addProperty("episodeNum", 0);
        o.addProperty("bookmarked", fav.contains(LIVE_TV + ":" + p.id) || fav.contains(DVR + ":" + p.id));
        o.addProperty("price", 0);
        o.addProperty("daysAvailable", StubData.integer(p.channel, "archiveDays", 0));
        o.addProperty("elementType", "program");
        o.addProperty("length", (int) ((p.end - p.start) / 60000));
        o.addProperty("purchased", false);
        o.addProperty("featured", false);
        o.addProperty("episodesCount", 0);
        o.addProperty("startOffset", 0);
        o.add("schedules", list(new JsonPrimitive(p.id)));
        o.add("showing", new JsonArray());
        o.addProperty("Watched", false);
        JsonObject air = new JsonObject();
        air.addProperty("startTime", StubData.netDate(p.start));
        air.addProperty("id", p.id);
        air.addProperty("channelID", p.channelId());
        air.addProperty("archived", p.archived(now));
        air.addProperty("playingNow", p.start <= now && now < p.end);
        o.add("recentAirTime", air);
        return o;
    }

    /**
     * Flags of TV programs (ct DVR or LiveTV) by property name: a name containing "fav" reads the
     * favourites, one containing "arch" whether the airing is in the archive; others read 0.
     */
    private Reply itemProperties(String login, JsonObject req) {
        int ct = StubData.integer(req, "ct", DVR);
        Set<String> fav = favourites(login);
        long now = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        JsonArray items = req.has("items") && req.get("items").isJsonArray() ? req.getAsJsonArray("items") : new JsonArray();
        JsonArray props = req.has("props") && req.get("props").isJsonArray() ? req.getAsJsonArray("props") : new JsonArray();
        for (JsonElement idElement : items) {
            int id = idElement.getAsInt();
            Program p = ct == DVR || ct == LIVE_TV ? data.program(id) : null;
            JsonArray properties = new JsonArray();
            for (JsonElement prop : props) {
                String key = prop.getAsString();
                String k = key.toLowerCase(Locale.ROOT);
                boolean on = k.contains("fav") ? fav.contains(LIVE_TV + ":" + id) || fav.contains(ct + ":" + id)
                        : k.contains("arch") && p != null && p.archived(now);
                JsonObject kv = new JsonObject();
                kv.addProperty("key", key);
                kv.addProperty("value", on ? 1 : 0);
                properties.add(kv);
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.add("properties", properties);
            out.add(item);
        }
        return json(out);
    }

    private Set<String> favourites(String login) {
        return favourites.computeIfAbsent(login, k -> ConcurrentHashMap.newKeySet());
    }

    // ---- helpers ----

    /** Puts paging (echoing pageNumber and itemsOnPage, with totals) and the page of items into out. */
    private static void page(JsonObject out, JsonObject asked, List<JsonObject> all) {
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

    private static boolean contains(JsonArray a, int value) {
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

    private static JsonArray list(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e == null ? JsonNull.INSTANCE : e);
        return a;
    }

    private Reply json(JsonElement body) {
        return new Reply(200, "OK", "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
