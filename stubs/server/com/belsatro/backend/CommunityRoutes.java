// Stand-in for the app's backend, on this machine: survey answers, user posts (SUP), convo chats
// with a small rule-based bot, shop purchases and the app-open event (SSF).
package com.belsatro.backend;

import static com.belsatro.backend.Store.date;
import static com.belsatro.backend.Store.num;
import static com.belsatro.backend.Store.obj;
import static com.belsatro.backend.Store.of;
import static com.belsatro.backend.Store.str;

import com.belsatro.backend.BackendServer.ApiError;
import com.belsatro.backend.BackendServer.Call;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/** Surveys answered, user posts, convos, purchases, app events. */
final class CommunityRoutes {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Store store;
    private final UserRoutes users;

    CommunityRoutes(Store store, UserRoutes users) {
        this.store = store;
        this.users = users;
    }

    void register(BackendServer s) {
        s.route("POST", "/api/survey/{key}/answers", this::answer);
        s.route("GET", "/api/survey/{key}/answers", this::myAnswers);
        s.route("POST", "/api/sup/{key}/post", this::post);
        s.route("GET", "/api/convo/{key}/channels", this::channels);
        s.route("POST", "/api/convo/{key}/channels", this::newChannel);
        s.route("POST", "/api/convo/channel/{key}/messages", this::message);
        s.route("GET", "/api/convo/channel/{key}/messages", (c, m) -> c.json(200, of("messages", messages(myChannel(c, m.group(1))))));
        s.route("DELETE", "/api/convo/channel/{key}", (c, m) -> {
            myChannel(c, m.group(1));
            store.table("channels").remove(m.group(1));
            store.table("messages").values().removeIf(msg -> m.group(1).equals(str(msg, "channel_key")));
            c.json(200, new JsonObject());
        });
        s.route("GET", "/api/shop/{key}/purchases", this::purchases);
        s.route("POST", "/api/shop/{key}/purchases", this::buy);
        s.route("POST", "/api/shop/subscription/restore", this::restore);
        s.route("POST", "/", this::appEvent);
        s.route("GET", "/api/campaign/{key}", this::campaign);
        s.route("POST", "/api/campaign/{key}/claim", this::claim);
    }

    // ---- surveys ----

    /** The input fields of a survey (fields with an "input", at any depth) by id. */
    private static void inputs(JsonArray fields, Map<String, JsonObject> out) {
        if (fields == null) return;
        for (JsonElement e : fields) {
            JsonObject field = e.getAsJsonObject();
            if (field.has("input")) out.put(str(field, "id"), field);
            inputs(field.getAsJsonArray("fields"), out);
        }
    }

    /**
     * Stores the user's answers {"answer": [{field_id, value_...}]} (201): the survey must be open,
     * every field known, every required field answered, every file uploaded by the user.
     */
    private void answer(Call c, Matcher m) throws Exception {
        JsonObject user = store.needUser(c);
        JsonObject survey = store.need("surveys", m.group(1), "survey");
        Date now = new Date();
        Date start = date(survey, "start");
        Date end = date(survey, "end");
        if ((start != null && now.before(start)) || (end != null && !now.before(end))) {
            throw new ApiError(403, 452, "Survey closed", "The survey takes no answers now");
        }
        JsonArray answers = c.json().has("answer") ? c.json().getAsJsonArray("answer") : new JsonArray();
        Map<String, JsonObject> inputs = new HashMap<>();
        inputs(survey.getAsJsonArray("fields"), inputs);
        Map<String, JsonObject> given = new HashMap<>();
        for (JsonElement e : answers) {
            JsonObject a = e.getAsJsonObject();
            if (!inputs.containsKey(str(a, "field_id"))) throw new ApiError(400, 400, "Unknown field", "No field " + str(a, "field_id"));
            if (a.has("files")) {
                for (JsonElement f : a.getAsJsonArray("files")) {
                    if (!users.isUploadedBy(f.getAsString(), str(user, "key"))) throw new ApiError(400, 400, "Unknown file", "No uploaded file " + f.getAsString());
                }
            }
            boolean hasValue = false;
            for (Map.Entry<String, JsonElement> v : a.entrySet()) {
                if (v.getKey().equals("field_id")) continue;
                hasValue |= !v.getValue().isJsonArray() || v.getValue().getAsJsonArray().size() > 0;
            }
            if (hasValue) given.put(str(a, "field_id"), a);
        }
        for (JsonObject field : inputs.values()) {
            if (Store.bool(obj(field, "input"), "is_required") && !given.containsKey(str(field, "id"))) {
                throw new ApiError(400, 400, "Answer missing", "Please answer: " + str(field, "text"));
            }
        }
        JsonObject stored = of("key", Tokens.key("ans-"), "survey_key", m.group(1), "created", ContentRoutes.now(), "answer", answers,
                "_user", str(user, "key"));
        store.table("answers").put(str(stored, "key"), stored);
        c.json(201, store.render(stored, null, null, 0));
    }

    /** The user's answers to a survey, oldest first: {"answers": [...]}. */
    private void myAnswers(Call c, Matcher m) {
        JsonObject user = store.needUser(c);
        store.need("surveys", m.group(1), "survey");
        JsonArray list = new JsonArray();
        for (JsonObject a : store.where("answers", "survey_key", m.group(1))) {
            if (str(user, "key").equals(str(a, "_user"))) list.add(store.render(a, null, null, 0));
        }
        c.json(200, of("answers", list));
    }

    // ---- user posts ----

    /**
     * Publishes the article of a user post: it gets a key and goes first in the SUP's feed (whose
     * update time moves); a topic_push is recorded for the SUP's topic. Answers {"article_key"}.
     */
    private void post(Call c, Matcher m) throws Exception {
        JsonObject user = store.needUser(c);
        JsonObject sup = store.need("sups", m.group(1), "user post channel (SUP)");
        JsonObject body = c.json();
        JsonObject article = obj(body, "article");
        if (article == null) throw new ApiError(400, 400, "Bad request", "No article");
        String key = Tokens.key("article-sup-");
        JsonObject stored = article.deepCopy();
        stored.addProperty("article_key", key);
        if (!stored.has("navigation")) stored.add("navigation", of("internal_url", "belsatro://article/" + key));
        stored.addProperty("_owner", str(user, "key"));
        store.table("articles").put(key, stored);

        JsonObject feed = store.need("feeds", str(sup, "feed_key"), "feed");
        JsonObject page = obj(feed, "page");
        if (page == null) feed.add("page", page = new JsonObject());
        JsonArray content = new JsonArray();
        content.add(of("article_key", key));
        if (page.has("content")) content.addAll(page.getAsJsonArray("content"));
        page.add("content", content);
        feed.addProperty("_updated", ContentRoutes.now());

        JsonObject push = obj(body, "topic_push");
        if (push != null) store.pushes.add(of("topic_key", str(obj(sup, "topic"), "topic_key"), "article_key", key, "message", obj(push, "message")));
        c.json(201, of("article_key", key));
    }

    // ---- convos ----

    private void channels(Call c, Matcher m) {
        JsonObject user = store.needUser(c);
        store.need("convos", m.group(1), "convo");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject ch : store.where("channels", "convo_key", m.group(1))) {
            if (str(user, "key").equals(str(ch, "_owner"))) mine.add(ch);
        }
        mine.sort(Comparator.comparing((JsonObject ch) -> str(ch, "updated")).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject ch : mine) list.add(store.render(ch, null, null, 0));
        c.json(200, of("channels", list));
    }

    private void newChannel(Call c, Matcher m) throws Exception {
        JsonObject user = store.needUser(c);
        store.need("convos", m.group(1), "convo");
        String title = str(c.json(), "title");
        if (title == null || title.isBlank()) throw new ApiError(400, 400, "Bad request", "No title");
        JsonObject channel = of("key", Tokens.key("ch-"), "convo_key", m.group(1),
                "title", title.length() > 60 ? title.substring(0, 60) : title, "updated", ContentRoutes.now(), "_owner", str(user, "key"));
        store.table("channels").put(str(channel, "key"), channel);
        c.json(201, store.render(channel, null, null, 0));
    }

    private JsonObject myChannel(Call c, String key) {
        JsonObject user = store.needUser(c);
        JsonObject channel = store.need("channels", key, "channel");
        if (!str(user, "key").equals(str(channel, "_owner"))) throw new ApiError(403, 403, "Forbidden", "Not your channel");
        return channel;
    }

    private JsonArray messages(JsonObject channel) {
        JsonArray list = new JsonArray();
        for (JsonObject msg : store.where("messages", "channel_key", str(channel, "key"))) list.add(store.render(msg, null, null, 0));
        return list;
    }

    /** Stores the user's message and the bot's reply (a second later): {"messages": [user, bot]}. */
    private void message(Call c, Matcher m) throws Exception {
        JsonObject user = store.needUser(c);
        JsonObject channel = myChannel(c, m.group(1));
        String text = str(c.json(), "message");
        if (text == null || text.isBlank()) throw new ApiError(400, 400, "Bad request", "No message");
        Date now = new Date();
        JsonObject mine = of("key", Tokens.key("msg-"), "channel_key", m.group(1), "actor_type", "user", "message", text, "created", Store.time(now));
        store.table("messages").put(str(mine, "key"), mine);
        String created = Store.time(new Date(now.getTime() + 1000));
        JsonObject reply = of("key", Tokens.key("msg-"), "channel_key", m.group(1), "actor_type", "bot",
                "message", reply(store.need("convos", str(channel, "convo_key"), "convo"), user, channel, text), "created", created);
        store.table("messages").put(str(reply, "key"), reply);
        channel.addProperty("updated", created);
        JsonArray both = new JsonArray();
        both.add(store.render(mine, null, null, 0));
        both.add(store.render(reply, null, null, 0));
        c.json(200, of("messages", both));
    }

    /**
     * The bot: the reply of the convo's first "_replies" rule with a word in the message, else its
     * "_fallback"; {name}, {message} and {count} (the user's messages in the channel) are filled in.
     */
    private String reply(JsonObject convo, JsonObject user, JsonObject channel, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        String answer = str(convo, "_fallback");
        JsonArray rules = convo.has("_replies") ? convo.getAsJsonArray("_replies") : new JsonArray();
        rules:
        for (JsonElement rule : rules) {
            for (JsonElement word : rule.getAsJsonObject().getAsJsonArray("words")) {
                if (lower.contains(word.getAsString())) {
                    answer = str(rule.getAsJsonObject(), "reply");
                    break rules;
                }
            }
        }
        long count = store.where("messages", "channel_key", str(channel, "key")).stream().filter(x -> "user".equals(str(x, "actor_type"))).count();
        String name = str(user, "name") != null ? str(user, "name") : "there";
        return String.valueOf(answer).replace("{name}", name).replace("{message}", text).replace("{count}", String.valueOf(count));
    }

    // ---- shop ----

    /** The user's purchases in a shop, a JSON array. */
    private void purchases(Call c, Matcher m) {
        JsonObject user = store.needUser(c);
        store.need("shops", m.group(1), "shop");
        JsonArray list = new JsonArray();
        for (JsonObject p : store.where("purchases", "shop_key", m.group(1))) {
            if (str(user, "key").equals(str(p, "_owner"))) list.add(store.render(p, null, null, 0));
        }
        c.json(200, list);
    }

    /**
     * Records a purchase that the app has made in Play (201, confirmed, the user's): a vote package
     * adds its vote count to the user's paid votes for the participant, a subscription runs one
     * month from now. A purchase token is recorded once (409 after that).
     */
    private void buy(Call c, Matcher m) throws Exception {
        JsonObject user = store.needUser(c);
        JsonObject shop = store.need("shops", m.group(1), "shop");
        JsonObject body = c.json();
        String token = str(body, "purchase_token");
        if (token == null || str(body, "key") == null) throw new ApiError(400, 400, "Bad purchase", "key and purchase_token are needed");
        for (JsonObject p : store.table("purchases").values()) {
            if (token.equals(str(p, "purchase_token"))) throw new ApiError(409, 409, "Already recorded", "This purchase is recorded");
        }
        JsonObject pack = null;
        for (JsonElement e : shop.getAsJsonArray("packages")) {
            if (str(e.getAsJsonObject(), "key").equals(str(body, "package_key"))) pack = e.getAsJsonObject();
        }
        if (pack == null || !str(pack, "play_id").equals(str(body, "play_id"))) throw new ApiError(404, 404, "Not found", "No such package in this shop");
        JsonObject purchase = of("key", str(body, "key"), "shop_key", m.group(1), "package_key", str(pack, "key"),
                "participant_key", str(body, "participant_key"), "status", "confirmed", "purchase_platform", "android",
                "play_id", str(pack, "play_id"), "purchase_token", token, "_owner", str(user, "key"));
        if ("vote".equals(str(shop, "shop_type"))) {
            store.need("participants", str(body, "participant_key"), "participant");
            JsonObject mine = store.myVotes(str(user, "key"), str(body, "participant_key"));
            mine.addProperty("paid_count", num(mine, "paid_count") + num(pack, "vote_count"));
            mine.addProperty("total_count", num(mine, "total_count") + num(pack, "vote_count"));
        } else if ("subscription".equals(str(shop, "shop_type"))) {
            long now = System.currentTimeMillis();
            purchase.add("subscription", of("expiration", Store.time(new Date(now + 30 * DAY)),
                    "grace_end", Store.time(new Date(now + 37 * DAY)), "auto_renew", true));
        }
        store.table("purchases").put(str(purchase, "key"), purchase);
        c.json(201, store.render(purchase, null, null, 0));
    }

    /** Links the subscription of a Play purchase token to the user; 404 when the token is unknown. */
    private void restore(Call c, Matcher m) throws Exception {
        JsonObject user = store.needUser(c);
        JsonObject body = c.json();
        String token = str(body, "purchase_token");
        for (JsonObject p : store.table("purchases").values()) {
            if (token == null || !token.equals(str(p, "purchase_token"))) continue;
            String shop = str(body, "shop_key");
            String pack = str(body, "package_key");
            if ((shop != null && !shop.equals(str(p, "shop_key"))) || (pack != null && !pack.equals(str(p, "package_key")))) break;
            p.addProperty("_owner", str(user, "key"));
            p.addProperty("status", "confirmed");
            c.json(200, store.render(p, null, null, 0));
            return;
        }
        throw new ApiError(404, 404, "Not found", "No subscription for this purchase");
    }

    // ---- app events ----

    /** {"app_key", "event_name"} posted to the SSF address; answers the app's event count. */
    private void appEvent(Call c, Matcher m) throws Exception {
        JsonObject body = c.json();
        store.need("apps", str(body, "app_key"), "app");
        JsonObject user = store.user(c);
        store.events.add(of("app_key", str(body, "app_key"), "event_name", str(body, "event_name"),
                "user_key", user != null ? str(user, "key") : null, "created", ContentRoutes.now()));
        long count = store.events.stream().filter(e -> str(body, "app_key").equals(str(e, "app_key"))).count();
        c.json(200, of("event_count", count));
    }

    // ---- campaigns ----

    /** The campaign, with the code this user has claimed (my_code) if any. */
    private void campaign(Call c, Matcher m) {
        JsonObject user = store.needUser(c);
        JsonObject campaign = store.need("campaigns", m.group(1), "campaign");
        c.json(200, withMyCode(campaign, user));
    }

    /**
     * Hands the user the next free code of the campaign, once; the same code on a repeated claim,
     * an empty my_code when none is left.
     */
    private void claim(Call c, Matcher m) {
        JsonObject user = store.needUser(c);
        JsonObject campaign = store.need("campaigns", m.group(1), "campaign");
        String claimKey = m.group(1) + "/" + str(user, "key");
        if (store.row("claims", claimKey) == null) {
            JsonArray codes = campaign.getAsJsonArray("_codes");
            if (codes != null && codes.size() > 0) {
                store.table("claims").put(claimKey, of("key", claimKey, "code", codes.remove(0).getAsString()));
            }
        }
        c.json(200, withMyCode(campaign, user));
    }

    private JsonObject withMyCode(JsonObject campaign, JsonObject user) {
        JsonObject out = store.render(campaign, null, user, 0).getAsJsonObject();
        JsonObject claim = store.row("claims", str(campaign, "campaign_key") + "/" + str(user, "key"));
        out.addProperty("my_code", claim == null ? "" : str(claim, "code"));
        return out;
    }
}
