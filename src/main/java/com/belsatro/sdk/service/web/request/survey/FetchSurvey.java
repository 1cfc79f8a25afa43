/*
 * Fetches one survey by key without authentication and stores it locally. The URL is built from
 * the api_get_survey string with the key, plus "mini=true" and a server-formatted timestamp. On
 * success the whole JSON body is parsed with the Realm Gson parser into a BelsatroSurveyData,
 * which is inserted or updated inside a synchronous Realm transaction.
 */
package com.belsatro.sdk.service.web.request.survey;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import com.google.gson.stream.JsonReader;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSurvey extends BaseBelsatroRequest<JsonReader, Response> {

    private final String surveyKey;
    private final Date timestamp;

    public FetchSurvey(String surveyKey) {
        this(surveyKey, null);
    }

    public FetchSurvey(String surveyKey, Date timestamp) {
        // The survey key is part of the request name. Requests for different surveys therefore get
        // distinct names, while repeats of the same key share one.
        super(RequestNameBuilder.build("FetchSurvey[", surveyKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.surveyKey = surveyKey;
        // A null timestamp is replaced at construction with
        // BelsatroUtil.time().getDateNowLastMinute(), so the query always carries a timestamp
        // value.
        if (timestamp == null) {
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int statusCode, Response response) {

    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader response) {
        // A null body stores nothing, and the transaction is never opened.
        if (response == null) {
            return;
        }

        BelsatroRealmHelper.transaction(realm -> {
            Gson gson = BelsatroRealm.getGsonParser();
            BelsatroSurveyData survey = gson.fromJson(response, BelsatroSurveyData.class);

            // If Gson yields null, the transaction still runs but writes nothing.
            if (survey != null) {
                realm.copyToRealmOrUpdate(survey);
            }

        }).runTransactionSync();

    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("mini", "true");
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));

        String endpoint = BelsatroSettings.getString(R.string.api_get_survey, surveyKey);
        builder.url(BelsatroUtil.api().makeServerXUrl(endpoint, params)).get();
    }
}
