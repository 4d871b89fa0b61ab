// Stand-in for the media service the app talks to: a small working replacement of it, for tests and
// the start runner. This file is its data side: it reads stubs/stubserver/data.json, writes and
// reads the service's "/Date(ms±hhmm)/" dates, and computes TV programs from each channel's weekly
// schedule for any asked window.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubData {

    static final String PATH = "stubs/stubserver/data.json";
    static final long DAY = 86_400_000L;

    final JsonObject root;

    private StubData(JsonObject root) {
        this.root = root;
    }

    static StubData load() throws IOException {
        String path = System.getProperty("stub.data", PATH);
        try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8)) {
            return new StubData(new JsonParser().parse(r).getAsJsonObject());
        }
    }

    JsonArray array(String name) {
        JsonElement e = root.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    String string(String name, String def) {
        return str(root, name, def);
    }

    static String str(JsonObject o, String name, String def) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    static int integer(JsonObject o, String name, int def) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : def;
    }

    static JsonObject obj(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    JsonObject channel(int id) {
        for (String list : new String[]{"tvChannels", "radioChannels"})
            for (JsonElement e : array(list))
                if (integer(e.getAsJsonObject(), "id", -1) == id) return e.getAsJsonObject();
        return null;
    }

    // ---- dates: "/Date(ms±hhmm)/" as the app's NetDateTimeAdapter reads them ----

    /**
     * The app reads "/Date(X+hhmm)/" as X + zone offset - its current local offset, so the zone
     * written is this JVM's current offset (the app's, in process or on the same machine) and X the
     * true instant.
     */
    static String netDate(long ms) {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        int a = Math.abs(minutes);
        return String.format(Locale.ROOT, "/Date(%d%s%02d%02d)/", ms, minutes < 0 ? "-" : "+", a / 60, a % 60);
    }

    private static final Pattern NET_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

    /**
     * The app writes "/Date(X)/" with X = instant + local offset (no zone); a date with a zone is
     * the .NET form, X being the instant. Null when absent or unreadable.
     */
    static Long parseNetDate(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return null;
        Matcher m = NET_DATE.matcher(e.getAsString());
        if (!m.matches()) return null;
        long x = Long.parseLong(m.group(1));
        if (m.group(2) != null) return x;
        TimeZone tz = TimeZone.getDefault();
        return x - tz.getOffset(x - tz.getOffset(x));
    }

    // ---- programs from the weekly schedules ----

    /** One airing computed from a schedule slot. */
    static final class Program {
        int id;
        JsonObject channel;
        JsonObject slot;
        long start, end;

        int channelId() {
            return integer(channel, "id", 0);
        }

        boolean archived(long now) {
            int days = integer(channel, "archiveDays", 0);
            // A program that has begun is in its channel's archive (the running one up to now).
            return days > 0 && start <= now && start >= now - days * DAY;
        }
    }

    /**
     * Airings of the channel that overlap [from, till), in start order. A slot runs until the next
     * slot starts; a day named in the schedule (Mon..Sun) replaces "daily" for that day. The id is
     * channel * 1000000 + (epoch day mod 10000) * 100 + slot index: unique and stable.
     */
    List<Program> programs(JsonObject channel, long from, long till) {
        List<Program> all = new ArrayList<>();
        JsonObject schedule = obj(channel, "schedule");
        if (schedule == null) return all;
        ZoneId zone = ZoneId.systemDefault();
        LocalDate first = Instant.ofEpochMilli(from).atZone(zone).toLocalDate().minusDays(1);
        LocalDate last = Instant.ofEpochMilli(till).atZone(zone).toLocalDate().plusDays(1);
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            JsonElement day = schedule.get(d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
            if (day == null) day = schedule.get("daily");
            if (day == null) continue;
            JsonArray slots = day.getAsJsonArray();
            for (int i = 0; i < slots.size() && i < 100; i++) {
                Program p = new Program();
                p.channel = channel;
                p.slot = slots.get(i).getAsJsonObject();
                p.start = d.atTime(LocalTime.parse(str(p.slot, "at", "00:00"))).atZone(zone).toInstant().toEpochMilli();
                p.id = integer(channel, "id", 0) * 1_000_000 + (int) (d.toEpochDay() % 10000) * 100 + i;
                all.add(p);
            }
        }
        all.sort(Comparator.comparingLong(p -> p.start));
        List<Program> out = new ArrayList<>();
        for (int i = 0; i + 1 < all.size(); i++) {
            Program p = all.get(i);
            p.end = all.get(i + 1).start;
            if (p.end > p.start && p.start < till && p.end > from) out.add(p);
        }
        return out;
    }

    /** The airing with this id (see programs), or null. */
    Program program(int id) {
        JsonObject channel = channel(id / 1_000_000);
        if (channel == null) return null;
        ZoneId zone = ZoneId.systemDefault();
        long today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate().toEpochDay();
        long day = today - Math.floorMod(today - (id % 1_000_000) / 100, 10000);
        if (today - day > 5000) day += 10000;
        long from = LocalDate.ofEpochDay(day).atStartOfDay(zone).toInstant().toEpochMilli();
        for (Program p : programs(channel, from, from + DAY))
            if (p.id == id) return p;
        return null;
    }
}
