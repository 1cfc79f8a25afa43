/*
 * Loads the signed-in user's profile with an authenticated GET and passes the JSON reader to the
 * user settings' auth-response handler, which processes it synchronously. On failure, a 403 or 404
 * logs out a logged-in user. An event is then passed to es.dispatchEvent, with what = 3, the
 * status code in arg1 and the user key in obj when one is stored.
 */
package com.belsatro.sdk.service.web.request.user;

import android.os.Message;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchMyProfile extends BaseBelsatroRequest<JsonReader, Response> {

    public FetchMyProfile() {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        setAuthEnabled(true);
    }

    @Override
    public void handleErrorResult(int resultCode, @Nullable Response result) {

    }

    @Override
    public void onError(int resultCode, @Nullable Response errorResult) {

        // Only these two codes log out; a 500, for example, leaves the session as it is and just
        // dispatches the event.
        if (resultCode == 403 || resultCode == 404) {
            if (BelsatroSettings.user().isLoggedIn()) {
                BelsatroSettings.user().logout();
            }
        }

        // Message.obtain takes a pooled Android Message instead of allocating a new one.
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg1 = resultCode;

        String myUserKey = BelsatroSettings.user().getMyUserKey();
        if (myUserKey != null) {
            // obj stays null when no user key is stored.
            msg.obj = myUserKey;
        }

        es.dispatchEvent(msg);
    }

    @Override
    public void setupRequest(Request.Builder builder) {

        HashMap<String, String> params = new HashMap<String, String>();

        String appKey = BelsatroSettings.user().getMyUserKey();

        // The value is the user key despite the local name; it fills both the query parameter and
        // the path.
        params.put("u", appKey);

        String path = BelsatroSettings.getString(R.string.api_my_profile, appKey);

        String url = BelsatroUtil.api().makeApiUrl(path, params);

        builder.url(url)
                .get();
    }

    @Override
    public void handleSuccessResult(int resultCode, @Nullable JsonReader result) {
        BelsatroSettings.user().handleAuthApiResponseSync(result);
    }
}
