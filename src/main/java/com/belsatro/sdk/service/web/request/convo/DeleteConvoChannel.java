/*
 * Builds an authenticated DELETE for one channel, with the user key as query parameter "u" and
 * channelKey filled into the api_delete_convo_channel path. A success or a 404 both end in
 * removeChannel, which drops the channel's messages and the channel row in one database
 * transaction. Any other error status leaves local data as it was.
 */
package com.belsatro.sdk.service.web.request.convo;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Deletes one of the user's convo channels. Once the server has deleted it, or does not know it
 * (404), the channel and its messages are removed from the database.
 */
public class DeleteConvoChannel extends BaseBelsatroRequest<Response, Response> {

    private final String channelKey;

    public DeleteConvoChannel(String channelKey) {
        super(new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.channelKey = channelKey;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_convo_channel, channelKey), params);
        builder.url(url).delete();
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable Response response) {
        removeChannel();
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
        // A 404 means the server has no such channel, so the local copy is removed just as after a
        // successful delete.
        if (statusCode == 404) {
            removeChannel();
        }
    }

    private void removeChannel() {
        // Messages are matched on their channelKey field and the channel on its key. Both deletes
        // commit together, so the local store loses the channel and its messages at once.
        BelsatroRealmHelper.transaction(realm -> {
            realm.where(ConvoMessageData.class).equalTo("channelKey", channelKey).findAll().deleteAllFromRealm();
            realm.where(ConvoChannelData.class).equalTo("key", channelKey).findAll().deleteAllFromRealm();
        }).runTransactionSync();
    }
}
