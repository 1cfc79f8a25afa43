// Stand-in for the app's backend, on this machine: signs and checks the access tokens (HS256 JWTs)
// and makes the random refresh tokens and keys. Not the real backend's code.
package com.belsatro.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HS256 JWTs signed with a secret made when the server starts, so tokens of an earlier run are
 * refused (the app then renews or logs in again).
 */
final class Tokens {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final byte[] secret = new byte[32];

    Tokens() {
        RANDOM.nextBytes(secret);
    }

    /** A random url-safe string of the given number of bytes. */
    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return B64.encodeToString(b);
    }

    /** A random key with a prefix, e.g. "u-3f9a1c0d2b7e". */
    static String key(String prefix) {
        byte[] b = new byte[6];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder(prefix);
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** An access token for the user that expires after the given seconds. */
    String accessToken(String userKey, long ttlSeconds) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject payload = new JsonObject();
        payload.addProperty("user_key", userKey);
        payload.addProperty("iat", now);
        payload.addProperty("exp", now + ttlSeconds);
        String head = B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = B64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + sign(head + "." + body);
    }

    /** The user key of a valid, unexpired access token; null otherwise. */
    String userOf(String token) {
        JsonObject payload = payload(token);
        if (payload == null || !sign(token.substring(0, token.lastIndexOf('.'))).equals(token.substring(token.lastIndexOf('.') + 1))) return null;
        if (!payload.has("exp") || payload.get("exp").getAsLong() <= System.currentTimeMillis() / 1000) return null;
        return payload.has("user_key") ? payload.get("user_key").getAsString() : null;
    }

    /** The payload of any JWT, unchecked; null when the text is not one. */
    static JsonObject payload(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** HMAC-SHA256 of the text with the server secret, base64url. */
    String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return B64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A short stable id made from a text (SHA-256, hex). */
    static String hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 8; i++) s.append(String.format("%02x", d[i]));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
