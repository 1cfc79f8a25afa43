/*
 * Holds the AdMob settings nested in an AdData: a format string and an id string, each filled by
 * Gson from the JSON key of the same name and kept in Realm. Accessors route through
 * realmGet$/realmSet$ so a managed proxy can override them. AdMobAdType lists the format strings
 * banner, interstitial, native and rewarded.
 */
package com.belsatro.sdk.db.realm.model.ad;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_ad_AdMobDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class AdMobData extends RealmObject implements com_belsatro_sdk_db_realm_model_ad_AdMobDataRealmProxyInterface {

    @SerializedName("format")
    private String format;
    @SerializedName("id")
    private String id;

    public AdMobData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getFormat() {
        return realmGet$format();
    }

    public String getId() {
        return realmGet$id();
    }

    public void setFormat(String format) {
        realmSet$format(format);
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    @Override
    public String realmGet$format() {
        return this.format;
    }

    @Override
    public void realmSet$format(String format) {
        this.format = format;
    }

    @Override
    public String realmGet$id() {
        return this.id;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    /**
     * Interface constants are implicitly public static final; nothing in this class checks that
     * format holds one of them.
     */
    public interface AdMobAdType {
        String BANNER = "banner";
        String INTERSTITIAL = "interstitial";
        String NATIVE = "native";
        String REWARDED = "rewarded";
    }

}
