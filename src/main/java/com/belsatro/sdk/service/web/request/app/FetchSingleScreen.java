/*
 * Fetches one screen definition by key as of a timestamp and upserts it into Realm, with auth
 * disabled and the skip-if-already-ongoing flag set. setupRequest builds the URL from the
 * api_get_screen path plus a timestamp query parameter. handleSuccessResult parses the payload and
 * writes it in a single synchronous transaction.
 */
package com.belsatro.sdk.service.web.request.app;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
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

public class FetchSingleScreen extends BaseBelsatroRequest<JsonReader, Response> {
    private final String screenKey;
    private final Date timestamp;

    public FetchSingleScreen(String screenKey) {
        this(screenKey, null);
    }

    public FetchSingleScreen(String screenKey, Date timestamp) {
        super(RequestNameBuilder.build("FetchSingleScreen[", screenKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.screenKey = screenKey;
        // A missing timestamp is taken once here from getDateNowLastMinute, so the query value
        // stays the same if setupRequest runs more than once.
        if (timestamp == null) this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        else this.timestamp = timestamp;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int errorCode, Response error) {

    }

    @Override
    public void setupRequest(Request.Builder request) {
        HashMap<String, String> data = new HashMap<>();
        data.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_screen, screenKey), data);
        request.url(url).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader payload) {
        // A null payload returns before a transaction is opened.
        if (payload == null) return;

        BelsatroRealmHelper.transaction(realm -> {
            // readScreenData receives the open Realm as well as the stream; a null result skips
            // the write.
            BelsatroScreenData data = BelsatroScreenData.readScreenData(realm, payload);
            if (data != null) realm.copyToRealmOrUpdate(data);

        }).runTransactionSync();

    }
}
