package com.belsatro.sdk.db.realm.model.app;

import json.Exposed;
import json.JsonKey;

import io.realm.RealmObject;

/**
 * Alternative Android navigation with a fallback.
 */
public class BelsatroAltAndroidNaviData extends RealmObject {

    /**
     * The version is kept as a plain string. Nothing in this class compares or parses it.
     */
    @Exposed
    @JsonKey("version")
    private String version;

    /**
     * The field is spelled fallBack, but the JSON key and accessors say "fallback". The mapping
     * comes from the explicit key, not from the field name.
     */
    @Exposed
    @JsonKey("fallback")
    private BelsatroNavigationData fallBack;

    @Exposed
    @JsonKey("navi")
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
