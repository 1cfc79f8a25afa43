/*
 * Fetches one city by its ID from the geo API and stores it in Realm. makeRequest builds a GET URL
 * from the ID, and runRequest hands this command to the shared OkWeb instance. The JSON reader
 * passed to handleSuccessResult is streamed inside one synchronous Realm transaction, so the city
 * is written before that method returns. The lifecycle hooks and the error handler do nothing.
 */
package com.belsatro.sdk.service.web.request.location;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleCity extends OkCommand<JsonReader, Response> {

    private final String cityID;

    public FetchSingleCity(String cityID) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.cityID = cityID;
    }

    @Override
    public void handleErrorResult(int statusCode, Response error) {

    }

    @Override
    public Request makeRequest() {
        Request.Builder b = new Request.Builder();

        // The city ID is put into the configured single-city path, and no query parameters are
        // added, so the map argument is null.
        String url = BelsatroUtil.api().makeGeoApiUrl(BelsatroSettings.getString(R.string.geo_api_single_city, cityID),
                null);
        b.url(url);
        b.get();

        return b.build();
    }

    @Override
    public void onAfterRequest(boolean wasSuccess) {

    }

    @Override
    public void onBeforeRequest() {

    }

    @Override
    public void onError(int statusCode, Response errorResponse) {

    }

    @Override
    public void onSuccess(int statusCode, Response jsonObject) {

    }

    @Override
    public void runRequest() {
        OkWeb.getInstance().runCommand(this);
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader jsonReader) {
        // when success
        if (jsonReader == null) return;

        // The reader is consumed inside the transaction, so parsing and writing happen together. A
        // read error is logged, and the transaction still completes with whatever was already
        // copied.
        BelsatroRealmHelper.transaction(realm -> {
            try {
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    // Only the "data" field is parsed, as a single city object. Every other
                    // top-level field is skipped so the reader stays positioned on the next name.
                    if ("data".equals(name)) {
                        BelsatroCityLocationData city = BelsatroCityLocationData.readCity(jsonReader, null, null);
                        // When readCity yields null, nothing is stored and the loop moves on to
                        // the next field.
                        if (city == null) continue;
                        realm.copyToRealmOrUpdate(city);
                    } else {
                        d("skipping[%s]", name);
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
            } catch (IOException e) {
                w(e, "Error reading single city for UUID[%s] JsonReader", cityID);
            }
        }).runTransactionSync();
    }
}
