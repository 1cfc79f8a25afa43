package com.belsatro.sdk.service.web.request.convention;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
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
 * Fetches one page of a convention's timeslots to the database. The response is
 * {"timeslots": [...], "next_token": "..."}; each timeslot carries its convention_key. The first
 * page replaces the convention's stored timeslots, later pages add to them.
 */
public class FetchConventionTimeslots extends BaseBelsatroRequest<JsonReader, Response> {

    private final String conventionKey;
    private final String nextToken;
    private final Date timestamp;

    /**
     * Token of the page after this one, from the last response; null when there is none.
     */
    private String nextNextToken;

    /**
     * @param nextToken null for the first page
     */
    public FetchConventionTimeslots(String conventionKey, @Nullable String nextToken) {
        super(RequestNameBuilder.build("FetchConventionTimeslots[", conventionKey + ":" + nextToken, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.conventionKey = conventionKey;
        this.nextToken = nextToken;
        this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    /**
     * Pass it as nextToken to fetch the following page; null or empty after the last page or a
     * failed request.
     */
    public String getNextNextToken() {
        return nextNextToken;
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        if (!CTextUtils.isEmpty(nextToken)) {
            params.put("next", nextToken);
        }
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));

        String path = BelsatroSettings.getString(R.string.api_get_convention_timeslots, conventionKey);
        builder.url(BelsatroUtil.api().makeServerXUrl(path, params)).get();
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        if (reader == null) return;

        List<BelsatroTimeSlotData> timeslots = null;
        String token = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("timeslots".equals(name)) {
                    timeslots = BelsatroRealm.getGsonParser().fromJson(reader, new TypeToken<List<BelsatroTimeSlotData>>() {
                    }.getType());
                } else if ("next_token".equals(name) && reader.peek() == JsonToken.STRING) {
                    token = reader.nextString();
                } else {
                    d("Skipping[%s]", name);
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            // A body that cannot be read fails the request; nothing is stored.
            throw new IllegalStateException("Unable to read timeslots of " + conventionKey, e);
        }
        nextNextToken = token;

        final List<BelsatroTimeSlotData> fetched = timeslots;
        BelsatroRealmHelper.transaction(realm -> {
            if (CTextUtils.isEmpty(nextToken)) {
                realm.where(BelsatroTimeSlotData.class).equalTo("conventionKey", conventionKey).findAll().deleteAllFromRealm();
            }
            if (fetched != null) {
                for (BelsatroTimeSlotData timeslot : fetched) {
                    if (timeslot != null) realm.copyToRealmOrUpdate(timeslot);
                }
            }
        }).runTransactionSync();
    }
}
