/*
 * Downloads one map, identified by its key, and stores it in Realm. The constructor fixes the
 * timestamp, taking a value from getDateNowLastMinute when none is given. setupRequest sends that
 * timestamp as a "timestamp" query parameter on a GET to the configured map path.
 * handleSuccessResult parses the whole response with BelsatroMapData.read and then writes the
 * result in a synchronous Realm transaction.
 */
package com.belsatro.sdk.service.web.request.map;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetch a single map {@link BelsatroMapData} to database from server
 */
public class FetchMap extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Map key that needs to be load
     */
    private final String mapKey;

    /**
     * This is the timestamp sent to the server, and it is never null after construction.
     */
    private final Date timeStamp;

    public FetchMap(String mapKey, Date timeStamp) {
        super(RequestNameBuilder.buildName("FetchMap[", mapKey,"]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.mapKey = mapKey;

        if(timeStamp != null) {
            this.timeStamp = timeStamp;
        }else {
            this.timeStamp = BelsatroUtil.time().getDateNowLastMinute();
        }
    }

    @Override
    public void handleErrorResult(int statusCode, Response error) {

    }

    @Override
    public void setupRequest(Request.Builder builder) {

        HashMap<String, String> params = new HashMap<>();

        // The URL is built only when a map key is present; otherwise only a warning is logged.
        if (mapKey != null) {
            // Insert the timestamp
            params.put("timestamp", BelsatroUtil.time().timeServerFormat(timeStamp));

            String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_map, mapKey), params);
            d("Url: %s", url);
            builder.url(url).get();
        } else {
            w("Unable to fetch Map");
        }
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader jsonReader) {
        // when success
        if (jsonReader == null) return;

        // Parsing happens before the transaction opens, and a null result leaves the database
        // unchanged.
        BelsatroMapData map = BelsatroMapData.read(jsonReader);

        BelsatroRealmHelper.transaction(realm -> {
            if (map != null) {
                realm.copyToRealmOrUpdate(map);
            }
        }).runTransactionSync();
    }

}
