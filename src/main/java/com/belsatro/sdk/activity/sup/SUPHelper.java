/*
 * Collects a user's post input (text, video url, images and push settings) together with an
 * article template in JSON, and builds an article from them. Each build loads the user's profile
 * through withMyProfile, then fillArticle deep-copies the template, drops top-level "thumbnail"
 * fields whose input is empty, and fillFieldValues fills the rest from the profile and the input,
 * going down through nested "fields". Results arrive through listeners, with null when no template
 * is set. Filling a "user_name" field also sets authorName, which getArticleJson later uses in the
 * title.
 */
package com.belsatro.sdk.activity.sup;

import android.text.TextUtils;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

class SUPHelper {
    /**
     * Template that setArticleJson stores as given; builds work on deep copies, so the template
     * itself stays unchanged.
     */
    public JsonObject articleJson;

    public String text;
    public String videoUrl;
    /**
     * Final list whose contents setImages replaces, so getImages returns the live list, not a
     * snapshot.
     */
    public final ArrayList<BelsatroImageData> images = new ArrayList<>();

    /**
     * Set as a side effect of filling a "user_name" field; stays null until then.
     */
    public String authorName = null;

    public String pushDescription;
    public String pushImage;
    public boolean send = false;

    public SUPHelper() {}

    public void getArticle(BelsatroResultListener<BelsatroArticleData> listener) {
        // The cast picks the JsonObject listener type. fillArticle may pass null, and that null
        // goes to BelsatroArticleData.read.
        withMyProfile((BelsatroResultListener<JsonObject>) articleJson -> listener.onResult(BelsatroArticleData.read(articleJson)));
    }

    public void getArticleJson(BelsatroResultListener<JsonObject> listener) {
        // fillArticle runs before this lambda, so authorName already reflects this build's
        // "user_name" field, if there is one.
        withMyProfile((BelsatroResultListener<JsonObject>) article -> {
            JsonObject json = null;
            if (article != null) {
                // A copy, so adding the title below does not change the article passed to the
                // listener.
                json = article.deepCopy();
            }
            if (json != null) {
                JsonElement titleElement = json.get("title");
                String title = "";
                if (titleElement != null) {
                    title = titleElement.getAsString();
                }
                // Title format: "<title> <user name>: <text>"
                String name = authorName == null ? BelsatroSettings.user().getFullName() : authorName;
                json.addProperty("title", title + " " + name + ": " + text);
            }

            listener.onResult(json);
        });
    }

    public List<BelsatroImageData> getImages() {
        return images;
    }

    public String getPushDescription() {
        return pushDescription;
    }

    public String getPushImage() {
        return pushImage;
    }

    public boolean getSend() {
        return send;
    }

    public String getText() {
        return text;
    }

    /**
     * Stores the template and logs the input kind of every field in its "thumbnail" array, nested
     * ones included.
     */
    public void setArticleJson(JsonObject articleJson) {
        this.articleJson = articleJson;
        if (articleJson != null) {

            JsonElement thumbnailField = articleJson.get("thumbnail");
            for (JsonElement field : thumbnailField.getAsJsonArray()) {
                logField(field);
            }
        }
    }

    /**
     * Logging only: records which fields take image, video or text input, then does the same for
     * each child in "fields". Other input values are not logged.
     */
    public static void logField(JsonElement fieldElement) {
        JsonObject field = fieldElement.getAsJsonObject();
        if (field == null) return;

        if (field.has("custom_data")) {
            JsonObject cd = field.get("custom_data").getAsJsonObject();
            JsonElement input = cd.get("belsatro_sup_input");
            if (input != null) {
                switch (input.getAsString()) {
                    case "images" -> QLog.d("SUPHelper", "field[%s] isImages=true", field.get("id"));
                    case "video" -> QLog.d("SUPHelper", "field[%s] isVideo=true", field.get("id"));
                    case "text" -> QLog.d("SUPHelper", "field[%s] isText=true", field.get("id"));
                }
            }
        }

        JsonElement fieldsElement = field.get("fields");
        if (fieldsElement != null) {
            JsonArray fields = fieldsElement.getAsJsonArray();
            if (fields.size() > 0) {
                for (int i = 0; i < fields.size(); i++) {
                    JsonElement f = fields.get(i);
                    logField(f);
                }
            }
        }
    }

    /**
     * Replaces the contents and keeps the same list object.
     */
    public void setImages(List<BelsatroImageData> images) {
        this.images.clear();
        this.images.addAll(images);
    }

    public void setPushDescription(String description) {
        this.pushDescription = description;
    }

    public void setPushImage(String pushImage) {
        this.pushImage = pushImage;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setVideoUrl(String url) {
        this.videoUrl = url;
    }

    //region Article

    /**
     * Loads BelsatroMyProfile and executes our article building
     *
     * @param listener After article has been built, the json is sent forward
     */
    public final void withMyProfile(BelsatroResultListener listener) {
        BelsatroSDK.getMyProfile().onData(profile -> {
            fillArticle(listener, profile);
        }).load();
    }

    /**
     * A missing template yields null rather than an empty article.
     */
    public final void fillArticle(BelsatroResultListener listener, BelsatroMyProfile profile) {
        if (articleJson == null) {
            listener.onResult(null);
            return;
        }
        JsonObject article = articleJson.deepCopy();

        // Go through fields
        JsonElement thumbnailField = article.get("thumbnail");
        JsonArray fields = thumbnailField.getAsJsonArray();
        // Removal goes through the iterator so the loop can go on past deleted entries. Only
        // top-level fields are dropped; nested fields with empty input are still filled.
        for (final Iterator<JsonElement> iter = fields.iterator(); iter.hasNext(); ) {
            JsonObject field = iter.next().getAsJsonObject();
            boolean remove = false;
            if (field != null) {
                if (field.has("custom_data")) {
                    JsonObject cd = field.get("custom_data").getAsJsonObject();
                    JsonElement input = cd.get("belsatro_sup_input");
                    if (input != null) {
                        switch (input.getAsString()) {
                            // Drops the images field when no images are chosen, the text field
                            // when the text is null or empty, and the video field when there is no
                            // url. Other input values and fields without custom_data are kept.
                            case "images" -> remove = images.isEmpty();
                            case "text" -> remove = TextUtils.isEmpty(text);
                            case "video" -> remove = TextUtils.isEmpty(videoUrl);
                        }
                    }
                }
            }

            if (remove) {
                iter.remove();
            } else {
                fillFieldValues(profile, field);
            }
        }
        listener.onResult(article);
    }

    /**
     * Fills the field's values from the profile and the user's input, then does the same for its sub fields
     *
     * @param object field of a copy of {@link #articleJson}
     */
    public final void fillFieldValues(BelsatroMyProfile profile, JsonObject object) {
        // Without a profile no values are filled, but fillArticle's removals still apply.
        if (profile == null) return;

        JsonElement idElement = object.get("id");
        // A field without an id is skipped along with all its sub fields.
        if (idElement == null) return;
        String fieldId = idElement.getAsString();

        QLog.d("SUPHelper", "Update field: %s", fieldId);

        if (object.has("custom_data")) {
            JsonObject cd = object.get("custom_data").getAsJsonObject();

            if (cd != null) {
                JsonElement input = cd.get("belsatro_sup_input");
                JsonElement auto = cd.get("belsatro_sup_auto");
                JsonElement autoTime = cd.get("belsatro_sup_auto_time");
                // Only one source is applied per field: an auto value first, then user input, then
                // an auto time.
                if (auto != null) {
                    JsonObject jsonObject = null;
                    switch (auto.getAsString()) {
                        case "user_image" -> {
                            BelsatroImageData imageData = profile.getImage();
                            if (imageData != null) {
                                jsonObject = new JsonObject();
                                jsonObject.addProperty("key", imageData.getImageKey());
                            }
                            // A profile with no image leaves the field's image unchanged.
                            if (jsonObject != null) {
                                object.add("image", jsonObject);
                            }
                        }
                        case "user_name" -> {
                            authorName = profile.getFullName();
                            object.addProperty("text", authorName);
                        }
                    }
                } else if (input != null) {
                    switch (input.getAsString()) {
                        case "text" -> object.addProperty("text", text);
                        case "images" -> {
                            // The existing sub fields are replaced by one image field per chosen
                            // image, each with a random id; for example, two images give two
                            // entries of type "image", each holding its image key. With no images,
                            // "fields" is removed entirely.
                            object.remove("fields");
                            JsonArray imageFields = new JsonArray();
                            for (BelsatroImageData imageData : images) {
                                JsonObject imageField = new JsonObject();
                                imageField.addProperty("id", UUID.randomUUID().toString());
                                imageField.addProperty("type", "image");
                                JsonObject imageObject = null;
                                if (imageData != null) {
                                    imageObject = new JsonObject();
                                    imageObject.addProperty("key", imageData.getImageKey());
                                }
                                imageField.add("image", imageObject);
                                imageFields.add(imageField);
                            }
                            if (imageFields.size() > 0) {
                                object.add("fields", imageFields);
                            }
                        }
                        case "video" -> {
                            object.addProperty("link", videoUrl);
                            JsonElement videoElement = object.get("video");
                            // Without a "video" object only "link" is set; the break leaves the
                            // switch.
                            if (videoElement == null) break;

                            JsonObject video = videoElement.getAsJsonObject();
                            video.addProperty("source", "external");
                            video.addProperty("url", videoUrl);

                            // Put the updated video back to the object
                            object.add("video", video);
                        }
                    }
                } else if (autoTime != null) {
                    String autoKey = autoTime.getAsString();
                    // The key is passed to customFormattedTime, and the result becomes the field's
                    // text.
                    object.addProperty("text", BelsatroUtil.time().customFormattedTime(autoKey));
                }
            }
        }

        // This object might also have additional fields, so we loop through them

        JsonElement fieldsElement = object.get("fields");
        // Sub fields are visited after this field is filled, so the image fields created above are
        // visited too; they have no custom_data, so they are only logged.
        if (fieldsElement == null) return;

        JsonArray fields = fieldsElement.getAsJsonArray();
        if (fields.size() > 0) {
            for (int i = 0; i < fields.size(); i++) {
                JsonObject field = fields.get(i).getAsJsonObject();
                fillFieldValues(profile, field);
            }
        }
    }

    //endregion
}
