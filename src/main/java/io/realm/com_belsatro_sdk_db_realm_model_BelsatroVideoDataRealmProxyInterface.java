// Accessor interface implemented by the model com.belsatro.sdk.db.realm.model.BelsatroVideoData
// (in Realm Java the annotation processor generates it). It declares exactly the model's
// realmGet$/realmSet$ methods; the model keeps each value in a field of the same name.
package io.realm;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

public interface com_belsatro_sdk_db_realm_model_BelsatroVideoDataRealmProxyInterface {
    AdData realmGet$adMidrollData();
    void realmSet$adMidrollData(AdData adMidrollData);
    AdData realmGet$adPauseData();
    void realmSet$adPauseData(AdData adPauseData);
    AdData realmGet$adPostrollData();
    void realmSet$adPostrollData(AdData adPostrollData);
    AdData realmGet$adPrerollData();
    void realmSet$adPrerollData(AdData adPrerollData);
    BelsatroCustomData realmGet$customData();
    void realmSet$customData(BelsatroCustomData customData);
    int realmGet$duration();
    void realmSet$duration(int duration);
    String realmGet$embed();
    void realmSet$embed(String embed);
    String realmGet$source();
    void realmSet$source(String source);
    BelsatroStyle realmGet$style();
    void realmSet$style(BelsatroStyle style);
    BelsatroImageData realmGet$thumbnail();
    void realmSet$thumbnail(BelsatroImageData thumbnail);
    String realmGet$title();
    void realmSet$title(String title);
    String realmGet$type();
    void realmSet$type(String type);
    String realmGet$url();
    void realmSet$url(String url);
}
