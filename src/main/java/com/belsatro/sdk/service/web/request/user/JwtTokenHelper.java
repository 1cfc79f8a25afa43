/*
 * Builds, decodes and checks JSON Web Tokens signed with HMAC-SHA256, using Android Base64 in
 * URL-safe form without padding or line breaks. Header and payload are held as JSON objects and
 * edited through put/remove helpers. getToken joins them into "header.payload.signature" using the
 * stored secret. decodeToken splits an existing token and replaces header and payload with its
 * decoded parts, and isValid recomputes the signature of the stored token string. JSON and crypto
 * errors during building, decoding and editing are logged rather than thrown.
 */
package com.belsatro.sdk.service.web.request.user;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.belsatro.sdk.service.log.QLog;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to make JWT (JSON web token).
 */
public class JwtTokenHelper {
    private static final String TAG = "C-JwtTokenHelper";

    /**
     * JWT header data.
     */
    private JSONObject header;
    /**
     * JWT payload data.
     */
    private JSONObject payload;
    /**
     * Key used to sign the payload and header.
     */
    private String secret;
    /**
     * Last built or decoded token string; getToken overwrites it on every successful build.
     */
    private String token;

    /**
     * Stores the token without decoding it, so header and payload stay empty until decodeToken is
     * called.
     */
    public JwtTokenHelper(String token, String secret) {
        this.token = token;
        this.secret = secret;
        this.header = new JSONObject();
        this.payload = new JSONObject();
    }


    /**
     * Keeps the given JSON objects by reference, so later edits here also change the caller's
     * objects.
     */
    public JwtTokenHelper(JSONObject header, JSONObject payload, String secret) {
        this.payload = new JSONObject();
        this.header = header;
        this.payload = payload;
        this.secret = secret;
    }

    /**
     * If the header parses but the payload does not, the parsed header is kept and the payload
     * stays an empty object.
     */
    public JwtTokenHelper(String headerJson, String payloadJson, String secret) {
        this.header = new JSONObject();
        this.payload = new JSONObject();
        try {
            this.header = new JSONObject(headerJson);
            this.payload = new JSONObject(payloadJson);
        } catch (JSONException e) {
            QLog.w(e, TAG, "Error creating JWT Token");
        }
        this.secret = secret;
    }

    public JwtTokenHelper(String secret) {
        this.header = new JSONObject();
        this.payload = new JSONObject();
        this.secret = secret;
    }

    public JwtTokenHelper() {
        this.header = new JSONObject();
        this.payload = new JSONObject();
        this.secret = null;
    }

    private String signToHMacBase64(String payload, String secret) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac sha256Mac = Mac.getInstance("HmacSHA256");
        // The key bytes are the UTF-8 encoding of the secret string.
        SecretKey secretKey = new SecretKeySpec(getBytes(secret), "HmacSHA256");
        sha256Mac.init(secretKey);
        byte[] rawHmac = sha256Mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));

        // The signature uses the same URL-safe flags as the other two segments.
        return Base64.encodeToString(rawHmac, getEncodingFlags());
    }

    private byte[] getBytes(JSONObject jsonObject) {
        // JSONObject.toString gives compact JSON with no whitespace, and those are the bytes that
        // get encoded and signed.
        return getBytes(jsonObject.toString());
    }

    private byte[] getBytes(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    private String buildToken(String secret) throws NoSuchAlgorithmException, InvalidKeyException {
        String encodedHeader = Base64.encodeToString(getBytes(header), getEncodingFlags());
        String encodePayload = Base64.encodeToString(getBytes(payload), getEncodingFlags());

        // The signing input is the two encoded segments joined by a dot, as JWT requires.
        String c = encodedHeader + "." + encodePayload;

        String signature = signToHMacBase64(c, secret);

        String token = c + "." + signature;


        return token;
    }

    private int getEncodingFlags() {
        // '+' and '/' become '-' and '_', trailing '=' is dropped and no newlines are inserted;
        // for example "ab+/cw==" becomes "ab-_cw".
        return Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    }

    public void decodeToken(String token) {
        this.token = token;

        // The dot is escaped because split takes a regular expression. A token with fewer than two
        // dots fails at split[1], and that failure is caught and logged with header and payload
        // unchanged.
        String[] split = token.split("\\.");
        try {
            // Only the first two segments are decoded; the signature is not checked here.
            byte[] headerBytes = android.util.Base64.decode(split[0], getEncodingFlags());
            byte[] payloadBytes = android.util.Base64.decode(split[1], getEncodingFlags());

            String headerJson = new String(headerBytes, Charset.forName("UTF-8"));
            String payloadJson = new String(payloadBytes, Charset.forName("UTF-8"));

            // If the header parses and the payload does not, only the header has been replaced.
            this.header = new JSONObject(headerJson);
            this.payload = new JSONObject(payloadJson);
        } catch (Exception e) {
            QLog.e(e, TAG, "Error decoding JWT header and payload");
        }

    }

    public void editHeader(String key, String value) {
        try {
            // A null value removes the key instead of storing null.
            if (value == null) {
                header.remove(key);
                return;
            }
            header.put(key, value);
        } catch (JSONException e) {
            QLog.w(e, TAG, "Error adding header key[%s] value[%s]", key, value);
        }
    }

    public void editPayload(String key, String value) {
        try {
            if (value == null) {
                payload.remove(key);
                return;
            }
            payload.put(key, value);
        } catch (JSONException e) {
            QLog.w(e, TAG, "Error adding payload key[%s] value[%s]", key, value);
        }
    }

    /**
     * Stores a JSON number rather than a string, so editPayload("n", 42L) writes 42 without
     * quotes.
     */
    public void editPayload(String key, @Nullable Long value) {
        try {
            if (value == null) {
                payload.remove(key);
                return;
            }
            payload.put(key, value);
        } catch (JSONException e) {
            QLog.w(e, TAG, "Error adding payload key[%s] value[%s]", key, value);
        }
    }

    public JSONObject getHeader() {
        return header;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getSecret() {
        return secret;
    }

    public String getToken() {
        try {
            // Rebuilt from the current header, payload and secret on each call; if signing fails,
            // the previous token string is returned.
            this.token = buildToken(this.secret);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            QLog.w(e, TAG, "Error building JWT token");
        }
        return token;
    }

    public boolean isValid() {
        // Checks the token stored by the token constructor, decodeToken or getToken, not one
        // rebuilt from the current header and payload.
        String[] split = this.token.split("\\.");

        String ch = split[0] + "." + split[1];
        String givenSig = split[2];
        String ownSig = null;
        try {
            ownSig = signToHMacBase64(ch, this.secret);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        // A signing failure leaves ownSig null, so the comparison returns false.
        return givenSig.equals(ownSig);
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
