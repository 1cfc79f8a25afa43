package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * Look of a contest's vote button; its background colour also colours the ordering submit button
 * and the share button.
 */
public class BelsatroVoteButtonConfigData extends RealmObject {

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    public BelsatroStyle getStyle() {
        return style;
    }
}
