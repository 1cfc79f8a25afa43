// Stand-in for the app's backend, on this machine: its in-memory state, seeded from the JSON files
// of stubs/server/data, and how that state is written out as the JSON the app reads.
package com.belsatro.backend;

import com.belsatro.backend.BackendServer.ApiError;
import com.belsatro.backend.BackendServer.Call;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * The state. Each data/NAME.json file is {"_about": "...", "items": [...]} and becomes the table
 * NAME, its rows keyed by "key" (or the field of {@link #KEY_FIELDS}). Fields whose names start
 * with "_" are the server's own (owner, login code, colour, ...) and are never sent. Rows are
 * written out through {@link #render}, which fills in references ({"key": k} under an image,
 * contest, participant, screen or consent field, {"article_key": k} or {"ad_key": k} anywhere)
 * and the counts that are computed from the votes.
 */
final class Store {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final Map<String, String> KEY_FIELDS = Map.of(
            "articles", "article_key", "ads", "ad_key", "cities", "uuid", "translations", "id", "links", "link", "codes", "code", "campaigns", "campaign_key");

    /** Fields whose {"key": k} value is a row of another table. */
    private static final Map<String, String> REFERENCES = new HashMap<>();

    static {
        for (String f : new String[]{"image", "icon", "bg_image", "thumbnail", "marker_icon", "follow_icon",
                "unfollow_icon", "position_icon", "images"}) {
            REFERENCES.put(f, "images");
        }
        REFERENCES.put("contest", "contests");
        REFERENCES.put("participant", "participants");
        REFERENCES.put("screens", "screens");
        REFERENCES.put("start_consent", "consents");
    }

    final File dataDir;
    final Tokens tokens = new Tokens();
    long accessTokenSeconds = 3600;

    final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    /** Bytes of uploaded images, by image key. */
    final Map<String, byte[]> imageBytes = new HashMap<>();
    /** Refresh token -> user key. */
    final Map<String, String> refreshTokens = new HashMap<>();
    /** User key -> participant key -> the user's votes (BelsatroMyVotes JSON). */
    final Map<String, Map<String, JsonObject>> votes = new HashMap<>();
    /** Free-vote renewal periods: "user|contest|participant" -> {count, last vote millis}. */
    final Map<String, long[]> periods = new HashMap<>();
    /** Handled votes by their "veri": the answer given, sent again for a repeat. */
    final Map<String, JsonObject> veris = new HashMap<>();
    /** App events posted to the SSF address. */
    final List<JsonObject> events = new ArrayList<>();
    /** Topic pushes requested with user posts. */
    final List<JsonObject> pushes = new ArrayList<>();

    Store(File dataDir) {
        this.dataDir = dataDir;
        File[] files = dataDir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) throw new IllegalStateException("No data in " + dataDir);
        for (File file : files) {
            String table = file.getName().substring(0, file.getName().length() - 5);
            String keyField = KEY_FIELDS.getOrDefault(table, "key");
            Map<String, JsonObject> rows = table(table);
            try {
                JsonObject json = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement item : json.getAsJsonArray("items")) {
                    rows.put(item.getAsJsonObject().get(keyField).getAsString(), item.getAsJsonObject());
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Bad seed file " + file, e);
            }
        }
        // The seeded votes of users (e.g. the demo user's) count like any other.
        for (JsonObject vote : table("votes").values()) {
            myVotes(str(vote, "user_key"), str(vote, "participant_key")).addProperty("free_count", num(vote, "free_count"));
            myVotes(str(vote, "user_key"), str(vote, "participant_key")).addProperty("total_count", num(vote, "free_count"));
        }
    }

    // ---- tables ----

    Map<String, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, n -> new LinkedHashMap<>());
    }

    JsonObject row(String table, String key) {
        return key == null ? null : table(table).get(key);
    }

    /** The row, or a 404 naming what was missing. */
    JsonObject need(String table, String key, String what) {
        JsonObject row = row(table, key);
        if (row == null) throw new ApiError(404, 404, "Not found", "No " + what + " " + key);
        return row;
    }

    /** Rows of a table whose field equals the value, in table order. */
    List<JsonObject> where(String table, String field, String value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject row : table(table).values()) {
            if (value != null && value.equals(str(row, field))) list.add(row);
        }
        return list;
    }

    // ---- JSON helpers ----

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static long num(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0;
    }

    static boolean bool(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static JsonObject obj(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonObject of(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof JsonElement e) o.add((String) pairs[i], e);
            else if (v instanceof Number n) o.addProperty((String) pairs[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) pairs[i], b);
            else if (v != null) o.addProperty((String) pairs[i], v.toString());
        }
        return o;
    }

    static String time(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    static Date date(JsonObject o, String name) {
        String s = str(o, name);
        if (s == null) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** An offset page token: null or empty is 0; anything but a number is a 400. */
    static int offset(String token) {
        if (token == null || token.isEmpty()) return 0;
        try {
            return Math.max(0, Integer.parseInt(token));
        } catch (NumberFormatException e) {
            throw new ApiError(400, 400, "Bad page token", "Unknown page " + token);
        }
    }

    // ---- users ----

    /**
     * The user of the auth headers; null without them. Headers whose access token is unknown,
     * expired or not the user's are a 401 with error_code 440 (the app renews its token). A "u"
     * query naming another user is a 403.
     */
    JsonObject user(Call call) {
        String key = call.header("X-Lovented-User");
        String token = call.header("X-Lovented-Password");
        if (key == null && token == null) return null;
        String tokenUser = token != null ? tokens.userOf(token) : null;
        JsonObject user = row("users", tokenUser);
        if (user == null || !tokenUser.equals(key)) {
            throw new ApiError(401, 440, "Access token expired", "Log in again or renew the access token");
        }
        String u = call.query.get("u");
        if (u != null && !u.equals(key)) throw new ApiError(403, 403, "Forbidden", "u is not the logged-in user");
        return user;
    }

    /** {@link #user} for requests that need a logged-in user: no headers is a 401. */
    JsonObject needUser(Call call) {
        JsonObject user = user(call);
        if (user == null) throw new ApiError(401, 401, "Login required", "This request needs the auth headers");
        return user;
    }

    /** The user's profile as the app reads it, with new tokens when asked. */
    JsonObject authResponse(JsonObject user, boolean withTokens) {
        JsonObject out = render(user, null, null, 0).getAsJsonObject();
        if (withTokens) {
            String refresh = Tokens.random(32);
            refreshTokens.put(refresh, str(user, "key"));
            out.addProperty("access_token", tokens.accessToken(str(user, "key"), accessTokenSeconds));
            out.addProperty("refresh_token", refresh);
        }
        return out;
    }

    JsonObject newUser(String name, boolean anonymous) {
        JsonObject user = of("key", Tokens.key("u-"), "name", name, "is_anonymous", anonymous);
        table("users").put(str(user, "key"), user);
        return user;
    }

    /** The user's votes for a participant, made empty when none. */
    JsonObject myVotes(String userKey, String participantKey) {
        return votes.computeIfAbsent(userKey, k -> new HashMap<>()).computeIfAbsent(participantKey,
                k -> of("free_count", 0, "paid_count", 0, "total_count", 0, "down_vote_count", 0));
    }

    // ---- writing out ----

    /** A copy of the row for the app: server fields dropped, references and counts filled in. */
    JsonElement render(JsonElement element, String field, JsonObject user, int depth) {
        if (element.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) out.add(render(e, field, user, depth + 1));
            return out;
        }
        if (!element.isJsonObject()) return element;
        JsonObject o = element.getAsJsonObject();
        if (o.size() == 1 && depth < 12) {
            String table = o.has("article_key") ? "articles" : o.has("ad_key") ? "ads" : o.has("key") ? REFERENCES.get(field) : null;
            JsonObject target = table != null ? row(table, str(o, KEY_FIELDS.getOrDefault(table, "key"))) : null;
            if (target != null) return renderRow(table, target, user, depth + 1);
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("_")) out.add(e.getKey(), render(e.getValue(), e.getKey(), user, depth + 1));
        }
        return out;
    }

    JsonObject renderRow(String table, JsonObject row, JsonObject user, int depth) {
        return switch (table) {
            case "contests" -> renderContest(row, user, depth);
            case "participants" -> renderParticipant(row, user, depth);
            default -> render(row, null, user, depth).getAsJsonObject();
        };
    }

    /** A participant with its vote counts: seeded counts plus the users' votes, and the user's own. */
    JsonObject renderParticipant(JsonObject row, JsonObject user, int depth) {
        JsonObject out = render(row, null, user, depth).getAsJsonObject();
        String key = str(row, "key");
        JsonObject base = obj(row, "vote_count");
        long total = num(base, "total_vote_count");
        long voters = num(base, "unique_voter_count");
        for (Map<String, JsonObject> byParticipant : votes.values()) {
            JsonObject mine = byParticipant.get(key);
            if (mine != null && num(mine, "total_count") > 0) {
                total += num(mine, "total_count");
                voters++;
            }
        }
        JsonObject counts = of("key", key, "total_vote_count", total, "unique_voter_count", voters);
        if (user != null) counts.add("my_votes", myVotes(str(user, "key"), key).deepCopy());
        out.add("vote_count", counts);
        return out;
    }

    /** A contest with its participant count and vote counts summed over its participants. */
    JsonObject renderContest(JsonObject row, JsonObject user, int depth) {
        JsonObject out = render(row, null, user, depth).getAsJsonObject();
        String key = str(row, "key");
        List<JsonObject> participants = where("participants", "contest_key", key);
        long total = 0;
        long free = 0;
        long paid = 0;
        long mineTotal = 0;
        for (JsonObject p : participants) {
            total += num(obj(renderParticipant(p, null, depth), "vote_count"), "total_vote_count");
            if (user != null) {
                JsonObject mine = myVotes(str(user, "key"), str(p, "key"));
                free += num(mine, "free_count");
                paid += num(mine, "paid_count");
                mineTotal += num(mine, "total_count");
            }
        }
        long voters = num(obj(row, "vote_count"), "unique_voter_count");
        for (Map<String, JsonObject> byParticipant : votes.values()) {
            for (JsonObject p : participants) {
                JsonObject mine = byParticipant.get(str(p, "key"));
                if (mine != null && num(mine, "total_count") > 0) {
                    voters++;
                    break;
                }
            }
        }
        JsonObject counts = of("key", key, "total_vote_count", total, "unique_voter_count", voters);
        if (user != null) counts.add("my_votes", of("free_count", free, "paid_count", paid, "total_count", mineTotal));
        out.add("vote_count", counts);
        out.addProperty("participant_count", participants.size());
        return out;
    }

    // ---- image files ----

    /**
     * The image file: the uploaded bytes, or for a seeded image a PNG of its colour ("_color", else
     * one made from the key) in its ratio, size pixels wide; an icon (alpha) is a round dot.
     */
    byte[] imageFile(JsonObject image, int size) throws IOException {
        String key = str(image, "key");
        if (imageBytes.containsKey(key)) return imageBytes.get(key);
        double ratio = image.has("ratio") ? image.get("ratio").getAsDouble() : 1;
        int width = Math.max(8, Math.min(size, 2048));
        int height = Math.max(8, (int) Math.round(width / (ratio > 0 ? ratio : 1)));
        String hex = str(image, "_color");
        Color color = hex != null ? Color.decode(hex) : Color.getHSBColor((key.hashCode() & 0xffff) / 65535f, 0.55f, 0.8f);
        boolean alpha = bool(image, "alpha");
        BufferedImage picture = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        if (alpha) g.fillOval(0, 0, width, height);
        else g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }
}
