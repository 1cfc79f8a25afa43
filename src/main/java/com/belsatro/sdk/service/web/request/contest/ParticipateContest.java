/*
 * Enters the logged-in user in a contest and stores the resulting participant. The base class's
 * makeRequest sets the User-Agent and, because auth is enabled here, the user key, access token
 * and app key headers. It then calls setupRequest, which adds the url and the JSON body. When the
 * server answers with success, the participant in the body is written to Realm. On error nothing
 * is stored, but the base class still passes the status code to the error listener.
 */
package com.belsatro.sdk.service.web.request.contest;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Enters the user in a contest with one of the user's uploaded images (its key, as the image
 * picker reports it). The server answers with the new participant, which is stored.
 */
public class ParticipateContest extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Fills the contest path of R.string.api_participate_contest and is part of the request's
     * name.
     */
    private final String contestKey;
    private final String imageKey;

    public ParticipateContest(String contestKey, String imageKey) {
        super(RequestNameBuilder.build("ParticipateContest[", contestKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.contestKey = contestKey;
        this.imageKey = imageKey;
        // Without auth, the user and access-token headers are not sent, and a 401 with error_code
        // 440 would not trigger a token renewal and a second attempt.
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        // The user key is sent again as the "u" query parameter, next to the user header set by
        // makeRequest.
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_participate_contest, contestKey), params);

        JsonObject payload = new JsonObject();
        payload.addProperty("image_key", imageKey);
        d("Participate:\n%s", payload.toString());

        // The body is a single JSON object, for example {"image_key":"k1"}, sent with POST.
        builder.url(url).post(RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        // A null reader means there is no body to read, so the database is left as it was.
        if (reader == null) return;

        BelsatroParticipantData participant = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroParticipantData.class);
        // A participant parsed without a key is not written to the database.
        if (participant == null || participant.getKey() == null) return;

        // Because the transaction is synchronous, the participant is stored before this method
        // returns.
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(participant);
        }).runTransactionSync();
    }
}
