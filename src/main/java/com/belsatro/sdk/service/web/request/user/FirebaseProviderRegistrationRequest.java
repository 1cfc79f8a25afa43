/*
 * Registers or signs in a user by exchanging a Firebase token with the provider configured for the
 * current app. The provider key and Firebase project come from the stored app data. Without that
 * data or its studio profile, the builder is left with no URL or body. The token is posted as
 * JSON. A success body goes to the user settings' auth handler, with status 201 marking a new
 * user, while error bodies are collected as ErrorData for callers to read.
 */
package com.belsatro.sdk.service.web.request.user;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider registration request for firebase app
 */
public class FirebaseProviderRegistrationRequest extends BaseBelsatroRequest<JsonReader, JsonReader> {

    private final String providerToken;
    private boolean isNewUser = false;
    private final List<ErrorData> errorList = new ArrayList<>();

    /**
     * Provider registration request for firebase app
     *
     * @param token provider token
     */
    public FirebaseProviderRegistrationRequest(@NonNull String token) {
        super(new OkJsonReaderHandler(), new OkJsonReaderHandler());
        this.providerToken = token;
        setDeviceTokenUsed(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        // Reads the stored app data for the current app key.
        BelsatroAppData lastResult = BelsatroSDK.getBelsatroAppData(BelsatroSDK.getAppKey()).getData();
        if (lastResult == null || lastResult.getStudioAppProfile() == null) {
            return;
        }
        String key = lastResult.getStudioAppProfile().getProviderKey();
        String firebaseProject = lastResult.getStudioAppProfile().getFirebaseProject();

        // The provider key and the project fill the path template's two placeholders, in that
        // order.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_register_firebase_token_alt_provider, key, firebaseProject));

        JSONObject payload = new JSONObject();
        try {
            payload.put("provider", key);
            // Logged before the token is added so the token stays out of the log
            d("POST:\n%s", payload.toString(2));
            payload.put("firebase_token", providerToken);
        } catch (JSONException e) {
            // A JSON failure is only logged, so the request still goes out with whatever fields
            // were added before it.
            w(e, "Error making JSON");
        }

        RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);

        builder.url(url)
                .post(body);
    }

    public List<ErrorData> getErrorList() {
        return errorList;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    @Override
    public void handleErrorResult(int resultCode, @Nullable JsonReader errorResult) {
        if (errorResult != null) {
            // Errors accumulate across calls, since nothing in this class clears the list.
            errorList.addAll(ErrorData.readErrors(errorResult));
        }
    }

    @Override
    public void handleSuccessResult(int resultCode, @Nullable JsonReader result) {
        if (result != null) {
            // 201 marks a newly created account; any other success code, such as 200, is treated
            // as an existing user.
            isNewUser = resultCode == 201;
            BelsatroSettings.user().handleAuthApiResponseSync(result);
            if (!isNewUser) {
                // Only returning users get their shop purchase check reset.
                BelsatroSDK.shop().resetShopPurchaseCheck();
            }
        }
    }
}
