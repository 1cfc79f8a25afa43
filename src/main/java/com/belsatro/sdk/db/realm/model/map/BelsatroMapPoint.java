/*
 * Stores one latitude/longitude pair with no range checks; both are 0.0 until set.
 */
package com.belsatro.sdk.db.realm.model.map;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A geographic point in degrees.
 */
public class BelsatroMapPoint extends RealmObject {

    @Expose
    @SerializedName("lat")
    private double lat;

    @Expose
    @SerializedName("lon")
    private double lon;

    public double getLat() {
        return lat;
    }

    /**
     * Returns this so a point can be built in one chain, e.g. new
     * BelsatroMapPoint().setLat(52.5).setLon(13.4).
     */
    public BelsatroMapPoint setLat(double lat) {
        this.lat = lat;
        return this;
    }

    public double getLon() {
        return lon;
    }

    public BelsatroMapPoint setLon(double lon) {
        this.lon = lon;
        return this;
    }
}
