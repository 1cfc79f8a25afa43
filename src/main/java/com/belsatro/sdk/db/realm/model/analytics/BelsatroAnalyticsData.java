package com.belsatro.sdk.db.realm.model.analytics;

import json.Exposed;
import json.JsonKey;

import io.realm.RealmObject;

/**
 * RealmObject model for analytics data.
 */
public class BelsatroAnalyticsData extends RealmObject {

    /**
     * Holds the "utm" JSON value as one unparsed string. Nothing here splits or checks it.
     */
    @Exposed
    @JsonKey("utm")
    private String utm;

    public BelsatroAnalyticsData() {
    }

    public String getUtm() {
        return utm;
    }

    public void setUtm(String utm) {
        this.utm = utm;
    }
}
