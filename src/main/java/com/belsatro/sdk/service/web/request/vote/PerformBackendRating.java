/*
 * Sends a user's rating of a contest participant to the vote endpoint as a JSON POST and reads no
 * result from the answer. The body holds the contest, participant and user keys, a client
 * timestamp and a vote type. The type is "sub_rating" when the copied sub-rating map has entries
 * and "rating" otherwise. free_votes is the sum of the sub-rating values, or the single rating
 * when there are none. A failed request reports only the participant to the vote service.
 */
package com.belsatro.sdk.service.web.request.vote;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformBackendRating extends BaseBelsatroRequest<JsonReader, JsonReader> {

    private final String contestKey;
    private final String participantKey;
    /**
     * A private copy filled by the constructor, so later changes to the caller's map do not reach
     * this request; a null map leaves it empty, which picks the single-rating path.
     */
    private final Map<String, Integer> subRatingMap = new HashMap<>();
    private final Integer singleRating;
    private final String veri;

    public PerformBackendRating(String contestKey, String participantKey, Integer rating, Map<String, Integer> subRatingMap, String veri) {
        super("rating[" + participantKey + "]", new OkJsonReaderHandler(), new OkJsonReaderHandler());
        this.participantKey = participantKey;
        if (subRatingMap != null) {
            this.subRatingMap.putAll(subRatingMap);
        }
        this.singleRating = rating;
        this.contestKey = contestKey;
        this.veri = veri;
        setAuthEnabled(true);
        setShouldSkipIfAlreadyOngoing(false);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        JSONObject json = new JSONObject();
        // The URL is resolved before the body is built but is set on the builder only at the end.
        final String finalUrl = BelsatroUtil.api().makePSFUrl(BelsatroSettings.getString(R.string.psf_vote));

        try {
            json.put("contest_key", contestKey);
            json.put("participant_key", participantKey);
            json.put("user_key", BelsatroSettings.user().getMyUserKey());
            json.put("is_anonymous", BelsatroSettings.user().isAnonymous());
            json.put("platform", "android");
            json.put("veri", veri);
            json.put("client_timestamp", BelsatroUtil.time().formatServerTime(new Date()));
            if (subRatingMap.isEmpty()) {
                json.put("vote_type", "rating");
            } else {
                json.put("vote_type", "sub_rating");
            }
        } catch (JSONException e) {
            // A JSONException is only logged; the request is still sent with whatever fields were
            // put before the failure.
            w(e, "Error writing PSF Vote JSON");
        }

        // Example: sub-ratings {a=4, b=5} give 9; an empty map with singleRating 3 gives 3; an
        // empty map with a null singleRating leaves 0.
        int totalVotes = 0;
        if (!subRatingMap.isEmpty()) {
            JSONArray subRatingArray = new JSONArray();

            try {
                // HashMap iteration order is unspecified, so the array may not follow the order in
                // which the caller added the entries.
                for (String key : subRatingMap.keySet()) {
                    Integer rating = subRatingMap.get(key);
                    // Null values are left out of both the array and the total.
                    if (rating != null) {
                        JSONObject ratingObject = new JSONObject();
                        ratingObject.put("sub_rating_id", key);
                        ratingObject.put("value", rating);
                        subRatingArray.put(ratingObject);
                        totalVotes += rating;
                    }
                }
                json.put("sub_rating", subRatingArray);
            } catch (JSONException e) {
                w(e, "Error making sub rating JSON");
            }
        } else if (singleRating != null) {
            totalVotes = singleRating;
        }

        try {
            json.put("free_votes", totalVotes);
            d("POSTing ratings: %s", json.toString(2));
        } catch (JSONException e) {
            w(e, "Error writing total votes JSON");
        }

        requestBuilder.removeHeader("Accept-Encoding");
        requestBuilder.post(RequestBody.create(json.toString(), OkCommand.MEDIA_TYPE_JSON));
        requestBuilder.url(finalUrl);
    }

    @Override
    public void onError(int responseCode, Response response) {
        // The null second argument means no server error details are passed on, unlike
        // PerformBackendVote, which forwards its parsed "error" object.
        BelsatroVoteService.getInstance().notifyVoteFail(participantKey, null);
    }

    @Override
    public void onSuccess(int responseCode, Response response) {

    }

    @Override
    public void handleErrorResult(int responseCode, JsonReader result) {

    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader result) {

    }

}
