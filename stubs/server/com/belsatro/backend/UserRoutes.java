// Stand-in for the app's backend, on this machine: login (anonymous, code, Firebase token), token
// renewal, the profile, the user's images and uploaded files.
package com.belsatro.backend;

import static com.belsatro.backend.Store.bool;
import static com.belsatro.backend.Store.obj;
import static com.belsatro.backend.Store.of;
import static com.belsatro.backend.Store.str;

import com.belsatro.backend.BackendServer.ApiError;
import com.belsatro.backend.BackendServer.Call;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

/** Users: registration and tokens, profile, account deletion, images, file storage. */
final class UserRoutes {

    private final Store store;
    /** Uploaded files (not images) by file key: {key, file_name, _owner, _type} and their bytes. */
    private final Map<String, JsonObject> files = new HashMap<>();
    private final Map<String, byte[]> fileBytes = new HashMap<>();

    UserRoutes(Store store) {
        this.store = store;
    }

    void register(BackendServer s) {
        s.route("POST", "/api/provider/{key}/register/anonymous", this::registerAnonymous);
        s.route("POST", "/api/provider/{key}/register/code", this::registerCode);
        s.route("POST", "/api/provider/{key}/register/firebase/{project}", this::registerFirebase);
        s.route("POST", "/api/user/refresh_token", this::refresh);
        s.route("GET", "/api/user/images", this::myImages);
        s.route("POST", "/api/user/images", this::upload);
        s.route("GET", "/api/user/{key}/profile", (c, m) -> c.json(200, store.authResponse(me(c, m), false)));
        s.route("PUT", "/api/user/{key}/profile", this::updateProfile);
        s.route("DELETE", "/api/user/{key}", this::deleteUser);
        s.route("PUT", "/api/image/{key}", this::updateImage);
        s.route("DELETE", "/api/image/{key}", (c, m) -> {
            ownImage(c, m.group(1));
            store.table("images").remove(m.group(1));
            store.imageBytes.remove(m.group(1));
            c.json(200, new JsonObject());
        });
        s.route("POST", "/api/file/upload_url", this::uploadUrl);
        s.route("PUT", "/storage/{key}", this::storeFile);
        s.route("GET", "/storage/{key}", (c, m) -> {
            JsonObject file = signedFile(c, m.group(1));
            if (!fileBytes.containsKey(m.group(1))) throw new ApiError(404, 404, "Not found", "Nothing uploaded yet");
            c.bytes(200, str(file, "_type"), fileBytes.get(m.group(1)));
        });
        s.route("DELETE", "/api/file/{key}", (c, m) -> {
            JsonObject file = files.get(m.group(1));
            if (file == null) throw new ApiError(404, 404, "Not found", "No file " + m.group(1));
            if (!str(store.needUser(c), "key").equals(str(file, "_owner"))) throw new ApiError(403, 403, "Forbidden", "Not your file");
            files.remove(m.group(1));
            fileBytes.remove(m.group(1));
            c.json(200, new JsonObject());
        });
    }

    /** An uploaded file of the user, with its bytes; for survey answers. */
    boolean isUploadedBy(String fileKey, String userKey) {
        JsonObject file = files.get(fileKey);
        return file != null && userKey.equals(str(file, "_owner")) && fileBytes.containsKey(fileKey);
    }

    // ---- registration ----

    /** The app whose studio profile has this provider key; 404 when none. */
    private JsonObject provider(String providerKey, JsonObject body) {
        for (JsonObject app : store.table("apps").values()) {
            JsonObject profile = obj(app, "studio_app_profile");
            if (providerKey.equals(str(profile, "provider_key"))) {
                if (body.has("provider") && !providerKey.equals(str(body, "provider"))) {
                    throw new ApiError(400, 400, "Bad request", "provider does not match the path");
                }
                return profile;
            }
        }
        throw new ApiError(404, 404, "Unknown provider", "No login provider " + providerKey);
    }

    private void registerAnonymous(Call c, Matcher m) throws Exception {
        provider(m.group(1), c.json());
        JsonObject user = store.newUser(null, true);
        JsonObject out = store.authResponse(user, true);
        c.json(201, out);
    }

    /**
     * A login code of the codes table: a code already used (or given to a seeded user) logs that
     * user in (200); a fresh one makes a user (201), or makes the logged-in anonymous user a
     * signed-up one, keeping the user's votes and images.
     */
    private void registerCode(Call c, Matcher m) throws Exception {
        JsonObject body = c.json();
        provider(m.group(1), body);
        String code = str(body, "code");
        JsonObject entry = store.row("codes", code);
        if (entry == null) throw new ApiError(400, 460, "Wrong code", "The code is not valid");
        JsonObject user = store.row("users", str(entry, "user_key"));
        if (user != null) {
            c.json(200, store.authResponse(user, true));
            return;
        }
        JsonObject current = store.user(c);
        if (current != null && bool(current, "is_anonymous")) {
            user = current;
            user.addProperty("is_anonymous", false);
            user.addProperty("name", str(entry, "name"));
        } else {
            user = store.newUser(str(entry, "name"), false);
        }
        entry.addProperty("user_key", str(user, "key"));
        c.json(201, store.authResponse(user, true));
    }

    /**
     * A Firebase ID token: its user_id (or sub) names the account; its signature can't be checked
     * here (no Firebase keys), its expiry is. A token that is no JWT is taken as the id itself.
     */
    private void registerFirebase(Call c, Matcher m) throws Exception {
        JsonObject body = c.json();
        JsonObject profile = provider(m.group(1), body);
        if (!m.group(2).equals(str(profile, "firebase_project"))) {
            throw new ApiError(404, 404, "Unknown project", "No Firebase project " + m.group(2));
        }
        String token = str(body, "firebase_token");
        if (token == null || token.isEmpty()) throw errors(400, "Missing token", "firebase_token is empty");
        JsonObject claims = Tokens.payload(token);
        String uid = token;
        String name = null;
        if (claims != null) {
            uid = str(claims, "user_id") != null ? str(claims, "user_id") : str(claims, "sub");
            name = str(claims, "name") != null ? str(claims, "name") : str(claims, "email");
            long exp = Store.num(claims, "exp");
            if (uid == null) throw errors(400, "Bad token", "The token names no user");
            if (exp > 0 && exp <= System.currentTimeMillis() / 1000) throw errors(401, "Token expired", "Sign in again");
        }
        for (JsonObject user : store.table("users").values()) {
            if (uid.equals(str(user, "_firebase_uid"))) {
                c.json(200, store.authResponse(user, true));
                return;
            }
        }
        JsonObject user = store.newUser(name, false);
        user.addProperty("_firebase_uid", uid);
        c.json(201, store.authResponse(user, true));
    }

    /** The {"errors": [...]} form of a refusal, as the Firebase login reads it. */
    private static ApiError errors(int code, String title, String description) {
        return new ApiError(400, code, title, description) {
            @Override
            JsonObject toJson() {
                JsonArray list = new JsonArray();
                list.add(super.toJson().get("error"));
                return of("errors", list);
            }
        };
    }

    private void refresh(Call c, Matcher m) throws Exception {
        JsonObject body = c.json();
        String userKey = store.refreshTokens.get(str(body, "refresh_token"));
        JsonObject user = store.row("users", userKey);
        if (user == null || !userKey.equals(str(body, "user_key"))) {
            throw new ApiError(401, 441, "Session ended", "Unknown refresh token");
        }
        store.refreshTokens.remove(str(body, "refresh_token"));
        c.json(200, store.authResponse(user, true));
    }

    // ---- profile ----

    /** The logged-in user, who must be the user of the path. */
    private JsonObject me(Call c, Matcher m) {
        JsonObject user = store.needUser(c);
        if (!str(user, "key").equals(Call.decode(m.group(1)))) throw new ApiError(403, 403, "Forbidden", "Not your account");
        return user;
    }

    /** Takes name, gender, birthday, image and city (a city of the cities table) from the profile JSON. */
    private void updateProfile(Call c, Matcher m) throws Exception {
        JsonObject user = me(c, m);
        JsonObject body = c.json();
        for (String field : new String[]{"name", "gender", "birthday"}) {
            if (body.has(field)) user.add(field, body.get(field));
        }
        JsonObject image = obj(body, "image");
        if (image != null && store.row("images", str(image, "key")) != null) user.add("image", of("key", str(image, "key")));
        JsonObject city = obj(body, "city");
        if (city != null) user.add("city", store.need("cities", str(city, "uuid"), "city").deepCopy());
        c.json(200, store.authResponse(user, false));
    }

    /** The account, its tokens, images and files go; its votes stay counted. */
    private void deleteUser(Call c, Matcher m) {
        JsonObject user = me(c, m);
        String key = str(user, "key");
        store.table("users").remove(key);
        store.refreshTokens.values().removeIf(key::equals);
        store.table("images").values().removeIf(image -> key.equals(str(image, "_owner")));
        files.values().removeIf(file -> key.equals(str(file, "_owner")));
        c.json(200, new JsonObject());
    }

    // ---- images ----

    /** The user's images, newest first, a page at a time: {"images": [...], "next_token"}. */
    private void myImages(Call c, Matcher m) {
        String key = str(store.needUser(c), "key");
        List<JsonElement> mine = new ArrayList<>();
        for (JsonObject image : store.where("images", "_owner", key)) mine.add(store.render(image, null, null, 0));
        Collections.reverse(mine);
        JsonObject out = new JsonObject();
        out.add("images", ContentRoutes.page(mine, Store.offset(c.query.get("next")), out, "next_token"));
        c.json(200, out);
    }

    /** A multipart upload: the "image" part (any picture ImageIO reads) and "title"/"description". */
    private void upload(Call c, Matcher m) throws Exception {
        String owner = str(store.needUser(c), "key");
        Map<String, Part> parts = multipart(c);
        Part file = parts.get("image");
        BufferedImage picture = file != null ? ImageIO.read(new ByteArrayInputStream(file.data)) : null;
        if (picture == null) throw new ApiError(400, 400, "Not an image", "The image part is missing or unreadable");
        JsonObject image = of("key", Tokens.key("img-u-"),
                "title", parts.containsKey("title") ? parts.get("title").text() : null,
                "description", parts.containsKey("description") ? parts.get("description").text() : null,
                "ratio", Math.round(1000.0 * picture.getWidth() / picture.getHeight()) / 1000.0,
                "alpha", picture.getColorModel().hasAlpha(),
                "_owner", owner, "_type", file.type != null ? file.type : "image/jpeg");
        store.table("images").put(str(image, "key"), image);
        store.imageBytes.put(str(image, "key"), file.data);
        c.json(201, store.render(image, null, null, 0));
    }

    /** An image of the logged-in user; 404 unknown, 403 someone else's. */
    private JsonObject ownImage(Call c, String key) {
        JsonObject user = store.needUser(c);
        JsonObject image = store.need("images", key, "image");
        if (!str(user, "key").equals(str(image, "_owner"))) throw new ApiError(403, 403, "Forbidden", "Not your image");
        return image;
    }

    private void updateImage(Call c, Matcher m) throws Exception {
        JsonObject image = ownImage(c, m.group(1));
        JsonObject body = c.json();
        if (body.has("title")) image.add("title", body.get("title"));
        if (body.has("description")) image.add("description", body.get("description"));
        c.json(200, store.render(image, null, null, 0));
    }

    // ---- files ----

    private void uploadUrl(Call c, Matcher m) throws Exception {
        String owner = str(store.needUser(c), "key");
        String name = str(c.json(), "file_name");
        if (name == null || name.isBlank()) throw new ApiError(400, 400, "Bad request", "No file_name");
        String key = Tokens.key("file-");
        files.put(key, of("key", key, "file_name", name, "_owner", owner));
        String url = c.baseUrl() + "/storage/" + key + "?sig=" + store.tokens.sign(key);
        c.json(200, of("upload_url", url, "file_key", key, "file_name", name));
    }

    /** The file of a storage url, whose sig must be the server's. */
    private JsonObject signedFile(Call c, String key) {
        JsonObject file = files.get(key);
        if (file == null || !store.tokens.sign(key).equals(c.query.get("sig"))) {
            throw new ApiError(403, 403, "Forbidden", "Not a valid storage url");
        }
        return file;
    }

    private void storeFile(Call c, Matcher m) throws Exception {
        JsonObject file = signedFile(c, m.group(1));
        fileBytes.put(m.group(1), c.body());
        String type = c.header("Content-Type");
        file.addProperty("_type", type != null ? type : "application/octet-stream");
        c.json(200, of("file_key", m.group(1), "size", c.body().length));
    }

    // ---- multipart ----

    private record Part(String type, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, Part> multipart(Call c) throws Exception {
        String contentType = String.valueOf(c.header("Content-Type"));
        int b = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/") || b < 0) throw new ApiError(400, 400, "Bad request", "Not a multipart body");
        byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = c.body();
        Map<String, Part> parts = new HashMap<>();
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2; // past the boundary and its CRLF
            int next = indexOf(body, boundary, start);
            if (next < 0 || start >= body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2); // minus the CRLF before the boundary
            String name = null;
            String type = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    int n = line.indexOf("name=\"");
                    if (n >= 0) name = line.substring(n + 6, line.indexOf('"', n + 6));
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name != null) parts.put(name, new Part(type, data));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
