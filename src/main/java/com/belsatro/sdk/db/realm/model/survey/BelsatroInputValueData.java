package com.belsatro.sdk.db.realm.model.survey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;

import io.realm.RealmObject;

/**
 * One option of a survey choice field: the id sent as the answer, the text shown and an optional
 * image.
 */
public class BelsatroInputValueData extends RealmObject {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("value")
    private String value;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * Never null: an option without an image gets an empty chooser.
     */
    public ImageChooser getImageChooser() {
        return image != null ? image.getImageChooser() : new ImageChooser((String) null);
    }
}
