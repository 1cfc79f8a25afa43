/*
 * Records which sign-in methods are enabled as five booleans, read from the is_-prefixed JSON
 * keys, in a Realm-storable object. Accessors only read or replace the flags.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * RealmObject model for auth methods.
 */
public class BelsatroAuthMethods extends RealmObject {

    /**
     * Each flag is a primitive boolean, so a key absent from the JSON leaves that method false.
     */
    @Expose
    @SerializedName("is_facebook")
    private boolean isFacebook;
    @Expose
    @SerializedName("is_google")
    private boolean isGoogle;
    @Expose
    @SerializedName("is_apple")
    private boolean isApple;
    @Expose
    @SerializedName("is_email")
    private boolean isEmail;
    @Expose
    @SerializedName("is_sms")
    private boolean isSms;

    public BelsatroAuthMethods() {}

    public boolean isFacebook() {
        return isFacebook;
    }

    public boolean isGoogle() {
        return isGoogle;
    }

    public boolean isApple() {
        return isApple;
    }

    public boolean isEmail() {
        return isEmail;
    }

    public boolean isSms() {
        return isSms;
    }

    /**
     * Setters drop the is prefix: setFacebook(true) makes isFacebook() return true.
     */
    public void setFacebook(boolean facebook) {
        isFacebook = facebook;
    }

    public void setGoogle(boolean google) {
        isGoogle = google;
    }

    public void setApple(boolean apple) {
        isApple = apple;
    }

    public void setEmail(boolean email) {
        isEmail = email;
    }

    public void setSms(boolean sms) {
        isSms = sms;
    }
}
