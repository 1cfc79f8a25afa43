/*
 * Keeps one stored answer to a survey field, with a slot for each kind of value. Only the slot
 * that matches type carries meaning, and the others keep their defaults. The setters fill an
 * answer built in code, and the list getters give non-null lists for reading.
 */
package com.belsatro.sdk.db.realm.model.survey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The answer to one survey field, stored under surveyKey + fieldID. Which value is used depends
 * on type: numbers and sliders valueNumber, toggles and checkboxes valueBoolean, texts and dates
 * valueString, choices and images values, files files.
 */
public class SurveyAnswerData extends RealmObject {

    /**
     * Realm primary key, set only through setKey; nothing here derives it from surveyKey and
     * fieldID, so the caller must build a key unique per survey and field.
     */
    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("survey_key")
    private String surveyKey;

    @Expose
    @SerializedName("field_id")
    private String fieldID;

    @Expose
    @SerializedName("type")
    private String type;

    /**
     * A primitive, so an unset number reads as 0.0, the same as an answered 0.
     */
    @Expose
    @SerializedName("value_number")
    private double valueNumber;

    /**
     * Likewise false when never set.
     */
    @Expose
    @SerializedName("value_boolean")
    private boolean valueBoolean;

    @Expose
    @SerializedName("value_string")
    private String valueString;

    /**
     * Chosen option ids, or image keys.
     */
    @Expose
    @SerializedName("values")
    private RealmList<String> values = new RealmList<>();

    /**
     * Has no setter; it is filled by parsing or by adding to the list getImages returns while this
     * field is non-null.
     */
    @Expose
    @SerializedName("images")
    private RealmList<BelsatroImageData> images = new RealmList<>();

    @Expose
    @SerializedName("files")
    private RealmList<BelsatroFileData> files = new RealmList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setSurveyKey(String surveyKey) {
        this.surveyKey = surveyKey;
    }

    public String getFieldID() {
        return fieldID;
    }

    public void setFieldID(String fieldID) {
        this.fieldID = fieldID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getValueNumber() {
        return valueNumber;
    }

    public void setValueNumber(double valueNumber) {
        this.valueNumber = valueNumber;
    }

    public boolean isValueBoolean() {
        return valueBoolean;
    }

    public void setValueBoolean(boolean valueBoolean) {
        this.valueBoolean = valueBoolean;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    /**
     * Never null: callers iterate it directly.
     */
    public RealmList<String> getValues() {
        // When the field is null the fallback is a new detached list, so adding to it stores
        // nothing; call setValues to keep values.
        return values != null ? values : new RealmList<>();
    }

    public void setValues(RealmList<String> values) {
        this.values = values;
    }

    /**
     * Never null: callers iterate it directly.
     */
    public RealmList<BelsatroImageData> getImages() {
        return images != null ? images : new RealmList<>();
    }

    /**
     * Never null: callers iterate it directly.
     */
    public RealmList<BelsatroFileData> getFiles() {
        // Same detached fallback as getValues; use setFiles to store files.
        return files != null ? files : new RealmList<>();
    }

    public void setFiles(RealmList<BelsatroFileData> files) {
        this.files = files;
    }
}
