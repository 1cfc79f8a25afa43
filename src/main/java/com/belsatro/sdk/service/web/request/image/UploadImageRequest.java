package com.belsatro.sdk.service.web.request.image;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.stream.JsonReader;

import io.realm.RealmSet;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads an image file (JPEG; the uri is its file path) with its title and description as a
 * multipart form: parts "image", "title", "description". The server answers with the new image,
 * which is stored and added to the user's image list; then event 4 (the user's images changed)
 * is sent and the image picker requestId gets the new key (BelsatroSettings.image()
 * .onImagePicked). A failed upload reports the pick as cancelled.
 */
public class UploadImageRequest extends BaseBelsatroRequest<JsonReader, Response> {

    private static final MediaType MEDIA_TYPE_JPEG = MediaType.get("image/jpeg");

    private final int requestId;
    private final Uri uri;
    private final String title;
    private final String text;
    private final String userKey = BelsatroSettings.user().getMyUserKey();

    public UploadImageRequest(int requestId, Uri uri, @Nullable String title, @Nullable String text) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.requestId = requestId;
        this.uri = uri;
        this.title = title;
        this.text = text;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        String path = uri != null ? uri.getPath() : null;
        File file = path != null ? new File(path) : null;
        // Without a file the builder gets no url, so the request fails.
        if (file == null || !file.isFile()) {
            w("No image file at %s", uri);
            return;
        }

        MultipartBody.Builder body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", file.getName(), RequestBody.create(file, MEDIA_TYPE_JPEG));
        if (title != null) body.addFormDataPart("title", title);
        if (text != null) body.addFormDataPart("description", text);

        HashMap<String, String> params = new HashMap<>();
        params.put("u", userKey);
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_upload_image), params);
        builder.url(url).post(body.build());
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        BelsatroImageData image = reader != null ? BelsatroRealm.getGsonParser().fromJson(reader, BelsatroImageData.class) : null;
        // An answer without the new image fails the upload.
        if (image == null || image.getKey() == null) {
            throw new IllegalStateException("No image in the upload response");
        }

        BelsatroRealmHelper.transaction(realm -> {
            BelsatroImageData stored = realm.copyToRealmOrUpdate(image);

            BelsatroImageList list = BelsatroImageList.getImageList(realm, userKey);
            if (list == null) {
                list = new BelsatroImageList();
                list.setListID(userKey);
            }
            RealmSet<BelsatroImageData> images = list.getImages();
            if (images == null) {
                images = new RealmSet<>();
            }
            images.add(stored);
            list.setImages(images);
            list.setInternalUpdateTime(new Date());
            realm.copyToRealmOrUpdate(list);
        }).runTransactionSync();

        eventDispatcher.dispatchEvent(4);
        BelsatroSettings.image().onImagePicked(requestId, image.getKey());
    }

    @Override
    public void onError(int statusCode, @Nullable Response response) {
        BelsatroSettings.image().onImageSaveCanceled(requestId);
    }
}
