package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm model for the input of an "input" article field (a survey question). type picks the kind
 * of answer: text, email, name, number, phone_number, date, multiple_choice, slider, image, files,
 * toggle, checkbox, dropdown_list.
 */
public class BelsatroInputData extends RealmObject {

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("is_required")
    private boolean required;

    /**
     * Upper limit whose meaning follows the type: most selections, the slider's maximum, or most
     * images or files. A negative value means no limit for multiple choice.
     */
    @Expose
    @SerializedName("max")
    private int max;

    /**
     * The choices of a multiple choice or dropdown input.
     */
    @Expose
    @SerializedName("values")
    private RealmList<BelsatroInputValueData> values;

    @Expose
    @SerializedName("hint")
    private String hint;

    /**
     * Pattern a text answer must match; null or empty for none.
     */
    @Expose
    @SerializedName("regex")
    private String regex;

    @Expose
    @SerializedName("regex_error_text")
    private String regexErrorText;

    public BelsatroInputData() {
    }

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public int getMax() {
        return max;
    }

    public RealmList<BelsatroInputValueData> getValues() {
        return values;
    }

    public String getHint() {
        return hint;
    }

    public String getRegex() {
        return regex;
    }

    public String getRegexErrorText() {
        return regexErrorText;
    }
}
