package com.belsatro.sdk.db.realm.model.favourite;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for something the user starred on this device: a map marker ("mapItem"), a
 * convention time slot or an article (see BelsatroFavouriteType). Only kept locally; a row exists
 * while the item is a favourite.
 */
public class BelsatroFavouriteData extends RealmObject {

    /**
     * type and key joined, e.g. "mapItem:marker1", so one row stands for one item.
     */
    @PrimaryKey
    @Expose
    @SerializedName("favourite_key")
    private String favouriteKey;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("key")
    private String key;

    public BelsatroFavouriteData() {
    }

    public BelsatroFavouriteData(String type, String key) {
        this.favouriteKey = makeFavouriteKey(type, key);
        this.type = type;
        this.key = key;
    }

    private static String makeFavouriteKey(String type, String key) {
        return type + ":" + key;
    }

    /**
     * Stores the item as a favourite, or removes it from the favourites. Needs a write
     * transaction.
     */
    public static void toggleFavourite(Realm realm, String type, String key, boolean favourite) {
        if (favourite) {
            realm.copyToRealmOrUpdate(new BelsatroFavouriteData(type, key));
        } else {
            realm.where(BelsatroFavouriteData.class)
                    .equalTo("favouriteKey", makeFavouriteKey(type, key))
                    .findAll()
                    .deleteAllFromRealm();
        }
    }

    public String getKey() {
        return key;
    }
}
