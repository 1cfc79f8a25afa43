/*
 * Sends an authenticated DELETE for one image, with the user key as query parameter "u". A success
 * or a 404 leads to removeImage, which, in one transaction, unlinks the stored image from the
 * user's image list and then deletes it. Other errors keep the local image.
 */
package com.belsatro.sdk.service.web.request.image;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Deletes one of the user's images. Once the server has deleted it, or does not know it (404),
 * the image is removed from the user's image list and from the database.
 */
public class DeleteImage extends BaseBelsatroRequest<Response, Response> {

    private final String imageKey;
    /**
     * Read when the request object is built. Both the url and the list cleanup therefore use the
     * user who was current at construction, even if that user changes before the request runs.
     */
    private final String userKey = BelsatroSettings.user().getMyUserKey();

    public DeleteImage(String imageKey) {
        // The name carries imageKey, so deletes of different images get different names.
        super(RequestNameBuilder.build("DeleteImage[", imageKey, "]"), new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.imageKey = imageKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", userKey);
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_image, imageKey), params);
        builder.url(url).delete();
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable Response response) {
        removeImage();
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
        if (statusCode == 404) {
            removeImage();
        }
    }

    private void removeImage() {
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroImageData image = BelsatroImageData.getImage(realm, imageKey);
            // The image is looked up before deleting, since it is the object removed from the
            // list. If it is not stored, there is nothing to unlink or delete.
            if (image == null) return;
            BelsatroImageList list = BelsatroImageList.getImageList(realm, userKey);
            if (list != null && list.getImages() != null) {
                list.getImages().remove(image);
            }
            realm.where(BelsatroImageData.class).equalTo("key", imageKey).findAll().deleteAllFromRealm();
        }).runTransactionSync();
    }
}
