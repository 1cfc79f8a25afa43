package com.belsatro.sdk.service.web.request.contest;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches one page of a contest's participants to the database. The response is
 * {"participants": [...], "next_token": "..."}; the next token is kept in
 * BelsatroSettings.config() under the contest key (null after the last page), where the contest
 * screens read it to fetch the following page.
 */
public class FetchContestParticipants extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Orders the server can list participants in; apiString is the value of the "order"
     * parameter and of the contest config's participant_order.
     */
    public enum ParticipantOrder {
        RUNNING_NUMBER("running_number"),
        MOST_VOTED("most_voted");

        public final String apiString;

        ParticipantOrder(String apiString) {
            this.apiString = apiString;
        }
    }

    private final String contestKey;
    private final String nextToken;
    private final ParticipantOrder order;
    private final Date timestamp;

    /**
     * @param nextToken null or empty for the first page
     * @param order     null leaves the order to the contest's config
     */
    public FetchContestParticipants(String contestKey, @Nullable String nextToken, @Nullable ParticipantOrder order) {
        super(RequestNameBuilder.build("FetchContestParticipants[", contestKey + ":" + nextToken, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.contestKey = contestKey;
        this.nextToken = nextToken;
        this.order = order;
        this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        setShouldSkipIfAlreadyOngoing(true);
        // The user's own votes come with each participant (vote_count.my_votes).
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        if (!CTextUtils.isEmpty(nextToken)) {
            params.put("next", nextToken);
        }
        if (order != null) {
            params.put("order", order.apiString);
        }
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));

        String path = BelsatroSettings.getString(R.string.api_get_contest_participants, contestKey);
        builder.url(BelsatroUtil.api().makeApiUrl(path, params)).get();
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        if (reader == null) return;

        List<BelsatroParticipantData> participants = null;
        String newNextToken = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("participants".equals(name)) {
                    participants = BelsatroRealm.getGsonParser().fromJson(reader, new TypeToken<List<BelsatroParticipantData>>() {
                    }.getType());
                } else if ("next_token".equals(name) && reader.peek() == JsonToken.STRING) {
                    newNextToken = reader.nextString();
                } else {
                    d("Skipping[%s]", name);
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            // A body that cannot be read fails the request; nothing is stored.
            throw new IllegalStateException("Unable to read participants of " + contestKey, e);
        }

        BelsatroSettings.config().setListNextToken(contestKey, CTextUtils.isEmpty(newNextToken) ? null : newNextToken);

        final List<BelsatroParticipantData> fetched = participants;
        BelsatroRealmHelper.transaction(realm -> {
            // The first page replaces the stored participants, so ones the server dropped go too;
            // later pages add to them.
            if (CTextUtils.isEmpty(nextToken)) {
                realm.where(BelsatroParticipantData.class).equalTo("contestKey", contestKey).findAll().deleteAllFromRealm();
            }
            if (fetched != null) {
                for (BelsatroParticipantData participant : fetched) {
                    if (participant != null) realm.copyToRealmOrUpdate(participant);
                }
            }
        }).runTransactionSync();
    }
}
