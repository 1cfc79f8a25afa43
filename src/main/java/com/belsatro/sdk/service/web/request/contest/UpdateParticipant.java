/*
 * Sends a PUT that changes the title and description of one participant and stores what the server
 * returns. The base class adds the auth headers before setupRequest runs, and renews an expired
 * access token once on a 401 with error_code 440. On success, the participant in the body is
 * written over the stored one, including whatever the server kept or changed. On error nothing is
 * stored here, and the status code reaches only the error listener.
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
 * Sends a new title and text of the user's own participant. The caller has already stored the
 * title; the participant the server answers with replaces the stored one.
 */
public class UpdateParticipant extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Fills the path of R.string.api_update_participant and is part of the request's name, so the
     * name varies per participant, not per edit.
     */
    private final String participantKey;
    private final String title;
    /**
     * Sent as the "description" property, not as "text".
     */
    private final String text;

    public UpdateParticipant(String participantKey, @Nullable String title, @Nullable String text) {
        super(RequestNameBuilder.build("UpdateParticipant[", participantKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.participantKey = participantKey;
        this.title = title;
        this.text = text;
        // Auth is needed so the server can tell whose participant this is from the user and
        // access-token headers.
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        // The user key goes in the "u" query parameter as well as in the user header.
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_update_participant, participantKey), params);

        JsonObject payload = new JsonObject();
        // Both properties are added to the body whatever their values. For example, title "A" with
        // text "B" gives {"title":"A","description":"B"}.
        payload.addProperty("title", title);
        payload.addProperty("description", text);
        d("Update participant:\n%s", payload.toString());

        // PUT with the JSON body, while ParticipateContest uses POST.
        builder.url(url).put(RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        // A null reader leaves the stored participant unchanged, including the title the caller
        // already stored.
        if (reader == null) return;

        BelsatroParticipantData participant = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroParticipantData.class);
        // A participant parsed without a key is dropped, so the stored one is kept.
        if (participant == null || participant.getKey() == null) return;

        // The synchronous transaction finishes before this method returns.
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(participant);
        }).runTransactionSync();
    }
}
