package com.belsatro.sdk.db.realm.model.convention;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

/**
 * A search shortcut of a convention or map: a term, with an optional icon, that fills the search
 * field when tapped.
 */
public class BelsatroSearchHelp extends RealmObject {

    @Expose
    @SerializedName("term")
    private String term;

    /**
     * The icon; TestMapDataCreator sets it with setIcon, the views read it with getImage.
     */
    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public void setIcon(BelsatroImageData icon) {
        this.image = icon;
    }
}
