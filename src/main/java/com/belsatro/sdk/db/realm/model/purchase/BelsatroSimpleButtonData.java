package com.belsatro.sdk.db.realm.model.purchase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * A shop's buy button: its text (may hold shop wildcards) and style.
 */
public class BelsatroSimpleButtonData extends RealmObject {

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    public String getText() {
        return text;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
