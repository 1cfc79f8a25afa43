/*
 * Reads one image's data with a GET to the api_get_image url for imageKey and upserts it in the
 * database. Unlike the other image requests here, this one is not switched to auth and sends no
 * user key.
 */
package com.belsatro.sdk.service.web.request.image;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches one image's data (key, title, description, ratio, alpha) and stores it.
 */
public class FetchImageData extends BaseBelsatroRequest<JsonReader, Response> {

    private final String imageKey;

    public FetchImageData(String imageKey) {
        super(RequestNameBuilder.build("FetchImageData[", imageKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.imageKey = imageKey;
        // The name carries imageKey, so fetches of different images get different names.
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_image, imageKey));
        builder.url(url).get();
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        if (reader == null) return;

        // Parsed with the shared Gson parser directly into the database model class.
        BelsatroImageData image = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroImageData.class);
        // An empty body or an image without a key is dropped without writing anything. Errors are
        // ignored too.
        if (image == null || image.getKey() == null) return;

        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(image);
        }).runTransactionSync();
    }
}
