/*
 * Fetches one article by key as of a timestamp and upserts it into Realm. It sets the
 * skip-if-already-ongoing flag but does not call setAuthEnabled(false) as the other fetches here
 * do, so auth stays at the base class setting. The path from api_x_get_article gets a trailing
 * slash before the timestamp query is added.
 */
package com.belsatro.sdk.service.web.request.article;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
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

public class FetchSingleArticle extends BaseBelsatroRequest<JsonReader, Response> {
    private final String articleKey;
    private final Date timestamp;

    public FetchSingleArticle(String articleKey) {
        this(articleKey, null);
    }

    public FetchSingleArticle(String articleKey, Date timestamp) {
        super(RequestNameBuilder.build("FetchSingleArticle[", articleKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.articleKey = articleKey;
        // A missing timestamp is taken once here, so every URL this instance builds carries the
        // same time.
        if (timestamp == null) this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        else this.timestamp = timestamp;
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void handleErrorResult(int errorCode, Response error) {

    }

    @Override
    public void setupRequest(Request.Builder request) {
        HashMap<String, String> data = new HashMap<>();
        data.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        String path = BelsatroSettings.getString(R.string.api_x_get_article, articleKey);
        // The slash is added to the path, before the query, and only when missing, so it is never doubled.
        if (!path.endsWith("/")) path += "/";
        String url = BelsatroUtil.api().makeServerXUrl(path, data);
        request.url(url).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader payload) {
        // A null payload returns early, so read is never given null.
        if (payload == null) return;

        // Parsing happens before the transaction opens, so the transaction covers only the write.
        BelsatroArticleData data = BelsatroArticleData.read(payload);

        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(data);
        }).runTransactionSync();

    }
}
