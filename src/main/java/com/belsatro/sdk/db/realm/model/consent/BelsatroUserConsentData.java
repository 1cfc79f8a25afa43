package com.belsatro.sdk.db.realm.model.consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The user's answer to one consent or sub-consent, one row per consent key, together with the
 * version of the consent that was answered. Written by the consent manager
 * (saveConsentInTransaction), hence the setters.
 */
public class BelsatroUserConsentData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("consent_key")
    private String consentKey;

    @Expose
    @SerializedName("consent")
    private boolean consent;

    @Expose
    @SerializedName("version")
    private int version;

    public void setConsentKey(String consentKey) {
        this.consentKey = consentKey;
    }

    public boolean isConsent() {
        return consent;
    }

    public void setConsent(boolean consent) {
        this.consent = consent;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "BelsatroUserConsentData{consentKey=" + consentKey + ", consent=" + consent + ", version=" + version + "}";
    }
}
