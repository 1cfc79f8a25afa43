// Stand-in for the app's backend, on this machine: the content endpoints (/x/..., maps, images,
// cities, media files) that the app reads.
package com.belsatro.backend;

import static com.belsatro.backend.Store.obj;
import static com.belsatro.backend.Store.of;
import static com.belsatro.backend.Store.offset;
import static com.belsatro.backend.Store.str;

import com.belsatro.backend.BackendServer.ApiError;
import com.belsatro.backend.BackendServer.Call;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/** Content: apps, screens, articles, feeds, ads, surveys, translations, links, maps, images, cities. */
final class ContentRoutes {

    static final int PAGE_SIZE = 2;

    private final Store store;

    ContentRoutes(Store store) {
        this.store = store;
    }

    void register(BackendServer s) {
        s.route("GET", "/x/app/{key}", (c, m) -> item(c, "apps", m.group(1), "app"));
        s.route("GET", "/x/screen/{key}", (c, m) -> item(c, "screens", m.group(1), "screen"));
        s.route("GET", "/x/article/{key}", (c, m) -> item(c, "articles", m.group(1), "article"));
        s.route("GET", "/api/article/{key}", (c, m) -> item(c, "articles", m.group(1), "article"));
        s.route("GET", "/x/ad/{key}", (c, m) -> item(c, "ads", m.group(1), "ad"));
        s.route("GET", "/x/survey/{key}", (c, m) -> item(c, "surveys", m.group(1), "survey"));
        s.route("GET", "/x/convention/{key}", (c, m) -> item(c, "conventions", m.group(1), "convention"));
        s.route("GET", "/x/convo/{key}", (c, m) -> item(c, "convos", m.group(1), "convo"));
        s.route("GET", "/x/shop/{key}", (c, m) -> item(c, "shops", m.group(1), "shop"));
        s.route("GET", "/api/map/{key}", (c, m) -> item(c, "maps", m.group(1), "map"));
        s.route("GET", "/api/image/{key}", (c, m) -> item(c, "images", m.group(1), "image"));
        s.route("GET", "/x/feed/{key}", this::feed);
        s.route("GET", "/x/feed/{key}/page/{page}", this::feedPage);
        s.route("GET", "/x/convention/{key}/timeslots", this::timeslots);
        s.route("GET", "/api/map/{key}/markers", this::markers);
        s.route("GET", "/x/translations/{dict}/{lang}", this::translations);
        s.route("GET", "/x/link", this::link);
        s.route("GET", "/api/image/{key}/file", this::imageFile);
        s.route("GET", "/geo/cities/{id}", (c, m) -> c.json(200, of("data", store.need("cities", m.group(1), "city"))));
        s.route("GET", "/geo/cities/search/{text}", this::searchCities);
        s.route("GET", "/media/{name}", this::media);
    }

    /** One row of a table, as the model JSON. */
    private void item(Call c, String table, String key, String what) {
        JsonObject user = store.user(c);
        c.json(200, store.renderRow(table, store.need(table, Call.decode(key), what), user, 0));
    }

    /** Items from offset on, at most PAGE_SIZE; the next offset goes to next when there are more. */
    static JsonArray page(List<? extends JsonElement> all, int from, JsonObject out, String next) {
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) items.add(all.get(i));
        if (from + PAGE_SIZE < all.size()) out.addProperty(next, String.valueOf(from + PAGE_SIZE));
        return items;
    }

    /** A feed's items: the "page.content" list of its row, newest user posts first. */
    private List<JsonElement> feedItems(String feedKey, JsonObject user) {
        JsonObject feed = store.need("feeds", feedKey, "feed");
        List<JsonElement> items = new ArrayList<>();
        JsonObject page = obj(feed, "page");
        if (page != null && page.has("content")) {
            for (JsonElement e : page.getAsJsonArray("content")) items.add(store.render(e, "content", user, 0));
        }
        return items;
    }

    private JsonObject feedPage(String feedKey, int from, JsonObject user) {
        JsonObject page = new JsonObject();
        JsonArray content = page(feedItems(feedKey, user), from, page, "next_page_key");
        page.add("content", content);
        return page;
    }

    private void feed(Call c, Matcher m) {
        JsonObject user = store.user(c);
        JsonObject feed = store.need("feeds", m.group(1), "feed").deepCopy();
        feed.remove("page");
        JsonObject out = store.render(feed, null, user, 0).getAsJsonObject();
        out.add("page", feedPage(m.group(1), 0, user));
        for (JsonObject sup : store.where("sups", "feed_key", m.group(1))) out.add("sup", store.render(sup, null, null, 0));
        String updated = str(feed, "_updated");
        if (updated != null) out.addProperty("firebase_data_update", updated);
        c.json(200, out);
    }

    private void feedPage(Call c, Matcher m) {
        c.json(200, feedPage(m.group(1), offset(m.group(2)), store.user(c)));
    }

    private void timeslots(Call c, Matcher m) {
        store.need("conventions", m.group(1), "convention");
        List<JsonObject> slots = store.where("timeslots", "convention_key", m.group(1));
        slots.sort(Comparator.comparing((JsonObject o) -> String.valueOf(str(o, "start"))).thenComparing(o -> str(o, "key")));
        List<JsonElement> rendered = new ArrayList<>();
        for (JsonObject slot : slots) rendered.add(store.render(slot, null, null, 0));
        JsonObject out = new JsonObject();
        out.add("timeslots", page(rendered, offset(c.query.get("next")), out, "next_token"));
        c.json(200, out);
    }

    private void markers(Call c, Matcher m) {
        store.need("maps", m.group(1), "map");
        List<JsonElement> rendered = new ArrayList<>();
        for (JsonObject marker : store.where("markers", "map_key", m.group(1))) rendered.add(store.render(marker, null, null, 0));
        int from = offset(c.query.get("next"));
        JsonObject out = new JsonObject();
        out.addProperty("page_key", String.valueOf(from));
        JsonArray items = page(rendered, from, out, "next_page_key");
        out.add("map_markers", items);
        c.json(200, out);
    }

    /** {"translations": [...]} of one dictionary in one language ("translations" is the only field). */
    private void translations(Call c, Matcher m) {
        String dictionary = Call.decode(m.group(1));
        List<JsonObject> rows = store.where("translations", "_dictionary", dictionary);
        if (rows.isEmpty()) throw new ApiError(404, 404, "Not found", "No dictionary " + dictionary);
        JsonArray list = new JsonArray();
        for (JsonObject row : rows) {
            if (Call.decode(m.group(2)).equals(str(row, "language"))) list.add(store.render(row, null, null, 0));
        }
        c.json(200, of("translations", list));
    }

    /**
     * The app's deep link for a web link: a share link {domain}/{type}/{key} of known content, or a
     * link of the links table.
     */
    private void link(Call c, Matcher m) {
        String link = c.query.get("l");
        if (link == null) throw new ApiError(400, 400, "Bad request", "No link (l)");
        JsonObject known = store.row("links", link);
        String deepLink = known != null ? str(known, "deep_link") : null;
        if (deepLink == null) {
            String[] parts = URI.create(link.trim()).getPath().replaceFirst("^/", "").split("/");
            String table = parts.length == 2 ? switch (parts[0]) {
                case "article" -> "articles";
                case "contest" -> "contests";
                case "participant" -> "participants";
                case "feed" -> "feeds";
                case "screen" -> "screens";
                case "survey" -> "surveys";
                case "map" -> "maps";
                case "convention" -> "conventions";
                case "image" -> "images";
                default -> null;
            } : null;
            if (table != null && store.row(table, parts[1]) != null) deepLink = "belsatro://" + parts[0] + "/" + parts[1];
        }
        if (deepLink == null) throw new ApiError(404, 404, "Not found", "No content for " + link);
        c.json(200, of("link", link, "deep_link", deepLink));
    }

    private void imageFile(Call c, Matcher m) throws Exception {
        JsonObject image = store.need("images", Call.decode(m.group(1)), "image");
        String size = c.query.getOrDefault("size", "720");
        byte[] bytes = store.imageFile(image, size.matches("\\d{1,4}") ? Integer.parseInt(size) : 720);
        String type = store.imageBytes.containsKey(str(image, "key")) ? str(image, "_type") : "image/png";
        c.bytes(200, type != null ? type : "image/jpeg", bytes);
    }

    /** Cities whose name starts with the text (then those that contain it), at most "limit". */
    private void searchCities(Call c, Matcher m) {
        String text = Call.decode(m.group(1)).trim().toLowerCase(Locale.ROOT);
        int limit = c.query.containsKey("limit") ? Integer.parseInt(c.query.get("limit")) : 10;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject city : store.table("cities").values()) {
            String name = String.valueOf(str(city, "name")).toLowerCase(Locale.ROOT);
            if (name.contains(text)) found.add(city);
        }
        found.sort(Comparator.comparing((JsonObject o) -> !String.valueOf(str(o, "name")).toLowerCase(Locale.ROOT).startsWith(text))
                .thenComparing(o -> str(o, "name")));
        JsonArray data = new JsonArray();
        for (int i = 0; i < Math.min(limit, found.size()); i++) data.add(found.get(i));
        c.json(200, of("data", data));
    }

    /** Files of data/media (video, PDF, web page); HEAD is served too. */
    private void media(Call c, Matcher m) throws Exception {
        String name = Call.decode(m.group(1));
        File file = new File(new File(store.dataDir, "media"), name);
        if (name.contains("..") || !file.isFile()) throw new ApiError(404, 404, "Not found", "No media " + name);
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        c.bytes(200, type, Files.readAllBytes(file.toPath()));
    }

    /** Now, in the server format. */
    static String now() {
        return Store.time(new Date());
    }
}
