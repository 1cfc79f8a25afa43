package com.belsatro.sdk.service.settings;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.user.JwtTokenHelper;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import io.realm.Realm;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's identity on this device, kept in {@link BelsatroSettings#preferences()}: the access
 * and refresh tokens, the user key, the name and anonymous flag of the profile, and the device
 * secret. The profile itself is the BelsatroMyProfile row of the user key in the database.
 * <ul>
 * <li>Logged in: an access token and a user key are stored, whether the user is anonymous or
 * signed up.</li>
 * <li>Anonymous: not logged in, or the stored profile is anonymous.</li>
 * </ul>
 * An auth API response (registration, profile) is a JSON object holding the profile fields
 * (key, name, is_anonymous, image, city) and, when it renews them, "access_token" and
 * "refresh_token".
 */
public class BelsatroUserSettings {

    private static final String TAG = "C-UserSettings";

    private static final String ACCESS_TOKEN = "belsatro_user_access_token";
    private static final String REFRESH_TOKEN = "belsatro_user_refresh_token";
    private static final String USER_KEY = "belsatro_user_key";
    private static final String USER_NAME = "belsatro_user_name";
    private static final String IS_ANONYMOUS = "belsatro_user_is_anonymous";
    private static final String DEVICE_SECRET = "belsatro_device_secret";

    /**
     * An access token that expires within this time counts as expired already, so a request made
     * right after the check still carries a valid token.
     */
    private static final long TOKEN_EXPIRY_MARGIN_MS = 60_000L;

    private final List<BelsatroResultListener<BelsatroMyProfile>> userUpdateListeners = new CopyOnWriteArrayList<>();

    // ---- tokens ----

    public String getAccessToken() {
        return BelsatroSettings.preferences().loadString(ACCESS_TOKEN, null);
    }

    public void setAccessToken(@Nullable String accessToken) {
        BelsatroSettings.preferences().storeString(ACCESS_TOKEN, CTextUtils.isEmpty(accessToken) ? null : accessToken);
    }

    private String getRefreshToken() {
        return BelsatroSettings.preferences().loadString(REFRESH_TOKEN, null);
    }

    public void setRefreshToken(@Nullable String refreshToken) {
        BelsatroSettings.preferences().storeString(REFRESH_TOKEN, CTextUtils.isEmpty(refreshToken) ? null : refreshToken);
    }

    /**
     * Renews the session at start when its access token has expired:
     * <ul>
     * <li>not logged in: nothing (the caller logs in anonymously);</li>
     * <li>the token has not expired (a JWT whose "exp" is more than a minute away, or a token
     * without an expiry): nothing;</li>
     * <li>expired without a refresh token: {@link #logout()};</li>
     * <li>expired with a refresh token: the refresh token is sent to the server; its answer is
     * stored as an auth response (new tokens), and a refusal (400, 401, 403, 404) logs out. Other
     * failures keep the session for the next check.</li>
     * </ul>
     */
    public void checkAccessToken() {
        if (!isLoggedIn()) return;
        if (!isAccessTokenExpired(getAccessToken())) {
            QLog.d(TAG, "Access token is valid");
            return;
        }
        final String refreshToken = getRefreshToken();
        if (CTextUtils.isEmpty(refreshToken)) {
            QLog.w(TAG, "Access token expired and no refresh token: logging out");
            logout();
            return;
        }
        QLog.d(TAG, "Access token expired: refreshing");
        new RefreshAccessToken(getMyUserKey(), refreshToken).runRequest();
    }

    /**
     * True when the token is a JWT whose "exp" claim (seconds) is less than
     * {@link #TOKEN_EXPIRY_MARGIN_MS} away. Other tokens carry no expiry and count as valid.
     */
    private boolean isAccessTokenExpired(String accessToken) {
        if (CTextUtils.isEmpty(accessToken) || accessToken.split("\\.").length != 3) return false;
        JwtTokenHelper helper = new JwtTokenHelper();
        helper.decodeToken(accessToken);
        long expiresAtSeconds = helper.getPayload().optLong("exp", 0L);
        if (expiresAtSeconds <= 0) return false;
        long now = BelsatroUtil.time().getDateNow().getTime();
        return expiresAtSeconds * 1000L - TOKEN_EXPIRY_MARGIN_MS <= now;
    }

    // ---- identity ----

    /**
     * The logged-in user's key, or null when nobody is logged in.
     */
    @Nullable
    public String getMyUserKey() {
        return BelsatroSettings.preferences().loadString(USER_KEY, null);
    }

    /**
     * True when a user identity exists: an access token and a user key, anonymous or not.
     */
    public boolean isLoggedIn() {
        return !CTextUtils.isEmpty(getAccessToken()) && !CTextUtils.isEmpty(getMyUserKey());
    }

    /**
     * True when no signed-up user is logged in: nobody is logged in, or the profile is anonymous.
     */
    public boolean isAnonymous() {
        return !isLoggedIn() || BelsatroSettings.preferences().loadBoolean(IS_ANONYMOUS, true);
    }

    /**
     * The name of the logged-in user's profile; null when unknown.
     */
    @Nullable
    public String getFullName() {
        return BelsatroSettings.preferences().loadString(USER_NAME, null);
    }

    /**
     * This device's secret: random, made on first use and kept across logouts (requests that
     * send the device token carry it; web apps get JWTs signed with it).
     */
    public synchronized String getDeviceSecret() {
        String secret = BelsatroSettings.preferences().loadString(DEVICE_SECRET, null);
        if (CTextUtils.isEmpty(secret)) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            secret = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            BelsatroSettings.preferences().storeString(DEVICE_SECRET, secret);
        }
        return secret;
    }

    // ---- profile ----

    /**
     * The stored profile of the logged-in user in the given realm (managed), or null.
     */
    @Nullable
    public BelsatroMyProfile getMyProfile(Realm realm) {
        final String userKey = getMyUserKey();
        if (userKey == null) return null;
        return realm.where(BelsatroMyProfile.class).equalTo("key", userKey).findFirst();
    }

    /**
     * Makes the profile the logged-in user's: its key, name and anonymous flag are stored and the
     * user-update listeners get it on the UI thread. The profile is not written to the database
     * here; callers store it (they call this inside their transactions). Null is ignored.
     */
    public void updateMyProfile(@Nullable BelsatroMyProfile profile) {
        if (profile == null) return;
        if (!CTextUtils.isEmpty(profile.getKey())) {
            BelsatroSettings.preferences().storeString(USER_KEY, profile.getKey());
        }
        BelsatroSettings.preferences().storeString(USER_NAME, profile.getFullName());
        BelsatroSettings.preferences().storeBoolean(IS_ANONYMOUS, profile.isAnonymous());
        notifyUserUpdate(profile);
    }

    /**
     * The listener gets the profile each time it changes, null on logout. Adding it again changes
     * nothing.
     */
    public void onUserUpdate(BelsatroResultListener<BelsatroMyProfile> listener) {
        if (listener != null && !userUpdateListeners.contains(listener)) userUpdateListeners.add(listener);
    }

    public void removeOnUserUpdateListener(BelsatroResultListener<BelsatroMyProfile> listener) {
        userUpdateListeners.remove(listener);
    }

    private void notifyUserUpdate(@Nullable BelsatroMyProfile profile) {
        for (BelsatroResultListener<BelsatroMyProfile> listener : userUpdateListeners) {
            BelsatroWorkService.runOnUiThread(() -> listener.onResult(profile));
        }
    }

    /**
     * Stores an auth API response, waiting for the database: non-empty "access_token" and
     * "refresh_token" replace the stored ones; a response with a "key" is stored as the user's
     * profile (BelsatroMyProfile, stamped now) and made current with
     * {@link #updateMyProfile(BelsatroMyProfile)}. Null or unreadable responses change nothing.
     * Must not be called from inside database work.
     */
    public void handleAuthApiResponseSync(@Nullable JsonReader response) {
        if (response == null) return;

        final JsonObject json;
        try {
            JsonElement element = JsonParser.parseReader(response);
            if (!element.isJsonObject()) {
                QLog.w(TAG, "Auth response is not a JSON object");
                return;
            }
            json = element.getAsJsonObject();
        } catch (RuntimeException e) {
            QLog.w(e, TAG, "Could not read auth response");
            return;
        }

        final String accessToken = getString(json, "access_token");
        if (!CTextUtils.isEmpty(accessToken)) setAccessToken(accessToken);
        final String refreshToken = getString(json, "refresh_token");
        if (!CTextUtils.isEmpty(refreshToken)) setRefreshToken(refreshToken);

        if (CTextUtils.isEmpty(getString(json, "key"))) return;

        final BelsatroMyProfile profile;
        try {
            profile = BelsatroRealm.getGsonParser().fromJson(json, BelsatroMyProfile.class);
        } catch (RuntimeException e) {
            QLog.w(e, TAG, "Could not read profile of auth response");
            return;
        }
        profile.setInternalUpdateTime(new Date());
        BelsatroRealmHelper.transaction(realm -> realm.copyToRealmOrUpdate(profile)).runTransactionSync();
        updateMyProfile(profile);
    }

    @Nullable
    private static String getString(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * Ends the session: tokens, user key, name and anonymous flag are cleared, the stored profiles
     * are deleted and the user-update listeners get null. The device secret stays.
     */
    public void logout() {
        QLog.i(TAG, "logout: %s", getMyUserKey());
        BelsatroSettings.preferences().storeString(ACCESS_TOKEN, null);
        BelsatroSettings.preferences().storeString(REFRESH_TOKEN, null);
        BelsatroSettings.preferences().storeString(USER_KEY, null);
        BelsatroSettings.preferences().storeString(USER_NAME, null);
        BelsatroSettings.preferences().storeBoolean(IS_ANONYMOUS, true);

        BelsatroRealmHelper.transaction(realm -> {
            realm.where(BelsatroMyProfile.class).findAll().deleteAllFromRealm();
        }).runTransactionAsync();

        notifyUserUpdate(null);
    }

    /**
     * Sends the stored profile of the logged-in user to the server (PUT api_my_profile); the
     * server's answer is stored as an auth response. Nothing is sent when nobody is logged in or
     * no profile is stored.
     */
    public void updateProfileToServer() {
        final String userKey = getMyUserKey();
        if (!isLoggedIn()) return;
        BelsatroRealmHelper.read(realm -> {
            BelsatroMyProfile profile = getMyProfile(realm);
            return profile != null ? BelsatroRealm.getGsonParser().toJson(realm.copyFromRealm(profile)) : null;
        }).onResult(profileJson -> {
            if (profileJson != null) new UpdateMyProfile(userKey, profileJson).runRequest();
        }).runTransactionAsync();
    }

    // ---- requests ----

    /**
     * Exchanges the refresh token for new tokens (POST api_refresh_token).
     */
    private static class RefreshAccessToken extends BaseBelsatroRequest<JsonReader, Response> {

        private final String userKey;
        private final String refreshToken;

        RefreshAccessToken(String userKey, String refreshToken) {
            super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
            this.userKey = userKey;
            this.refreshToken = refreshToken;
            setAuthEnabled(false);
            setDeviceTokenUsed(true);
            setShouldSkipIfAlreadyOngoing(true);
        }

        @Override
        public void setupRequest(Request.Builder builder) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("user_key", userKey);
                payload.put("refresh_token", refreshToken);
            } catch (JSONException e) {
                QLog.w(e, TAG, "Error making refresh JSON");
            }
            String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getContext().getString(R.string.api_refresh_token));
            builder.url(url).post(RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON));
        }

        @Override
        public void handleSuccessResult(int resultCode, @Nullable JsonReader result) {
            BelsatroSettings.user().handleAuthApiResponseSync(result);
        }

        @Override
        public void handleErrorResult(int resultCode, @Nullable Response result) {
            // The server refused the refresh token: the session cannot be renewed.
            if (resultCode == 400 || resultCode == 401 || resultCode == 403 || resultCode == 404) {
                BelsatroSettings.user().logout();
            }
        }
    }

    /**
     * Sends the profile JSON to the server (PUT api_my_profile).
     */
    private static class UpdateMyProfile extends BaseBelsatroRequest<JsonReader, Response> {

        private final String userKey;
        private final String profileJson;

        UpdateMyProfile(String userKey, String profileJson) {
            super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
            this.userKey = userKey;
            this.profileJson = profileJson;
            setAuthEnabled(true);
        }

        @Override
        public void setupRequest(Request.Builder builder) {
            String path = BelsatroSettings.getContext().getString(R.string.api_my_profile, userKey);
            builder.url(BelsatroUtil.api().makeApiUrl(path))
                    .put(RequestBody.create(profileJson, OkCommand.MEDIA_TYPE_JSON));
        }

        @Override
        public void handleSuccessResult(int resultCode, @Nullable JsonReader result) {
            BelsatroSettings.user().handleAuthApiResponseSync(result);
        }

        @Override
        public void handleErrorResult(int resultCode, @Nullable Response result) {
            QLog.w(TAG, "Profile update failed: %s", resultCode);
        }
    }
}
