package com.belsatro.sdk.db.realm.model.translations;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * RealmObject model for one translated text: the value of a text key in one language.
 * FetchTranslations replaces all stored translations of a language at once, matching on the
 * "language" field.
 */
public class BelsatroTranslationData extends RealmObject {

    /**
     * Unique per key and language, so a refetch updates the stored row.
     */
    @Expose
    @PrimaryKey
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("language")
    private String language;

    @Expose
    @SerializedName("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
