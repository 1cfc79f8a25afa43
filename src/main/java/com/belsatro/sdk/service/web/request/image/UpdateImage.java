/*
 * Sends the image's title and description as an authenticated PUT with the JSON body {"title":
 * ..., "description": ...} and the user key as query parameter "u". On success the image in the
 * response is upserted, so the server's values win over what the caller stored. An empty or
 * keyless answer writes nothing.
 */
package com.belsatro.sdk.service.web.request.image;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a new title and description of one of the user's images. The caller has already stored
 * them; the image the server answers with replaces the stored one.
 */
public class UpdateImage extends BaseBelsatroRequest<JsonReader, Response> {

    private final String imageKey;
    private final String title;
    private final String text;

    public UpdateImage(String imageKey, @Nullable String title, @Nullable String text) {
        // The name carries imageKey. Unlike DeleteImage and FetchImageData,
        // setShouldSkipIfAlreadyOngoing is not called here.
        super(RequestNameBuilder.build("UpdateImage[", imageKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.imageKey = imageKey;
        this.title = title;
        this.text = text;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_update_image, imageKey), params);

        JsonObject payload = new JsonObject();
        // A null title or text is added as a JSON null element, not left out of the object.
        payload.addProperty("title", title);
        payload.addProperty("description", text);

        // The body is the payload object serialized to a JSON string.
        builder.url(url).put(RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    /**
     * An error undoes nothing: the values the caller stored stay in the database.
     */
    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        if (reader == null) return;

        BelsatroImageData image = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroImageData.class);
        if (image == null || image.getKey() == null) return;

        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(image);
        }).runTransactionSync();
    }
}
