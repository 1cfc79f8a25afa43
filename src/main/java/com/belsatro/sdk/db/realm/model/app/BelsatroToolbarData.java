package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * RealmObject model for a screen's toolbar. A screen without one shows no toolbar.
 */
public class BelsatroToolbarData extends RealmObject {

    /**
     * Colours of the toolbar. Null when the JSON has none.
     */
    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    public BelsatroStyle getStyle() {
        return style;
    }
}
