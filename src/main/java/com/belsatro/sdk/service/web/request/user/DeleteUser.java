/*
 * Sends an authenticated HTTP DELETE for the signed-in user's account. The user key is read from
 * settings when the object is built, and it goes into both the path and the "u" query parameter.
 * Response bodies are handed to the base request's JSON reader and simple response handlers. Of
 * the result callbacks, only the error handler does anything here: it logs the error response when
 * one is present.
 */
package com.belsatro.sdk.service.web.request.user;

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

public class DeleteUser extends BaseBelsatroRequest<JsonReader, Response> {

    private final String userKey;
    private final String firebaseToken;

    private static final String OLD_CREDENTIALS = "CREDENTIAL_TOO_OLD_LOGIN_AGAIN";
    private boolean isCredentialsOld = false;

    public DeleteUser() {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.firebaseToken = null;
        // The key is captured at construction, so a request built before a login change still
        // targets the user who was signed in then.
        this.userKey = BelsatroSettings.user().getMyUserKey(); //Get user key
        setAuthEnabled(true);
    }

    public DeleteUser(@Nullable String firebaseToken) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.firebaseToken = firebaseToken;
        this.userKey = BelsatroSettings.user().getMyUserKey(); //Get user key
        setAuthEnabled(true);
    }

    @Override
    public void handleErrorResult(int resultCode, @Nullable Response errorResult) {
        if (errorResult != null) {
            d("errorResult: %s", errorResult.toString());
        }
    }

    @Override
    public void handleSuccessResult(int resultCode, @Nullable JsonReader result) {

    }

    @Override
    public void onError(int resultCode, @Nullable Response errorResult) {

    }

    @Override
    public void onSuccess(int resultCode, @Nullable Response result) {

    }

    @Override
    public void setupRequest(Request.Builder builder) {

        HashMap<String, String> params = new HashMap<>();
        // The same user key fills the path template in the next step and this "u" query parameter.
        params.put("u", userKey);

        String path = BelsatroSettings.getString(R.string.api_delete_user, userKey);

        String url = BelsatroUtil.api().makeApiUrl(path, params);
        // OkHttp's no-argument delete() sends an empty body; this header labels it as JSON.
        builder.addHeader("Content-Type", "application/json");
        builder.url(url)
                .delete();
    }

    public boolean isCredentialsOld() {
        return isCredentialsOld;
    }
}
