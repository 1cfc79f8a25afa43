// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not served): an account of
// the in-memory FirebaseAuth. Its ID token is a JWT with Firebase's claims (user_id / sub, email,
// iat, exp one hour later) but unsigned ("alg": "none"), since no Firebase project signs it here; the
// same token is given until it is within five minutes of expiry or a refresh is forced, as Firebase
// does.
package com.google.firebase.auth;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseUser {

    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final long REFRESH_MARGIN_SECONDS = 300;

    private final String uid;
    private final String email;
    private String token;
    private long tokenExpirySeconds;

    FirebaseUser(@NonNull String uid, @NonNull String email) {
        this.uid = uid;
        this.email = email;
    }

    @NonNull
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        synchronized (this) {
            long now = System.currentTimeMillis() / 1000;
            if (forceRefresh || token == null || now >= tokenExpirySeconds - REFRESH_MARGIN_SECONDS) {
                tokenExpirySeconds = now + TOKEN_LIFETIME_SECONDS;
                token = makeToken(now, tokenExpirySeconds);
            }
            return Tasks.forResult(new GetTokenResult(token));
        }
    }

    private String makeToken(long issuedAt, long expiry) {
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject claims = new JSONObject()
                    .put("user_id", uid)
                    .put("sub", uid)
                    .put("email", email)
                    .put("iat", issuedAt)
                    .put("exp", expiry)
                    .put("firebase", new JSONObject().put("sign_in_provider", "password"));
            return encode(header) + "." + encode(claims) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
