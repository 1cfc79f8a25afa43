/*
 * Holds one sub-consent of a consent form, read by Gson from the parent's sub_consents list. It is
 * stored in Realm only as a linked object of that parent. Because it implements
 * BelsatroConsentInterface, code that handles a consent can handle it too, by key, version, title,
 * description, style and default selection.
 */
package com.belsatro.sdk.db.realm.model.consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * One item of a consent. consentType "primary" or "interest" picks the page it is shown on; a
 * mandatory item is always on.
 */
public class BelsatroSubConsentData extends RealmObject implements BelsatroConsentInterface {

    /**
     * Not a primary key, so two forms may each hold a sub-consent with the same key.
     */
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("version")
    private int version;

    @Expose
    @SerializedName("consent_type")
    private String consentType;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * A primitive, so an item whose JSON lacks the flag is not mandatory.
     */
    @Expose
    @SerializedName("is_mandatory")
    private boolean mandatory;

    /**
     * Also false when absent, so the item then starts unchecked.
     */
    @Expose
    @SerializedName("is_default_selected")
    private boolean defaultSelected;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getVersion() {
        return version;
    }

    public String getConsentType() {
        return consentType;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public boolean isDefaultSelected() {
        return defaultSelected;
    }

    @Override
    public BelsatroStyle getStyle() {
        return style;
    }
}
