/*
 * Fetches one page of the signed-in user's images with an authenticated GET and stores them in the
 * local Realm database. They go into an image list whose ID is the user key. The JSON response is
 * streamed: only the "images" array is parsed, each element becoming an image object through Gson,
 * and every other top-level field is skipped. A null page token marks the first page, which clears
 * the stored set before adding. Later pages, given the server's next token, add to it. The request
 * name embeds the page token, and skip-if-already-ongoing is switched on.
 */
package com.belsatro.sdk.service.web.request.user;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import com.google.gson.stream.JsonReader;

import io.realm.RealmSet;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class FetchMyImages extends BaseBelsatroRequest<JsonReader, Response> {

    protected final String nextToken;
    /**
     * Read once when the object is built; the storing step uses this value as the list ID, while
     * the query parameter re-reads the key at send time.
     */
    protected final String userKey = BelsatroSettings.user().getMyUserKey();

    public FetchMyImages(String nextToken) {
        this(nextToken, null);
    }

    public FetchMyImages(String nextToken, @Nullable Date lastUpdate) {
        super(RequestNameBuilder.build("FetchMyImages[", nextToken, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.nextToken = nextToken;

        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
    }

    private Map<String, String> getRequestParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        // With no token the parameter is left out, which pairs with the first-page clearing done
        // when storing.
        if (nextToken != null) {
            params.put("next", nextToken);
        }
        return params;
    }

    @Override
    public void handleErrorResult(int resultCode, @Nullable Response errorResult) {

    }

    @Override
    public void setupRequest(Request.Builder builder) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_user_images), getRequestParams());

        builder.removeHeader("Accept-Encoding");

        builder.url(url)
                .get();
    }

    @Override
    public void handleSuccessResult(int resultCode, @Nullable JsonReader result) {

        // A missing body leaves the stored list untouched.
        if (result == null) {
            return;
        }

        Gson gson = BelsatroRealm.getGsonParser();
        RealmSet<BelsatroImageData> images = new RealmSet<>();
        try {
            result.beginObject();
            while (result.hasNext()) {
                String name = result.nextName();
                switch (name) {
                    case "images":
                        result.beginArray();
                        while (result.hasNext()) {
                            // Gson reads exactly one array element from the shared stream and
                            // leaves the reader at the next one; a null element is ignored.
                            BelsatroImageData data = gson.fromJson(result, BelsatroImageData.class);
                            if (data != null) {
                                images.add(data);
                                QLog.i(TAG, "ImageData[%s] read", data.getKey());
                            }
                        }
                        result.endArray();
                        break;
                    default:
                        QLog.d(TAG, "Skipping[%s]: ", name);
                        // Unknown fields must be consumed with skipValue, otherwise the next
                        // nextName call would fail on the unread value.
                        result.skipValue();
                        break;
                }
            }
        } catch (IOException e) {
            // A malformed stream aborts with an unchecked exception before anything is written to
            // the database.
            throw new RuntimeException(e);
        }

        // The lookup, optional clear and merge all run inside one transaction.
        BelsatroRealmHelper.transaction(realm -> {

                    String listId = userKey;
                    // Finds the list whose "listID" equals the user key; if none exists, a new one
                    // is created with that ID.
                    BelsatroImageList list = realm.where(BelsatroImageList.class).equalTo("listID", userKey).findFirst();

                    if (list == null) {
                        list = new BelsatroImageList();
                        list.setListID(listId);
                    }

                    list.setInternalUpdateTime(new Date());

                    RealmSet<BelsatroImageData> imageList = list.getImages();
                    /* If user has no images, create a new image set. */
                    if (imageList == null) {
                        imageList = new RealmSet<>();
                    }
                    /* If images are fetched from the first page. */
                    if (nextToken == null) {
                        /* Make sure list is cleared. */
                        imageList.clear();
                    }

                    // Images are first copied into Realm, inserting or updating each one by
                    // primary key, so the set holds managed objects. For example, page one with 3
                    // images leaves 3; a following page with 2 more whose keys differ leaves 5.
                    imageList.addAll(realm.copyToRealmOrUpdate(images));

                    list.setImages(imageList);
                    // Saves the list itself, inserting it when new or updating the existing row.
                    realm.copyToRealmOrUpdate(list);
                }).runTransactionSync();
    }
}
