package com.belsatro.sdk.db.realm.model.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.util.CTextUtils;

import com.google.gson.stream.JsonReader;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * RealmObject model for a city from the geo API, as found by a city search and chosen as the
 * user's city.
 */
public class BelsatroCityLocationData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("uuid")
    private String uuid;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("region")
    private String region;

    @Expose
    @SerializedName("country")
    private String country;

    /**
     * Parse one city from {@link JsonReader}. A region or country that the JSON leaves empty is
     * taken from the arguments, which may be null when the city is read on its own.
     *
     * @return the unmanaged city, or null when it has no uuid and so cannot be stored
     */
    public static BelsatroCityLocationData readCity(JsonReader reader, String country, String region) {
        BelsatroCityLocationData city = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroCityLocationData.class);
        if (city == null || CTextUtils.isEmpty(city.uuid)) return null;
        if (CTextUtils.isEmpty(city.country)) city.country = country;
        if (CTextUtils.isEmpty(city.region)) city.region = region;
        return city;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }
}
