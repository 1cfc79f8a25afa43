/*
 * Pairs a version string with two navigation entries, a primary "navi" and a "fallback", as a
 * Realm-storable object that Gson fills from JSON. It only stores them and does not itself choose
 * which entry to use.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Alternative Android navigation with a fallback.
 */
public class BelsatroAltAndroidNaviData extends RealmObject {

    @Expose
    @SerializedName("version")
    private String version;

    /**
     * Gson reads this from the "fallback" key, so the field's own spelling, fallBack, does not
     * have to match the JSON.
     */
    @Expose
    @SerializedName("fallback")
    private BelsatroNavigationData fallBack;

    @Expose
    @SerializedName("navi")
    private BelsatroNavigationData navi;

    public BelsatroAltAndroidNaviData() {
    }

    public BelsatroNavigationData getFallback() {
        return fallBack;
    }

    public BelsatroNavigationData getNavi() {
        return navi;
    }

    public String getVersion() {
        return version;
    }

    public void setFallback(BelsatroNavigationData fallBack) {
        this.fallBack = fallBack;
    }

    public void setNavi(BelsatroNavigationData navi) {
        this.navi = navi;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
