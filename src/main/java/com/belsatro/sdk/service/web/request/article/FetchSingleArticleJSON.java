/*
 * Fetches one article by key as raw JSON without storing it; the parsed object stays on the
 * instance for callers to read through getJsonResponse. It uses the api_get_article path with no
 * timestamp, disables auth and sets the skip-if-already-ongoing flag.
 */
package com.belsatro.sdk.service.web.request.article;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;

import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleArticleJSON extends BaseBelsatroRequest<JsonReader, Response> {
    private final String articleKey;
    /**
     * Stays null until handleSuccessResult runs; the error path never sets it.
     */
    private JsonObject jsonResponse;

    public FetchSingleArticleJSON(String articleKey) {
        super(RequestNameBuilder.build("FetchSingleArticle[", articleKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.articleKey = articleKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    public JsonObject getJsonResponse() {
        return jsonResponse;
    }

    @Override
    public void handleErrorResult(int errorCode, Response error) {

    }

    @Override
    public void setupRequest(Request.Builder request) {
        String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_article, articleKey));
        request.url(url).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader payload) {
        // The whole payload is read into one in-memory object, with no database write.
        jsonResponse = BelsatroUtil.api().readJsonObject(payload);
    }
}
