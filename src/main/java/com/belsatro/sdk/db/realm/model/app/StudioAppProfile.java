package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * RealmObject model for the studio profile of the app: the login provider and Firebase project it
 * uses, and whether the user's name is shown. Used as part of the parent BelsatroAppData.
 */
public class StudioAppProfile extends RealmObject {

    @Expose
    @SerializedName("provider_key")
    private String providerKey;

    @Expose
    @SerializedName("firebase_project")
    private String firebaseProject;

    /**
     * A primitive, so an unset flag reads as false and the name is then not shown.
     */
    @Expose
    @SerializedName("is_name_enabled")
    private boolean isNameEnabled;

    /**
     * The sign-in methods the app offers (StudioSignUpFragment); null when the app data has none.
     */
    @Expose
    @SerializedName("auth_methods")
    private BelsatroAuthMethods authMethods;

    public String getProviderKey() {
        return providerKey;
    }

    public String getFirebaseProject() {
        return firebaseProject;
    }

    public boolean isNameEnabled() {
        return isNameEnabled;
    }

    public BelsatroAuthMethods getAuthMethods() {
        return authMethods;
    }
}
