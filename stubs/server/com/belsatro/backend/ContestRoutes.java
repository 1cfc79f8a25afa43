// Stand-in for the app's backend, on this machine: contests, their participants, and votes and
// ratings (the vote front server's /psf/vote) with the contest's limits and dates.
package com.belsatro.backend;

import static com.belsatro.backend.Store.bool;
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
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

/** Contests and participants, entering a contest, and voting. */
final class ContestRoutes {

    private final Store store;

    ContestRoutes(Store store) {
        this.store = store;
    }

    void register(BackendServer s) {
        s.route("GET", "/x/contest/{key}", (c, m) -> c.json(200, store.renderContest(store.need("contests", m.group(1), "contest"), store.user(c), 0)));
        s.route("GET", "/x/participant/{key}", (c, m) -> c.json(200, store.renderParticipant(store.need("participants", m.group(1), "participant"), store.user(c), 0)));
        s.route("GET", "/api/contest/{key}/participants", this::participants);
        s.route("POST", "/api/contest/{key}/participate", this::participate);
        s.route("PUT", "/api/participant/{key}", this::updateParticipant);
        s.route("POST", "/psf/vote", this::vote);
    }

    /** A page of participants, by running number or most votes: {"participants", "next_token"}. */
    private void participants(Call c, Matcher m) {
        JsonObject user = store.user(c);
        JsonObject contest = store.need("contests", m.group(1), "contest");
        String order = c.query.getOrDefault("order", str(obj(contest, "config"), "participant_order"));
        List<JsonElement> list = new ArrayList<>();
        for (JsonObject p : store.where("participants", "contest_key", m.group(1))) list.add(store.renderParticipant(p, user, 0));
        Comparator<JsonElement> byNumber = Comparator.comparingLong(p -> num(p.getAsJsonObject(), "running_number"));
        if ("most_voted".equals(order)) {
            list.sort(Comparator.comparingLong((JsonElement p) -> -num(obj(p.getAsJsonObject(), "vote_count"), "total_vote_count")).thenComparing(byNumber));
        } else {
            list.sort(byNumber);
        }
        JsonObject out = new JsonObject();
        out.add("participants", ContentRoutes.page(list, Store.offset(c.query.get("next")), out, "next_token"));
        c.json(200, out);
    }

    /** Enters the contest with one of the user's images: a new participant (201). */
    private void participate(Call c, Matcher m) throws Exception {
        JsonObject user = store.needUser(c);
        JsonObject contest = store.need("contests", m.group(1), "contest");
        Date end = date(obj(contest, "config"), "end");
        if (end != null && !new Date().before(end)) throw new ApiError(403, 452, "Contest has ended", "It no longer takes participants");
        JsonObject image = store.need("images", str(c.json(), "image_key"), "image");
        if (!str(user, "key").equals(str(image, "_owner"))) throw new ApiError(403, 403, "Forbidden", "Not your image");
        long number = 0;
        for (JsonObject p : store.where("participants", "contest_key", m.group(1))) number = Math.max(number, num(p, "running_number"));
        JsonObject participant = of("key", Tokens.key("p-"), "contest_key", m.group(1),
                "title", str(image, "title") != null ? str(image, "title") : str(user, "name"),
                "description", str(image, "description"), "running_number", number + 1,
                "image", of("key", str(image, "key")), "_owner", str(user, "key"));
        store.table("participants").put(str(participant, "key"), participant);
        c.json(201, store.renderParticipant(participant, user, 0));
    }

    private void updateParticipant(Call c, Matcher m) throws Exception {
        JsonObject user = store.needUser(c);
        JsonObject participant = store.need("participants", m.group(1), "participant");
        if (!str(user, "key").equals(str(participant, "_owner"))) throw new ApiError(403, 403, "Forbidden", "Not your participant");
        JsonObject body = c.json();
        if (body.has("title")) participant.add("title", body.get("title"));
        if (body.has("description")) participant.add("description", body.get("description"));
        c.json(200, store.renderParticipant(participant, user, 0));
    }

    // ---- votes ----

    /**
     * A free vote (free_votes is the change, negative removes votes) or a rating (free_votes is the
     * rating, replacing the user's earlier one). Refusals answer 403 with error_code 452 (not
     * running), 450 (no free votes left / rating too high) and others; a "veri" seen before gets
     * the first answer again and changes nothing.
     */
    private void vote(Call c, Matcher m) throws Exception {
        JsonObject user = store.needUser(c);
        JsonObject body = c.json();
        String veri = str(body, "veri");
        JsonObject seen = veri != null ? store.veris.get(veri) : null;
        if (seen != null) {
            c.json((int) num(seen, "status"), obj(seen, "body"));
            return;
        }
        int status = 200;
        JsonObject answer;
        try {
            answer = countVote(user, body);
        } catch (ApiError e) {
            if (e.status == 401) throw e;
            status = e.status;
            answer = e.toJson();
        }
        if (veri != null) store.veris.put(veri, of("status", status, "body", answer));
        c.json(status, answer);
    }

    private JsonObject countVote(JsonObject user, JsonObject body) {
        String userKey = str(user, "key");
        if (!userKey.equals(str(body, "user_key"))) throw new ApiError(403, 403, "Forbidden", "user_key is not the logged-in user");
        JsonObject contest = store.need("contests", str(body, "contest_key"), "contest");
        JsonObject participant = store.need("participants", str(body, "participant_key"), "participant");
        String contestKey = str(contest, "key");
        String participantKey = str(participant, "key");
        if (!contestKey.equals(str(participant, "contest_key"))) throw new ApiError(404, 404, "Not found", "The participant is not in the contest");
        JsonObject config = obj(contest, "config");
        if (bool(user, "is_anonymous") && !bool(config, "anonymous_voting")) {
            throw new ApiError(403, 454, "Sign in to vote", "This contest takes votes of signed-in users only");
        }
        Date now = new Date();
        Date start = date(config, "start");
        Date end = date(config, "end");
        if (start == null || now.before(start)) throw new ApiError(403, 452, "Voting has not started", "Come back when the contest starts");
        if (end != null && !now.before(end)) throw new ApiError(403, 452, "Voting has ended", "The contest is over");

        JsonObject mine = store.myVotes(userKey, participantKey);
        int value = (int) num(body, "free_votes");
        String type = String.valueOf(str(body, "vote_type"));
        if (type.equals("rating") || type.equals("sub_rating")) {
            rate(config, mine, value, body.getAsJsonArray("sub_rating"));
        } else if (type.equals("free")) {
            if (value == 0) throw new ApiError(400, 400, "Bad vote", "free_votes is 0");
            if (value < 0 && !bool(contest, "remove_vote_allowed")) throw new ApiError(403, 453, "Votes can't be removed", "This contest keeps given votes");
            if (value < 0 && -value > num(mine, "free_count")) throw new ApiError(400, 451, "No votes to remove", "You have fewer votes here");
            if (value > 0) checkFreeVotes(config, userKey, contestKey, participantKey, mine, value);
            mine.addProperty("free_count", num(mine, "free_count") + value);
            mine.addProperty("total_count", num(mine, "total_count") + value);
            JsonObject renew = obj(config, "renew_free_vote");
            if (renewalTime(renew, 0) >= 0) {
                countPeriod(renew, userKey + "|" + contestKey + "|", value);
                countPeriod(renew, userKey + "|" + contestKey + "|" + participantKey, value);
            }
        } else {
            throw new ApiError(400, 400, "Bad vote", "Unknown vote_type " + type);
        }
        JsonObject counts = obj(store.renderParticipant(participant, user, 0), "vote_count");
        return of("participant_key", participantKey, "vote_count", counts);
    }

    /**
     * The free-vote limits of the config's "free": a positive max_contest counts the user's free
     * votes in the whole contest; otherwise max_participant counts them per participant (-1 no
     * limit, 0 none). With renewal ("renew_free_vote") only the votes of the current period count.
     */
    private void checkFreeVotes(JsonObject config, String userKey, String contestKey, String participantKey, JsonObject mine, int change) {
        JsonObject free = obj(config, "free");
        JsonObject renew = obj(config, "renew_free_vote");
        boolean renewing = renewalTime(renew, 0) >= 0;
        long maxContest = num(free, "max_contest");
        long maxParticipant = free != null && free.has("max_participant") ? num(free, "max_participant") : 0;
        if (maxContest > 0) {
            long used = 0;
            if (renewing) {
                used = periodCount(renew, userKey + "|" + contestKey + "|");
            } else {
                for (JsonObject p : store.where("participants", "contest_key", contestKey)) used += num(store.myVotes(userKey, str(p, "key")), "free_count");
            }
            if (used + change > maxContest) throw noVotes("You have used your " + maxContest + " free votes in this contest");
        } else if (maxParticipant >= 0) {
            long used = renewing ? periodCount(renew, userKey + "|" + contestKey + "|" + participantKey) : num(mine, "free_count");
            if (used + change > maxParticipant) throw noVotes("You have used your " + maxParticipant + " free votes for this participant");
        }
    }

    private static ApiError noVotes(String description) {
        return new ApiError(403, 450, "No free votes left", description);
    }

    /** A rating replaces the user's earlier one; it may not pass the config's rating limits. */
    private static void rate(JsonObject config, JsonObject mine, int value, JsonArray subRatings) {
        JsonObject rating = obj(config, "rating");
        if (rating == null) throw new ApiError(400, 400, "Bad vote", "This contest takes no ratings");
        long max = num(rating, "max_per_participant") > 0 ? num(rating, "max_per_participant") : num(rating, "max_rating");
        if (value < 0 || (max > 0 && value > max)) throw noVotes("A rating is at most " + max);
        JsonArray stored = new JsonArray();
        if (subRatings != null) {
            for (JsonElement e : subRatings) {
                String id = str(e.getAsJsonObject(), "sub_rating_id");
                long v = num(e.getAsJsonObject(), "value");
                long subMax = -1;
                for (JsonElement s : rating.getAsJsonArray("sub_ratings")) {
                    if (id != null && id.equals(str(s.getAsJsonObject(), "subrating_id"))) subMax = num(s.getAsJsonObject(), "max_votes");
                }
                if (subMax < 0) throw new ApiError(400, 400, "Bad vote", "Unknown sub-rating " + id);
                if (v < 0 || (subMax > 0 && v > subMax)) throw noVotes("The rating of " + id + " is at most " + subMax);
                stored.add(of("subrating_id", id, "value", v));
            }
            mine.add("sub_ratings", stored);
        }
        mine.addProperty("free_count", value);
        mine.addProperty("total_count", value + num(mine, "paid_count"));
    }

    // ---- free-vote renewal, as the app counts it ----

    /** Free votes of the period that still count: 0 once the period has ended. */
    private long periodCount(JsonObject renew, String key) {
        long[] period = store.periods.get(key);
        if (period == null || System.currentTimeMillis() >= renewalTime(renew, period[1])) return 0;
        return period[0];
    }

    /** Adds a change to the period; a new period starts when the last one has ended. */
    private void countPeriod(JsonObject renew, String key, int change) {
        long count = periodCount(renew, key);
        long[] period = store.periods.computeIfAbsent(key, k -> new long[2]);
        if (change > 0) period[1] = System.currentTimeMillis();
        period[0] = Math.max(0, count + change);
    }

    /**
     * When votes given at lastVote come back: lastVote + cooldown (ms) when the cooldown is set;
     * else the next renewal time of day (UTC) after lastVote, plus days_between - 1 days. -1 when
     * votes are not renewed.
     */
    static long renewalTime(JsonObject renew, long lastVote) {
        if (renew == null) return -1;
        if (num(renew, "cooldown") > 0) return lastVote + num(renew, "cooldown");
        long days = num(renew, "days_between");
        if (days <= 0) return -1;
        Calendar at = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        Date time = date(renew, "time");
        Calendar clock = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        clock.setTime(time != null ? time : new Date(0));
        at.setTimeInMillis(lastVote);
        at.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
        at.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
        at.set(Calendar.SECOND, clock.get(Calendar.SECOND));
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= lastVote) at.add(Calendar.DAY_OF_MONTH, 1);
        at.add(Calendar.DAY_OF_MONTH, (int) days - 1);
        return at.getTimeInMillis();
    }
}
