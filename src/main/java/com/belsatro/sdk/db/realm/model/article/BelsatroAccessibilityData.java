package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Realm model for the accessibility settings of a styled element (part of BelsatroStyle). When
 * present, they take precedence over the texts the accessibility delegates would build.
 */
public class BelsatroAccessibilityData extends RealmObject {

    /**
     * The text read out for the element; null leaves the element's own description.
     */
    @Expose
    @SerializedName("content_description")
    private String contentDescription;

    /**
     * Whether the element should take accessibility focus (e.g. when a popup opens).
     */
    @Expose
    @SerializedName("is_focusable")
    private boolean focusable;

    public BelsatroAccessibilityData() {
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public boolean isFocusable() {
        return focusable;
    }
}
