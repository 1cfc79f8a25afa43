/*
 * Holds one analytics string, read from and written to the JSON key "utm", as a Realm-storable
 * object with no primary key, checks or other logic.
 */
package com.belsatro.sdk.db.realm.model.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * RealmObject model for analytics data.
 */
public class BelsatroAnalyticsData extends RealmObject {

    @Expose
    @SerializedName("utm")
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
