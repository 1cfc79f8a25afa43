package com.belsatro.sdk.db.realm.model.translations;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * RealmObject model for the dictionary the app's texts are translated from. Used as part of the
 * parent BelsatroAppData; its key names the dictionary whose translations FetchTranslations
 * downloads.
 */
public class BelsatroDictionaryData extends RealmObject {

    @Expose
    @SerializedName("key")
    private String key;

    public String getKey() {
        return key;
    }
}
