package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

/**
 * An alternative entry of a participant, shown as an extra page next to its main image.
 */
public class BelsatroSubParticipant extends RealmObject {

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    public BelsatroImageData getImage() {
        return image;
    }
}
