/*
 * Holds one consent form, filled by Gson from JSON through its @Expose fields and stored in Realm
 * under its key. The getters for key, version, title, description, style and default selection
 * satisfy BelsatroConsentInterface, so the form can be handled the same way as each of its
 * sub-consents. The other getters give the consent screen its article, image, buttons and tab
 * titles.
 */
package com.belsatro.sdk.db.realm.model.consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A consent form: texts, image and article of the consent screen, its buttons and its
 * sub-consents. The user's answers are kept apart in BelsatroUserConsentData.
 */
public class BelsatroConsentData extends RealmObject implements BelsatroConsentInterface {

    /**
     * The Realm primary key, so at most one stored form exists per key.
     */
    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    /**
     * A version above the one the user answered shows the form again at start.
     */
    @Expose
    @SerializedName("version")
    private int version;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * A primitive, so a form whose JSON lacks the flag starts unselected.
     */
    @Expose
    @SerializedName("is_default_selected")
    private boolean defaultSelected;

    /**
     * Each of the four buttons stays null when its key is absent from the JSON, so callers must
     * check before use.
     */
    @Expose
    @SerializedName("yes_button")
    private ConsentButton yesButton;

    @Expose
    @SerializedName("no_button")
    private ConsentButton noButton;

    @Expose
    @SerializedName("more_button")
    private ConsentButton moreButton;

    @Expose
    @SerializedName("confirm_button")
    private ConsentButton confirmButton;

    /**
     * Tab title of the "primary" sub-consents.
     */
    @Expose
    @SerializedName("primary_consent_title")
    private String primaryConsentTitle;

    /**
     * Tab title of the "interest" sub-consents.
     */
    @Expose
    @SerializedName("legitimate_interest_title")
    private String legitimateInterestTitle;

    /**
     * When the JSON has no sub_consents key, the field keeps this empty list. An explicit null in
     * the JSON sets the field to null.
     */
    @Expose
    @SerializedName("sub_consents")
    private RealmList<BelsatroSubConsentData> subConsents = new RealmList<>();

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    @Override
    public BelsatroStyle getStyle() {
        return style;
    }

    @Override
    public boolean isDefaultSelected() {
        return defaultSelected;
    }

    public ConsentButton getYesButton() {
        return yesButton;
    }

    public ConsentButton getNoButton() {
        return noButton;
    }

    public ConsentButton getMoreButton() {
        return moreButton;
    }

    public ConsentButton getConfirmButton() {
        return confirmButton;
    }

    public String getPrimaryConsentTitle() {
        return primaryConsentTitle;
    }

    public String getLegitimateInterestTitle() {
        return legitimateInterestTitle;
    }

    /**
     * Never null: callers iterate it directly.
     */
    public RealmList<BelsatroSubConsentData> getSubConsents() {
        // When the field is null, the fallback is a new, unmanaged list that is not stored back
        // into the field. Items added to it are therefore lost and never reach Realm.
        return subConsents != null ? subConsents : new RealmList<>();
    }
}
