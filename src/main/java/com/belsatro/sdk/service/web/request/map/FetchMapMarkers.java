/*
 * Downloads one page of markers for a map and stores them in Realm, with paging driven by the
 * caller. The caller passes the key of the page to fetch (null for the first page) and reads
 * getNextPageKey after the request succeeds. That key goes into a new FetchMapMarkers for the
 * following page. setupRequest sends the page key as "next" plus a timestamp. handleSuccessResult
 * streams the response, keeps the next page key, parses the marker list with the shared Gson
 * parser, and then writes the markers in one synchronous Realm transaction.
 */
package com.belsatro.sdk.service.web.request.map;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.reflect.TypeToken;

import com.google.gson.stream.JsonReader;

import io.realm.RealmResults;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetch map markers {@link BelsatroMapMarkerData} to database from server
 */
public class FetchMapMarkers extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Map key that needs to be load
     */
    private final String mapKey;

    /**
     * Current page key
     */
    private final String currentKey;

    /**
     * Next page key
     */
    private String nextPageKey;

    /**
     * Timestamp sent with the request
     */
    private final Date timeStamp;

    /**
     * With a null timestamp, the value from getDateNowLastMinute is used, so the timestamp field
     * is never null.
     */
    public FetchMapMarkers(String mapKey, String currentKey, Date timeStamp) {
        super(RequestNameBuilder.buildName("FetchMarkers[", mapKey,"]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.mapKey = mapKey;
        this.currentKey = currentKey;

        if(timeStamp != null) {
            this.timeStamp = timeStamp;
        }else {
            this.timeStamp = BelsatroUtil.time().getDateNowLastMinute();
        }
    }

    /**
     * Same as the three-argument constructor, using the default timestamp.
     */
    public FetchMapMarkers(String mapKey, String currentKey) {
        this(mapKey, currentKey, null);
    }

    /**
     * Returns null until a successful response has carried "next_page_key".
     */
    public String getNextPageKey() {
        if (nextPageKey != null) {
            return nextPageKey;
        }
        return null;
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        w("map setup request");
        HashMap<String, String> params = new HashMap<>();

        // set the pages
        if (currentKey != null) {
            // Leaving out "next" requests the first page.
            params.put("next", currentKey);
        }

        // Insert the timestamp
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timeStamp));

        // The map key is put into the configured markers path.
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_markers, mapKey), params)).get();
    }

    @Override
    public void handleErrorResult(int statusCode, Response error) {
        d("Error Marker: %s", error.toString());
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader jsonReader) {
        // when success
        if (jsonReader == null) return;

        List<BelsatroMapMarkerData> markers = null;


        try {
            jsonReader.beginObject();

            // Read all values
            while (jsonReader.hasNext()) {
                String field = jsonReader.nextName();
                switch (field) {
                    case "page_key":
                        // The page key echoed by the server is only logged, not kept.
                        String currentToken = jsonReader.nextString();
                        QLog.d(TAG, "currentToken: %s", currentToken);
                        break;

                    case "next_page_key":
                        nextPageKey = jsonReader.nextString();
                        QLog.d(TAG, "NextToken: %s", nextPageKey);
                        break;

                    case "map_markers":
                        // The Gson parser consumes the whole "map_markers" array straight from the
                        // reader, leaving it on the next field name.
                        markers = BelsatroRealm.getGsonParser().fromJson(jsonReader, new TypeToken<List<BelsatroMapMarkerData>>() {
                        }.getType());
                        break;
                    default:
                        QLog.d(TAG, "Skipping[%s]: ", field);
                        jsonReader.skipValue();
                }
            }
        } catch (IOException e) {
            // After a read error, any markers already parsed and any next page key already read
            // are still used below.
            QLog.w(e, TAG, "Problem storing MapMarkers data");
        }

        final List<BelsatroMapMarkerData> fetchedMarkers = markers;

        BelsatroRealmHelper.transaction(realm -> {
            // A missing or empty marker list leaves the stored markers untouched, even on the
            // first page.
            if (fetchedMarkers != null && !fetchedMarkers.isEmpty()) {
                // A null or empty currentKey marks the first page. All stored markers with this
                // mapKey are deleted first, so the first page replaces the map's markers while
                // later pages add to or update them.
                if (CTextUtils.isEmpty(currentKey)) {
                    RealmResults<BelsatroMapMarkerData> markerList = realm.where(BelsatroMapMarkerData.class).equalTo("mapKey", mapKey).findAll();
                    markerList.deleteAllFromRealm();
                }
                if (!fetchedMarkers.isEmpty()) {
                    realm.copyToRealmOrUpdate(fetchedMarkers);
                }
            }
        }).runTransactionSync();
    }

}
