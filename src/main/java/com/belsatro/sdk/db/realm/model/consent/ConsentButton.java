package com.belsatro.sdk.db.realm.model.consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * One button of the consent screen (yes, no, more or confirm). A disabled button is hidden.
 */
public class ConsentButton extends RealmObject {

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("enabled")
    private boolean enabled = true;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
