/*
 * Sends one free vote change for a contest participant to the vote endpoint as a JSON POST and
 * parses the JSON answer. Both result hooks can pass the reader to handleVoteResponse. Inside a
 * Realm transaction it keeps the "error" object in errorJson and the "vote_count" object in
 * voteCount. On success the parse is skipped while the vote service reports pending votes for the
 * participant. onError converts errorJson, if it is set by then, to org.json for the vote
 * service's failure notice, and getVoteCount exposes the parsed counts.
 */
package com.belsatro.sdk.service.web.request.vote;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;

import com.google.gson.stream.JsonReader;

import java.util.Date;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformBackendVote extends BaseBelsatroRequest<JsonReader, JsonReader> {

    private final String contestKey;
    private final String participantKey;
    private final int freeVoteChange;
    private final String veri;
    /**
     * Gson form of the response's "error" value; it stays null until an answer with that key is
     * parsed.
     */
    private JsonObject errorJson;
    /** The participant's counts the server answered the vote with (the vote included), or null. */
    private VoteCountData voteCount;

    public PerformBackendVote(String contestKey, String participantKey, int freeVoteChange, String veri) {
        super(String.format("PSF vote c[%s] p[%s] free[%d]", contestKey, participantKey, freeVoteChange), new OkJsonReaderHandler(), new OkJsonReaderHandler());
        this.contestKey = contestKey;
        this.participantKey = participantKey;
        this.freeVoteChange = freeVoteChange;
        this.veri = veri;
        setAuthEnabled(true);
        setShouldSkipIfAlreadyOngoing(false);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        JSONObject json = new JSONObject();
        try {
            json.put("contest_key", contestKey);
            json.put("participant_key", participantKey);
            json.put("user_key", BelsatroSettings.user().getMyUserKey());
            json.put("is_anonymous", BelsatroSettings.user().isAnonymous());
            json.put("platform", "android");
            json.put("veri", veri);
            json.put("client_timestamp", BelsatroUtil.time().formatServerTime(new Date()));
            json.put("vote_type", "free");
            json.put("free_votes", freeVoteChange);
            d("PSF Vote JSON: %s", json.toString(2));
        } catch (JSONException e) {
            w(e, "Error writing PSF Vote JSON");
        }
        requestBuilder.removeHeader("Accept-Encoding");
        requestBuilder.post(RequestBody.create(json.toString(), OkCommand.MEDIA_TYPE_JSON));
        final String url = BelsatroUtil.api().makePSFUrl(BelsatroSettings.getString(R.string.psf_vote));
        requestBuilder.url(url);
    }

    @Override
    public void onError(int responseCode, Response response) {
        JSONObject json = null;
        if (errorJson != null) {
            try {
                // Goes through the string form because notifyVoteFail takes an org.json
                // JSONObject; if that parse fails, json stays null, the same as when no error was
                // read.
                json = new JSONObject(errorJson.toString());
            } catch (JSONException ignore) {

            }
        }
        BelsatroVoteService.getInstance().notifyVoteFail(participantKey, json);
    }

    @Override
    public void onSuccess(int responseCode, Response response) {
    }

    public VoteCountData getVoteCount() {
        return voteCount;
    }

    @Override
    public void handleErrorResult(int responseCode, JsonReader result) {
        handleVoteResponse(result);
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader result) {
        // If hasPendingVotes(participantKey, true) is true, the response is not read and voteCount
        // keeps its earlier value, which is null if nothing was parsed before.
        if (!BelsatroVoteService.getInstance().hasPendingVotes(participantKey, true)) {
            handleVoteResponse(result);
        }
    }

    private void handleVoteResponse(JsonReader reader) {
        if (reader == null) {
            return;
        }

        // Lenient mode makes Gson's reader accept JSON that breaks strict syntax, such as unquoted
        // names, instead of throwing.
        reader.setLenient(true);

        // The lambda returns null; only the fields set inside it are used afterwards.
        BelsatroRealmHelper.transaction(realm -> {
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    final String key = reader.nextName();
                    d("reader.nextName[%s]", key);
                    // Only "error" and "vote_count" are kept; every other key, "my_star_count"
                    // included, is skipped.
                    switch (key) {
                        case "error":
                            errorJson = BelsatroUtil.api().readJsonObject(reader);
                            break;
                        case "vote_count":
                            voteCount = BelsatroRealm.getGsonParser().fromJson(reader, VoteCountData.class);
                            break;
                        case "my_star_count":
                        default:
                            d("Skipping[%s]: ", key);
                            reader.skipValue();
                            break;
                    }
                }
            } catch (Exception e) {
                // A failure while reading is only logged; fields read before it keep their values
                // and the rest of the object is not read.
                w(e, "Problem storing event details");
            }
            return null;
        }).runTransactionSync();
    }

}
