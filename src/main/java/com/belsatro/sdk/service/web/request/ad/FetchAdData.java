/*
 * Fetches one ad by key with an unauthenticated GET and upserts the parsed AdData into Realm. The
 * constructor fixes the key and request flags, setupRequest builds the URL from the api_get_ad
 * string resource, and handleSuccessResult parses the JSON stream and writes it in one synchronous
 * transaction.
 */
package com.belsatro.sdk.service.web.request.ad;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.Response;

public class FetchAdData extends BaseBelsatroRequest<JsonReader, Response> {
    private final String adKey;

    public FetchAdData(String adKey) {
        super(RequestNameBuilder.build("FetchAdData[", adKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.adKey = adKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int errorCode, Response error) {}

    @Override
    public void setupRequest(Request.Builder request) {
        String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_ad, adKey));
        request.url(url).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader payload) {
        // A null payload returns before any transaction is opened, so nothing is written.
        if (payload == null) return;

        BelsatroRealmHelper.transaction(realm -> {
            // Parsing runs inside the transaction; a null result skips the write, and an AdData
            // already stored with the same primary key is updated in place.
            AdData adData = BelsatroRealm.getGsonParser().fromJson(payload, AdData.class);
            if (adData != null) realm.copyToRealmOrUpdate(adData);

        }).runTransactionSync();

    }
}
