/*
 * Holds the two buttons a survey shows, each read from JSON and returned unchanged.
 */
package com.belsatro.sdk.db.realm.model.survey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.BelsatroButtonData;

import io.realm.RealmObject;

/**
 * The buttons of a survey. Without a cancel button none is shown.
 */
public class BelsatroSurveySettingsData extends RealmObject {

    @Expose
    @SerializedName("submit_button")
    private BelsatroButtonData submitButton;

    @Expose
    @SerializedName("cancel_button")
    private BelsatroButtonData cancelButton;

    public BelsatroButtonData getSubmitButton() {
        return submitButton;
    }

    /**
     * Null when the JSON gives no cancel_button, so the result must be checked before use.
     */
    public BelsatroButtonData getCancelButton() {
        return cancelButton;
    }
}
