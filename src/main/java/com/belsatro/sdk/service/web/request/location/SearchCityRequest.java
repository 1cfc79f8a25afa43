/*
 * Searches the geo API for cities matching a text and stores the results in Realm. The constructor
 * turns a null search into an empty string, and makeRequest builds a GET URL with a result limit.
 * runRequest passes the command to the shared OkWeb instance. handleSuccessResult streams the
 * "data" array into a list and saves the whole list in one synchronous Realm transaction. The
 * lifecycle and error callbacks are empty.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class SearchCityRequest extends OkCommand<JsonReader, Response> {

    private final String searchString;

    public SearchCityRequest(String searchCity) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        // Storing "" for a null search keeps the string calls in makeRequest and the log messages
        // from failing on null.
        this.searchString = (searchCity == null) ? "" : searchCity;
    }

    @Override
    public void handleErrorResult(int statusCode, Response error) {

    }

    @Override
    public Request makeRequest() {

        Request.Builder b = new Request.Builder();

        HashMap<String, String> params = new HashMap<>();

        // Asks the server for at most 10 matches.
        params.put("limit", "10");

        // Each literal plus sign becomes an encoded space before the text goes into the path. For
        // example, "New+York" becomes "New%20York", while "Paris" is unchanged.
        String cityNameAPI = searchString.replaceAll("\\+", "%20");

        // set search string to API location query baseURL param
        String url = BelsatroUtil.api().makeGeoApiUrl(BelsatroSettings.getString(R.string.geo_api_cities_search, cityNameAPI),
                params);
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

        BelsatroRealmHelper.transaction(realm -> {

            List<BelsatroCityLocationData> cities = new ArrayList<>();
            try {

                jsonReader.beginObject();
                // Every field of the response is read; "data" is expected to hold an
                // array of cities.
                while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if ("data".equals(name)) {
                    // Each array element is read as a city, and elements for which readCity
                    // returns null are left out of the list.
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                       BelsatroCityLocationData c = BelsatroCityLocationData.readCity(jsonReader, null, null);
                       if (c != null) cities.add(c);
                    }
                    jsonReader.endArray();
                } else {
                    d("skipping[%s]", name);
                    jsonReader.skipValue();
                }
                }
                jsonReader.endObject();

            }  catch (IOException e) {
                // After a read error, the cities parsed so far stay in the list and are still
                // saved below.
                w(e, "Error reading list of cities for searchString[%s] JsonReader", searchString);
            }
            // copyToRealmOrUpdate inserts new cities and overwrites stored rows with the same
            // primary key. An empty list, from no matches or an early read error, writes nothing.
            d("Saving n[%d] cities to Realm from search: %s", cities.size(), searchString);
            // update/insert to realm
            realm.copyToRealmOrUpdate(cities);
        }).runTransactionSync();
    }
}
