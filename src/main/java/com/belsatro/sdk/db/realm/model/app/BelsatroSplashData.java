package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

/**
 * RealmObject model for the app's splash screen. Used as part of the parent BelsatroAppData.
 */
public class BelsatroSplashData extends RealmObject {

    /**
     * Image shown by the backup splash screen. Null when the JSON has none.
     */
    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    public BelsatroImageData getImage() {
        return image;
    }
}
