// Stand-in for the media service the app talks to: a small working replacement of it, for tests and
// the start runner. This file is its content side: TV and archive (ArcPlus) programs, the VOD
// catalogue with its genre tree, series and cast, favourites, ratings, watched positions, stream
// addresses and the HLS playlist text behind them. Per-account state is kept in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubData.Program;
import stubserver.StubServer.Reply;

final class StubContent {

    /** The calls answered here; all need a live session. */
    static final Set<String> CALLS = new HashSet<>(Arrays.asList("GetClientProgramGuide", "RequestItemProperties",
            "GetClientOnDemandContent", "GetFavOnDemandContentFilter", "GetClientRelatedOnDemandContent",
            "GetClientRelatedProgramGuide", "GetContributions", "AddFavorites", "DeleteFavorites", "GetFavPrograms",
            "RateItem", "SetItemsWatchedPosition", "MarkAsWatched", "GetClientStreamUri"));

    static final int DVR = 1, LIVE_TV = 4, RADIO = 7, ARC_PLUS = 8, VOD = 9;
    static final int VOD_GENRE_TYPE = 2, ARC_PLUS_GENRE_TYPE = 4;
    // JsonService.OnDemandRequestType and RelatedType values
    static final int ALL_ITEMS = -1, LAST_WEEK = 100, JUST_ADDED = 101, TOP_WATCHED = 103, TOP_RATED = 104,
            TOP_MONTH = 105, TOP_WEEK = 106, TOP_NEW = 107, BY_DESCRIPTION = 123, KEYWORD_IN_CHANNELS = 128;
    static final int CHILDREN = 1;
    /** Streams are served by the stub itself; see playlist. */
    static final String STREAM_BASE = "http://media-service.example/stream/";

    private final StubData data;
    /** VOD entries by id: movies and series in data order, each series followed by its episodes. */
    private final Map<Integer, Vod> vod = new LinkedHashMap<>();
    /** login -> that account's state */
    private final Map<String, Mine> accounts = new ConcurrentHashMap<>();
    /** "contentType:id" -> streams handed out, all accounts: the views the top lists count */
    private final Map<String, Integer> plays = new ConcurrentHashMap<>();

    /** One account's state; keys are "contentType:id" (see key). */
    static final class Mine {
        final Set<String> favourites = Collections.synchronizedSet(new LinkedHashSet<>());
        final Map<String, Integer> positions = new ConcurrentHashMap<>();
        final Set<String> watched = ConcurrentHashMap.newKeySet();
        final Map<String, Integer> rates = new ConcurrentHashMap<>();
    }

    /** A movie or series (series null, episode 0) or an episode (1-based) of series. */
    static final class Vod {
        final JsonObject o, series;
        final int episode;

        Vod(JsonObject o, JsonObject series, int episode) {
            this.o = o;
            this.series = series;
            this.episode = episode;
        }

        JsonObject top() {
            return series != null ? series : o;
        }
    }

    StubContent(StubData data) {
        this.data = data;
        for (JsonElement e : data.array("vod")) {
            JsonObject o = e.getAsJsonObject();
            vod.put(StubData.integer(o, "id", 0), new Vod(o, null, 0));
            int n = 0;
            for (JsonElement ep : array(o, "episodes"))
                vod.put(StubData.integer(ep.getAsJsonObject(), "id", 0), new Vod(ep.getAsJsonObject(), o, ++n));
        }
    }

    /** LiveTV and DVR name the same airing (the app sends positions of DVR items as LiveTV). */
    static String key(int contentType, int id) {
        return (contentType == LIVE_TV ? DVR : contentType) + ":" + id;
    }

    Mine mine(String login) {
        return accounts.computeIfAbsent(login, k -> new Mine());
    }

    Reply call(String name, String login, JsonObject account, JsonObject req) {
        Mine m = mine(login);
        switch (name) {
            case "GetClientProgramGuide":
                return StubApi.json(programGuide(m, StubData.obj(req, "request")));
            case "RequestItemProperties":
                return StubApi.json(itemProperties(m, req));
            case "GetClientOnDemandContent":
                return StubApi.json(onDemand(m, StubData.obj(req, "request"), false));
            case "GetFavOnDemandContentFilter":
                return StubApi.json(onDemand(m, StubData.obj(req, "vodRequest"), true));
            case "GetClientRelatedOnDemandContent":
            case "GetClientRelatedProgramGuide":
                return StubApi.json(related(m, StubData.obj(req, "request")));
            case "GetContributions":
                return StubApi.json(contributions(StubData.obj(req, "item")));
            case "AddFavorites":
            case "DeleteFavorites":
                return StubApi.json(new JsonPrimitive(favourites(m, req, name.equals("AddFavorites"))));
            case "GetFavPrograms":
                return StubApi.json(favouritePrograms(m, req));
            case "RateItem":
                return rate(m, StubData.obj(req, "item"), StubData.integer(req, "rate", 0));
            case "SetItemsWatchedPosition": // seconds, or the app's markers -5 (start) and -4 (end); answers how many kept
                int n = 0;
                for (JsonElement e : array(req, "positions")) {
                    JsonObject item = StubData.obj(e.getAsJsonObject(), "item");
                    int ct = StubData.integer(item, "contentType", 0), id = StubData.integer(item, "id", 0);
                    if (!exists(ct, id)) continue;
                    m.positions.put(key(ct, id), StubData.integer(e.getAsJsonObject(), "pos", 0));
                    n++;
                }
                return StubApi.json(new JsonPrimitive(n));
            case "MarkAsWatched":
                JsonObject item = StubData.obj(req, "request");
                int ct = StubData.integer(item, "contentType", 0), id = StubData.integer(item, "id", 0);
                if (!exists(ct, id)) return StubServer.notFound("the item " + ct + ":" + id);
                m.watched.add(key(ct, id));
                return StubApi.json(new JsonPrimitive("OK"));
            case "GetClientStreamUri":
                return streamUri(account, StubData.obj(req, "mediaRequest"));
            default:
                return StubServer.notFound("the call " + name);
        }
    }

    // ---- genres ----

    /** VOD genres as the data's tree (item counts include sub-genres); ArcPlus genres flat. */
    Reply genres(int type) {
        JsonArray genres = new JsonArray();
        if (type == VOD_GENRE_TYPE) {
            for (JsonElement e : data.array("vodGenres")) {
                JsonObject g = e.getAsJsonObject();
                int id = StubData.integer(g, "id", 0), count = 0;
                JsonArray children = new JsonArray();
                for (JsonElement c : data.array("vodGenres"))
                    if (StubData.integer(c.getAsJsonObject(), "parent", 0) == id) children.add(c.getAsJsonObject().get("id"));
                for (Vod v : vod.values())
                    if (v.series == null && inVodGenre(v.o, id)) count++;
                genres.add(genre(id, StubData.str(g, "name", ""), StubData.integer(g, "parent", 0), children, count, type));
            }
        } else if (type == ARC_PLUS_GENRE_TYPE) {
            List<Program> archived = archived(System.currentTimeMillis());
            for (JsonElement e : data.array("arcPlusGenres")) {
                JsonObject g = e.getAsJsonObject();
                int count = 0;
                for (Program p : archived)
                    if (inArcGenre(p, g)) count++;
                genres.add(genre(StubData.integer(g, "id", 0), StubData.str(g, "name", ""), 0, new JsonArray(), count, type));
            }
        } else {
            return StubServer.notFound("content genres of genre type " + type);
        }
        JsonObject out = new JsonObject();
        out.add("genres", genres);
        return StubApi.json(out);
    }

    private static JsonObject genre(int id, String name, int parent, JsonArray children, int count, int type) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("parentID", parent);
        o.add("childrenIDs", children);
        o.addProperty("itemCount", count);
        o.addProperty("genreType", type);
        o.addProperty("advisory", 0);
        return o;
    }

    /** The item is in the genre or in one of its sub-genres. */
    private boolean inVodGenre(JsonObject item, int genre) {
        for (JsonElement e : array(item, "genres"))
            for (int g = e.getAsInt(), depth = 0; g != 0 && depth < 10; depth++) {
                if (g == genre) return true;
                g = StubData.integer(find(data.array("vodGenres"), g), "parent", 0);
            }
        return false;
    }

    private static boolean inArcGenre(Program p, JsonObject genre) {
        if (genre.has("series")) return p.slot.has("series");
        for (JsonElement e : array(p.channel, "genres"))
            if (StubApi.contains(genre.getAsJsonArray("tvGenres"), e.getAsInt())) return true;
        return false;
    }

    // ---- TV and archive programs ----

    /**
     * Programs of the asked channel (a positive channelID, or channelFilter, or else every TV
     * channel) overlapping filter.date..filter.dateTill (default: a day either side of now; for
     * ArcPlus the archive, or the week / month a top list names), narrowed by the ArcPlus genre
     * and keyWord (name; description too for keyword-in-channels, only description for
     * search-by-description), ordered by orderBy ("name", "views", "rating", else air time;
     * "DESC" reverses) or the top list's own order, paged. ArcPlus gives archived airings only;
     * over several channels an archived series shows once, as its latest airing.
     */
    private JsonObject programGuide(Mine m, JsonObject request) {
        if (request == null) request = new JsonObject();
        int type = StubData.integer(request, "type", LIVE_TV);
        boolean arc = type == ARC_PLUS;
        int requestType = StubData.integer(request, "requestType", ALL_ITEMS);
        JsonObject filter = StubData.obj(request, "filter");
        long now = System.currentTimeMillis();
        Long from = StubData.parseNetDate(filter == null ? null : filter.get("date"));
        Long till = StubData.parseNetDate(filter == null ? null : filter.get("dateTill"));
        int days = requestType == TOP_WEEK || requestType == LAST_WEEK ? 7 : requestType == TOP_MONTH ? 30 : 14;
        if (from == null) from = arc ? now - days * StubData.DAY : now - StubData.DAY;
        if (till == null) till = arc ? now : now + StubData.DAY;
        if (arc) from = Math.max(from, now - 31 * StubData.DAY); // no archive keeps more
        String keyWord = StubData.str(filter, "keyWord", null);
        String orderBy = StubData.str(filter, "orderBy", !arc ? "" : requestType == TOP_RATED ? "rating DESC"
                : requestType == TOP_WATCHED || requestType == TOP_WEEK || requestType == TOP_MONTH ? "views DESC" : "tv_date DESC");
        int genreId = StubData.integer(StubData.obj(filter, "contentGenre"), "id", 0);
        JsonObject genre = arc && genreId > 0 ? find(data.array("arcPlusGenres"), genreId) : null;

        List<JsonObject> channels = new ArrayList<>();
        JsonElement channelId = request.get("channelID");
        JsonElement channelFilter = request.get("channelFilter");
        boolean oneChannel = channelId != null && !channelId.isJsonNull() && channelId.getAsInt() > 0;
        if (oneChannel) {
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
                if (arc && !p.archived(now)) continue;
                if (genreId > 0 && arc && (genre == null || !inArcGenre(p, genre))) continue;
                if (keyWord != null && !matches(p, requestType, keyWord)) continue;
                programs.add(p);
            }
        programs.sort(programOrder(orderBy));

        Map<String, List<Program>> series = new HashMap<>();
        List<JsonObject> items = new ArrayList<>();
        for (Program p : programs) {
            List<Program> episodes = null;
            if (arc && p.slot.has("series")) {
                String group = p.channelId() + "/" + StubData.str(p.slot, "title", "");
                boolean listed = series.containsKey(group);
                episodes = series.computeIfAbsent(group, k -> seriesEpisodes(p, now));
                if (listed && !oneChannel) continue;
            }
            boolean container = episodes != null && !oneChannel;
            JsonObject item = programItem(container ? episodes.get(episodes.size() - 1) : p, type, now, m, episodes);
            if (container) item.addProperty("isContainer", true);
            items.add(item);
        }
        if (arc && requestType >= TOP_WATCHED && requestType <= TOP_NEW && items.size() > 100) items = items.subList(0, 100);
        JsonObject out = guide(type, StubData.obj(request, "paging"), items);
        out.addProperty("requestType", requestType);
        if (filter != null) out.add("filter", filter);
        return out;
    }

    /** A ProgramGuide of the page of items. */
    private JsonObject guide(int type, JsonObject paging, List<JsonObject> items) {
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        out.addProperty("SiteID", StubData.integer(data.root, "siteID", 1));
        out.addProperty("CountryCode", data.string("country", "US"));
        StubApi.page(out, paging, items);
        return out;
    }

    private static boolean matches(Program p, int requestType, String keyWord) {
        String k = keyWord.toLowerCase(Locale.ROOT);
        boolean name = StubData.str(p.slot, "title", "").toLowerCase(Locale.ROOT).contains(k);
        boolean desc = StubData.str(p.slot, "desc", "").toLowerCase(Locale.ROOT).contains(k);
        return requestType == BY_DESCRIPTION ? desc : requestType == KEYWORD_IN_CHANNELS ? name || desc : name;
    }

    private Comparator<Program> programOrder(String orderBy) {
        String field = orderBy.trim().toLowerCase(Locale.ROOT).split("[ ,]")[0];
        Comparator<Program> c = field.equals("name") ? Comparator.comparing((Program p) -> StubData.str(p.slot, "title", ""), String.CASE_INSENSITIVE_ORDER)
                : field.equals("views") ? Comparator.comparingInt(this::programViews)
                : field.equals("rating") ? Comparator.comparingDouble(p -> rating(key(ARC_PLUS, p.id), 0, 0))
                : (a, b) -> 0;
        c = c.thenComparingLong(p -> p.start).thenComparingInt(Program::channelId);
        return orderBy.toUpperCase(Locale.ROOT).trim().endsWith("DESC") ? c.reversed() : c;
    }

    private int programViews(Program p) {
        return StubData.integer(p.slot, "views", 0) + plays.getOrDefault(key(DVR, p.id), 0) + plays.getOrDefault(key(ARC_PLUS, p.id), 0);
    }

    /** Every archived airing of every TV channel. */
    private List<Program> archived(long now) {
        List<Program> all = new ArrayList<>();
        for (JsonElement e : data.array("tvChannels")) {
            JsonObject c = e.getAsJsonObject();
            for (Program p : data.programs(c, now - StubData.integer(c, "archiveDays", 0) * StubData.DAY, now))
                if (p.archived(now)) all.add(p);
        }
        return all;
    }

    /** The archived airings of p's series (same channel, same title), oldest first. */
    private List<Program> seriesEpisodes(Program p, long now) {
        List<Program> episodes = new ArrayList<>();
        for (Program e : data.programs(p.channel, now - StubData.integer(p.channel, "archiveDays", 0) * StubData.DAY, now))
            if (e.archived(now) && StubData.str(e.slot, "title", "").equals(StubData.str(p.slot, "title", ""))) episodes.add(e);
        if (episodes.isEmpty()) episodes.add(p);
        return episodes;
    }

    /**
     * A ProgramGuideItem. Length is minutes for LiveTV and DVR (the guide and the TV player read
     * minutes) and seconds for ArcPlus (the archive screens and player read seconds). ArcPlus items
     * carry the ArcPlus genres and, for a series, its episode count and this airing's number.
     */
    private JsonObject programItem(Program p, int type, long now, Mine m, List<Program> episodes) {
        String key = key(type, p.id);
        int position = m.positions.getOrDefault(key, 0);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("contentType", type);
        o.addProperty("name", StubData.str(p.slot, "title", ""));
        o.addProperty("description", StubData.str(p.slot, "desc", ""));
        o.addProperty("advisory", StubData.integer(p.slot, "advisory", 0));
        o.addProperty("rating", rating(key(ARC_PLUS, p.id), 0, 0));
        o.addProperty("item_date", StubData.netDate(p.start));
        JsonArray genres = new JsonArray();
        if (type == ARC_PLUS) {
            for (JsonElement g : data.array("arcPlusGenres"))
                if (inArcGenre(p, g.getAsJsonObject())) genres.add(g.getAsJsonObject().get("id"));
        } else if (p.channel.has("genres")) {
            genres = p.channel.getAsJsonArray("genres");
        }
        o.add("contentGenres", genres);
        o.add("availableFormats", StubApi.list(new JsonPrimitive(4)));
        o.addProperty("imageCount", 1);
        o.addProperty("status", 2);
        o.addProperty("isContainer", false);
        o.addProperty("containerID", 0);
        int number = 0;
        for (int i = 0; episodes != null && i < episodes.size(); i++)
            if (episodes.get(i).id == p.id) number = i + 1;
        o.addProperty("episodeNum", number);
        o.addProperty("bookmarked", m.favourites.contains(key));
        o.addProperty("price", 0);
        o.addProperty("daysAvailable", StubData.integer(p.channel, "archiveDays", 0));
        o.addProperty("elementType", "program");
        o.addProperty("length", (int) ((p.end - p.start) / (type == ARC_PLUS ? 1000 : 60000)));
        o.addProperty("purchased", false);
        o.addProperty("featured", false);
        o.addProperty("episodesCount", episodes == null ? 0 : episodes.size());
        o.addProperty("startOffset", position);
        o.add("schedules", StubApi.list(new JsonPrimitive(p.id)));
        o.add("showing", new JsonArray());
        o.addProperty("Watched", m.watched.contains(key) || position == -4);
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
     * Flags of TV programs by property name: a name containing "fav" reads the favourites under
     * ct, one containing "arch" whether the airing is in the archive; others read 0.
     */
    private JsonArray itemProperties(Mine m, JsonObject req) {
        int ct = StubData.integer(req, "ct", DVR);
        long now = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        for (JsonElement idElement : array(req, "items")) {
            int id = idElement.getAsInt();
            Program p = ct == DVR || ct == LIVE_TV || ct == ARC_PLUS ? data.program(id) : null;
            JsonArray properties = new JsonArray();
            for (JsonElement prop : array(req, "props")) {
                String k = prop.getAsString().toLowerCase(Locale.ROOT);
                boolean on = k.contains("fav") ? m.favourites.contains(key(ct, id)) : k.contains("arch") && p != null && p.archived(now);
                JsonObject kv = new JsonObject();
                kv.addProperty("key", prop.getAsString());
                kv.addProperty("value", on ? 1 : 0);
                properties.add(kv);
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.add("properties", properties);
            out.add(item);
        }
        return out;
    }

    // ---- VOD ----

    /**
     * Movies and series (not episodes) in the asked VOD genre (with its sub-genres), narrowed by
     * request type (Today..SevenDaysAgo: added that day; LastWeek: within 7 days; JustAdded: within
     * 14 days; top lists: the 100 most viewed or best rated; search by name, or by description, on
     * keyWord), ordered by orderBy ("name", "release_date"/"movie_date", "views",
     * "rating"; "DESC" reverses), paged. With favourites set: the account's favourite VOD, newest
     * favourite first.
     */
    private JsonObject onDemand(Mine m, JsonObject request, boolean favourites) {
        if (request == null) request = new JsonObject();
        int requestType = StubData.integer(request, "requestType", ALL_ITEMS);
        JsonObject filter = StubData.obj(request, "filter");
        int genre = StubData.integer(StubData.obj(filter, "contentGenre"), "id", 0);
        String keyWord = StubData.str(filter, "keyWord", null);
        String orderBy = StubData.str(filter, "orderBy", null);
        List<Vod> found = new ArrayList<>();
        if (favourites) {
            List<String> keys;
            synchronized (m.favourites) {
                keys = new ArrayList<>(m.favourites);
            }
            Collections.reverse(keys);
            for (String k : keys)
                if (k.startsWith(VOD + ":") && vod.containsKey(Integer.parseInt(k.substring(k.indexOf(':') + 1))))
                    found.add(vod.get(Integer.parseInt(k.substring(k.indexOf(':') + 1))));
        } else {
            for (Vod v : vod.values()) {
                int added = StubData.integer(v.o, "added", 10000);
                if (v.series != null || genre > 0 && !inVodGenre(v.o, genre)) continue;
                if (requestType >= 0 && requestType <= 7 && added != requestType || requestType == LAST_WEEK && added >= 7
                        || requestType == JUST_ADDED && added >= 14) continue;
                if (keyWord != null && !matches(v.o, requestType, keyWord)) continue;
                found.add(v);
            }
            if (requestType == TOP_RATED || requestType >= TOP_WATCHED && requestType <= TOP_WEEK) {
                found.sort(vodOrder(requestType == TOP_RATED ? "rating DESC" : "views DESC"));
                if (found.size() > 100) found = found.subList(0, 100);
            }
            if (requestType == JUST_ADDED && orderBy == null)
                found.sort(Comparator.comparingInt(v -> StubData.integer(v.o, "added", 0)));
            else
                found.sort(vodOrder(orderBy == null ? "name ASC" : orderBy));
        }
        List<JsonObject> items = new ArrayList<>();
        for (Vod v : found) items.add(vodItem(v, m));
        JsonObject out = new JsonObject();
        out.addProperty("type", VOD);
        out.addProperty("requestType", requestType);
        if (filter != null) out.add("filter", filter);
        StubApi.page(out, StubData.obj(request, "paging"), items);
        return out;
    }

    private static boolean matches(JsonObject item, int requestType, String keyWord) {
        return StubData.str(item, requestType == BY_DESCRIPTION ? "description" : "name", "").toLowerCase(Locale.ROOT)
                .contains(keyWord.toLowerCase(Locale.ROOT));
    }

    private Comparator<Vod> vodOrder(String orderBy) {
        String field = orderBy.trim().toLowerCase(Locale.ROOT).split("[ ,]")[0];
        Comparator<Vod> c = field.equals("views") ? Comparator.comparingInt(this::vodViews)
                : field.equals("rating") ? Comparator.comparingDouble(this::rating)
                : field.endsWith("date") ? Comparator.comparingLong(StubContent::released)
                : Comparator.comparing((Vod v) -> StubData.str(v.o, "name", ""), String.CASE_INSENSITIVE_ORDER);
        c = c.thenComparingInt(v -> StubData.integer(v.o, "id", 0));
        return orderBy.toUpperCase(Locale.ROOT).trim().endsWith("DESC") ? c.reversed() : c;
    }

    private int vodViews(Vod v) {
        return StubData.integer(v.o, "views", 0) + plays.getOrDefault(key(VOD, StubData.integer(v.o, "id", 0)), 0);
    }

    private double rating(Vod v) {
        return rating(key(VOD, StubData.integer(v.o, "id", 0)), v.o.has("rating") ? v.o.get("rating").getAsDouble() : 0,
                StubData.integer(v.o, "votes", 0));
    }

    /** Release day (an episode a week after the one before) at local midnight. */
    private static long released(Vod v) {
        LocalDate day = LocalDate.parse(StubData.str(v.top(), "released", "2000-01-01")).plusWeeks(Math.max(0, v.episode - 1));
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** An OnDemandItem (also read as ProgramGuideItem for episodes); length in seconds. */
    private JsonObject vodItem(Vod v, Mine m) {
        int id = StubData.integer(v.o, "id", 0);
        String key = key(VOD, id);
        int position = m.positions.getOrDefault(key, 0);
        JsonArray episodes = array(v.o, "episodes");
        int minutes = StubData.integer(v.o, "minutes", 0);
        JsonArray children = new JsonArray();
        for (JsonElement e : episodes) {
            children.add(e.getAsJsonObject().get("id"));
            minutes += StubData.integer(e.getAsJsonObject(), "minutes", 0);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("contentType", VOD);
        o.addProperty("name", StubData.str(v.o, "name", ""));
        o.addProperty("description", StubData.str(v.o, "description", ""));
        o.addProperty("advisory", StubData.integer(v.top(), "advisory", 0));
        o.addProperty("rating", rating(v));
        o.addProperty("item_date", StubData.netDate(released(v)));
        o.add("contentGenres", array(v.top(), "genres"));
        o.add("availableFormats", StubApi.list(new JsonPrimitive(4)));
        o.addProperty("imageCount", StubData.integer(v.o, "imageCount", 1));
        o.addProperty("status", 2);
        o.addProperty("isContainer", episodes.size() > 0);
        o.addProperty("containerID", v.series == null ? 0 : StubData.integer(v.series, "id", 0));
        o.add("children", children);
        o.addProperty("episodeNum", v.episode);
        o.addProperty("bookmarked", m.favourites.contains(key));
        o.addProperty("price", 0);
        o.addProperty("daysAvailable", 0);
        o.addProperty("elementType", episodes.size() > 0 ? "series" : v.series != null ? "episode" : "movie");
        o.addProperty("length", minutes * 60);
        o.addProperty("purchased", false);
        o.addProperty("featured", false);
        o.addProperty("episodesCount", episodes.size());
        o.addProperty("startOffset", position);
        o.addProperty("Watched", m.watched.contains(key) || position == -4);
        return o;
    }

    /**
     * Children (relatedType 1) of a VOD series (or of an episode's series): its episodes; of an
     * archived program: the archived airings of its series. Ordered by orderBy ("movie_date ASC" /
     * "DESC": release or air order), paged, as a ProgramGuide.
     */
    private JsonObject related(Mine m, JsonObject request) {
        if (request == null) request = new JsonObject();
        int type = StubData.integer(request, "type", VOD), id = StubData.integer(request, "id", 0);
        int relatedType = StubData.integer(request, "relatedType", CHILDREN);
        String orderBy = StubData.str(StubData.obj(request, "filter"), "orderBy", "movie_date ASC");
        List<JsonObject> items = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (type == VOD && relatedType == CHILDREN && vod.containsKey(id)) {
            List<Vod> found = new ArrayList<>();
            for (Vod other : vod.values())
                if (other.series != null && other.series == vod.get(id).top()) found.add(other);
            found.sort(vodOrder(orderBy));
            for (Vod f : found) items.add(vodItem(f, m));
        } else if ((type == ARC_PLUS || type == DVR) && relatedType == CHILDREN && data.program(id) != null) {
            Program p = data.program(id);
            List<Program> episodes = p.slot.has("series") ? seriesEpisodes(p, now) : new ArrayList<>(Collections.singletonList(p));
            List<Program> ordered = new ArrayList<>(episodes);
            ordered.sort(programOrder(orderBy));
            for (Program e : ordered) items.add(programItem(e, type, now, m, p.slot.has("series") ? episodes : null));
        }
        return guide(type, StubData.obj(request, "paging"), items);
    }

    /** Directors (role 2) and actors (role 1) of a VOD item (an episode: its series'). */
    private JsonArray contributions(JsonObject item) {
        JsonArray out = new JsonArray();
        Vod v = vod.get(StubData.integer(item, "id", 0));
        if (v == null) return out;
        for (String role : new String[]{"directors", "actors"})
            for (JsonElement name : array(v.top(), role)) {
                String full = name.getAsString();
                int space = full.indexOf(' ');
                JsonObject person = new JsonObject();
                person.addProperty("id", Math.floorMod(full.hashCode(), 100000));
                person.addProperty("imageCount", 0);
                person.addProperty("firstName", space < 0 ? full : full.substring(0, space));
                person.addProperty("lastName", space < 0 ? "" : full.substring(space + 1));
                person.addProperty("about", "");
                JsonObject r = new JsonObject();
                r.addProperty("id", role.equals("directors") ? 2 : 1);
                r.addProperty("name", role.equals("directors") ? "Director" : "Actor");
                JsonObject c = new JsonObject();
                c.add("role", r);
                c.add("contributor", person);
                out.add(c);
            }
        return out;
    }

    // ---- favourites, ratings ----

    /** Adds or removes existing items (VOD, or programs as DVR / LiveTV / ArcPlus); answers how many. */
    private int favourites(Mine m, JsonObject req, boolean add) {
        int n = 0;
        for (JsonElement e : array(req, "items")) {
            int ct = StubData.integer(e.getAsJsonObject(), "contentType", 0), id = StubData.integer(e.getAsJsonObject(), "id", 0);
            if (!exists(ct, id)) continue;
            if (add) {
                m.favourites.remove(key(ct, id)); // re-adding moves it to the end
                m.favourites.add(key(ct, id));
                n++;
            } else if (m.favourites.remove(key(ct, id))) {
                n++;
            }
        }
        return n;
    }

    /** A VOD item, or a program (DVR, LiveTV or ArcPlus: airings have ids, channels are not items here). */
    private boolean exists(int ct, int id) {
        return ct == VOD ? vod.containsKey(id) : (ct == DVR || ct == LIVE_TV || ct == ARC_PLUS) && data.program(id) != null;
    }

    /** The account's favourite programs of the type (DVR or ArcPlus), latest airing first, paged. */
    private JsonObject favouritePrograms(Mine m, JsonObject req) {
        int type = StubData.integer(req, "type", DVR);
        long now = System.currentTimeMillis();
        List<String> keys;
        synchronized (m.favourites) {
            keys = new ArrayList<>(m.favourites);
        }
        List<Program> programs = new ArrayList<>();
        for (String k : keys)
            if (k.startsWith((type == LIVE_TV ? DVR : type) + ":")) {
                Program p = data.program(Integer.parseInt(k.substring(k.indexOf(':') + 1)));
                if (p != null) programs.add(p);
            }
        programs.sort(programOrder("tv_date DESC"));
        List<JsonObject> items = new ArrayList<>();
        for (Program p : programs)
            items.add(programItem(p, type, now, m, type == ARC_PLUS && p.slot.has("series") ? seriesEpisodes(p, now) : null));
        return guide(type, StubData.obj(req, "paging"), items);
    }

    /** Keeps the account's vote (1..5, a new vote replaces the old) and answers the new average. */
    private Reply rate(Mine m, JsonObject item, int rate) {
        int ct = StubData.integer(item, "contentType", 0), id = StubData.integer(item, "id", 0);
        Vod v = ct == VOD ? vod.get(id) : null;
        if (!exists(ct, id)) return StubServer.notFound("the item " + ct + ":" + id);
        if (rate < 1 || rate > 5)
            return new Reply(400, "Bad Request", "text/plain; charset=utf-8", StubServer.text("A rating is 1 to 5, not " + rate));
        m.rates.put(key(ct, id), rate);
        return StubApi.json(new JsonPrimitive(v != null ? rating(v) : rating(key(ct, id), 0, 0)));
    }

    /** The base average with its votes joined by every account's vote, to two decimals; 0 unrated. */
    private double rating(String key, double base, int votes) {
        double sum = base * votes;
        int n = votes;
        for (Mine other : accounts.values()) {
            Integer r = other.rates.get(key);
            if (r != null) {
                sum += r;
                n++;
            }
        }
        return n == 0 ? 0 : Math.round(sum / n * 100) / 100.0;
    }

    // ---- streams ----

    /**
     * A MediaStream (adaptive, format 4) at this stub's /stream/ for a playable item of a service
     * the account has Enabled: a TV or radio channel, a DVR airing that has begun on a channel with
     * an archive, an archived airing (ArcPlus), a movie or episode (VOD). Counts a view.
     */
    private Reply streamUri(JsonObject account, JsonObject request) {
        JsonObject item = StubData.obj(request, "item");
        int ct = StubData.integer(item, "contentType", -1), id = StubData.integer(item, "id", 0);
        String service = ct >= 0 && ct < StubApi.CONTENT_TYPES.length ? StubApi.CONTENT_TYPES[ct] : "?";
        if (!"Enabled".equals(StubData.str(StubData.obj(account, "services"), service, null)))
            return new Reply(403, "Forbidden", "text/plain; charset=utf-8", StubServer.text("The account has no " + service + " subscription."));
        if (playable(ct, id, System.currentTimeMillis()) < 0) return StubServer.notFound("a stream of " + service + " " + id);
        plays.merge(key(ct, id), 1, Integer::sum);
        int offset = StubData.integer(request, "startOffset", 0);
        JsonObject out = new JsonObject();
        out.addProperty("URL", STREAM_BASE + service.toLowerCase(Locale.ROOT) + "/" + id + ".m3u8" + (offset > 0 ? "?start=" + offset : ""));
        out.addProperty("MediaFormatID", 4);
        out.addProperty("DAR", ct == RADIO ? null : "16:9");
        return StubApi.json(out);
    }

    /** Seconds of the item's stream, 0 for a live channel, -1 when it is not playable now. */
    private int playable(int ct, int id, long now) {
        if (ct == LIVE_TV || ct == RADIO) {
            JsonObject c = data.channel(id);
            return c != null && data.array(ct == RADIO ? "radioChannels" : "tvChannels").contains(c) ? 0 : -1;
        }
        if (ct == DVR || ct == ARC_PLUS) {
            Program p = data.program(id);
            boolean ok = p != null && (ct == ARC_PLUS ? p.archived(now)
                    : p.start <= now && p.start >= now - StubData.integer(p.channel, "archiveDays", 0) * StubData.DAY);
            return ok ? (int) ((Math.min(p.end, now) - p.start) / 1000) : -1;
        }
        Vod v = ct == VOD ? vod.get(id) : null;
        return v != null && !v.o.has("episodes") ? StubData.integer(v.o, "minutes", 0) * 60 : -1;
    }

    /**
     * GET /stream/{service}/{id}.m3u8[?start=minutes]: an HLS media playlist of 10-second segments,
     * sliding (no end) for live channels, whole from the start minute for recordings and VOD. The
     * segments themselves are not served: the player is a device part the host stands in for.
     */
    Reply playlist(String path, String query) {
        String[] parts = path.split("/");
        int ct = -1, id = -1;
        if (parts.length == 4 && parts[3].endsWith(".m3u8")) {
            for (int i = 0; i < StubApi.CONTENT_TYPES.length; i++)
                if (StubApi.CONTENT_TYPES[i].equalsIgnoreCase(parts[2])) ct = i;
            try {
                id = Integer.parseInt(parts[3].substring(0, parts[3].length() - 5));
            } catch (NumberFormatException ignored) {
            }
        }
        long now = System.currentTimeMillis();
        int seconds = ct < 0 ? -1 : playable(ct, id, now);
        if (seconds < 0) return StubServer.notFound("GET " + path);
        int start = query != null && query.matches("start=\\d+") ? Integer.parseInt(query.substring(6)) * 60 : 0;
        boolean live = ct == LIVE_TV || ct == RADIO;
        long first = live ? now / 10000 - 3 : start / 10;
        long count = live ? 3 : Math.max(1, (seconds - Math.min(start, seconds) + 9) / 10);
        return m3u8(String.valueOf(id), first, count, live);
    }

    /** GET /demo/{name}.ism/{name}.m3u8 on the demo host: the tour and intro videos, three minutes each. */
    static Reply demo(String path) {
        return m3u8(path.substring(path.lastIndexOf('/') + 1, path.length() - 5), 0, 18, false);
    }

    /** An HLS media playlist of count 10-second segments {name}-{n}.ts from first; live ones slide. */
    private static Reply m3u8(String name, long first, long count, boolean live) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
        m3u8.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        if (!live) m3u8.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long i = first; i < first + count; i++) m3u8.append("#EXTINF:10.0,\n").append(name).append('-').append(i).append(".ts\n");
        if (!live) m3u8.append("#EXT-X-ENDLIST\n");
        return new Reply(200, "OK", "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    private static JsonArray array(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject find(JsonArray list, int id) {
        for (JsonElement e : list)
            if (StubData.integer(e.getAsJsonObject(), "id", -1) == id) return e.getAsJsonObject();
        return null;
    }
}
