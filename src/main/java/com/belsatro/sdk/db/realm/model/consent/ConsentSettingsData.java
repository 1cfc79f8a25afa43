package com.belsatro.sdk.db.realm.model.consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * The app's consent setup: the consent that the splash screen asks for at start.
 */
public class ConsentSettingsData extends RealmObject {

    @Expose
    @SerializedName("start_consent")
    private BelsatroConsentData startConsent;

    public BelsatroConsentData getStartConsent() {
        return startConsent;
    }
}
