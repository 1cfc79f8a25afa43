/*
 * Downloads the translations of one dictionary in one language and replaces the stored
 * translations for that language. setupRequest builds a GET from the api_get_translations string
 * with the dictionary key and language, adding a server-formatted timestamp and platform=android.
 * handleSuccessResult streams the JSON reply and deserialises each element of the "translations"
 * array into BelsatroTranslationData. Then, in one synchronous Realm transaction, it deletes every
 * stored row for the language and copies in the parsed list.
 */
package com.belsatro.sdk.service.web.request.translations;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.translations.BelsatroTranslationData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import com.google.gson.stream.JsonReader;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class FetchTranslations extends BaseBelsatroRequest<JsonReader, Response> {


    private final String dictionaryKey;
    private final String language;
    private final Date timestamp;
    /**
     * Sent as the "platform" query parameter on every fetch.
     */
    private static final String PLATFORM = "android";
    private static final String PLATFORM_QUERY_PARAM = "platform";


    public FetchTranslations(String dictionaryKey, String language, Date timestamp) {
        super(RequestNameBuilder.build("FetchTranslations[", dictionaryKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.dictionaryKey = dictionaryKey;
        this.language = language;

        // A null timestamp defaults at construction to BelsatroUtil.time().getDateNowLastMinute().
        if (timestamp == null) {
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }

        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void handleErrorResult(int statusCode, Response response) {

    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader response) {

        if (response == null) {
            return;
        }

        List<BelsatroTranslationData> translations = new ArrayList<>();
        Gson gson = BelsatroRealm.getGsonParser();

        // Only the "translations" member is read; every other top-level member is logged by name
        // and skipped, so its contents never reach the database.
        try {
            response.beginObject();

            while (response.hasNext()) {
                final String name = response.nextName();
                if (name.equals("translations")) {
                    response.beginArray();
                    while (response.hasNext()) {
                        translations.add(gson.fromJson(response, BelsatroTranslationData.class));
                    }
                } else {
                    d("Skipping[%s]", name);
                    response.skipValue();
                }
            }
            response.endArray();

        } catch (Exception e) {
            w(e, "Problem storing event details");
        }


        // This runs whether or not parsing threw. The delete matches on language only, not on
        // dictionaryKey, so rows for this language from any dictionary are removed before the new
        // list is written. An empty list leaves no rows for that language.
        BelsatroRealmHelper.transaction(realm -> {
            RealmResults<BelsatroTranslationData> oldTranslations = realm.where(BelsatroTranslationData.class)
                    .equalTo("language", language)
                    .findAll();
            oldTranslations.deleteAllFromRealm();
            realm.copyToRealmOrUpdate(translations);
        }).runTransactionSync();
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        params.put(PLATFORM_QUERY_PARAM, PLATFORM);
        String endpoint = BelsatroSettings.getString(R.string.api_get_translations, dictionaryKey, language);

        builder.url(BelsatroUtil.api().makeServerXUrl(endpoint, params)).get();
    }

}
