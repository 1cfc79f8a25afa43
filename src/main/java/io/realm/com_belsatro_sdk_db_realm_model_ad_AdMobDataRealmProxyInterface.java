// Accessor interface implemented by the model com.belsatro.sdk.db.realm.model.ad.AdMobData
// (in Realm Java the annotation processor generates it). It declares exactly the model's
// realmGet$/realmSet$ methods; the model keeps each value in a field of the same name.
package io.realm;

public interface com_belsatro_sdk_db_realm_model_ad_AdMobDataRealmProxyInterface {
    String realmGet$format();
    void realmSet$format(String format);
    String realmGet$id();
    void realmSet$id(String id);
}
