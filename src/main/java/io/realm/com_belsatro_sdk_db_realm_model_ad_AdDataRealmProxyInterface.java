// Accessor interface implemented by the model com.belsatro.sdk.db.realm.model.ad.AdData
// (in Realm Java the annotation processor generates it). It declares exactly the model's
// realmGet$/realmSet$ methods; the model keeps each value in a field of the same name.
package io.realm;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ad.AdMobData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import java.util.Date;

/**
 * Reference-typed properties, meaning the model objects, Strings and Dates, can read back null
 * when never set. The two int properties, frequency and showPerUser, read 0 in that case, since
 * each value sits in a Java primitive field.
 */
public interface com_belsatro_sdk_db_realm_model_ad_AdDataRealmProxyInterface {
    AdMobData realmGet$adMobAndroid();
    void realmSet$adMobAndroid(AdMobData adMobAndroid);
    BelsatroArticleData realmGet$article();
    void realmSet$article(BelsatroArticleData article);
    BelsatroCustomData realmGet$customData();
    void realmSet$customData(BelsatroCustomData customData);
    Date realmGet$end();
    void realmSet$end(Date end);
    /**
     * frequency and showPerUser are plain ints with no range enforced here, so a negative value is
     * stored as given.
     */
    int realmGet$frequency();
    void realmSet$frequency(int frequency);
    BelsatroImageData realmGet$image();
    void realmSet$image(BelsatroImageData image);
    Date realmGet$internalUpdateTime();
    void realmSet$internalUpdateTime(Date internalUpdateTime);
    BelsatroNavigationData realmGet$navigation();
    void realmSet$navigation(BelsatroNavigationData navigation);
    String realmGet$placement();
    void realmSet$placement(String placement);
    /**
     * positions uses the raw RealmList type, so nothing here fixes its element type. A caller has
     * to cast the elements it reads, and the compiler does not check what a setter is given.
     */
    RealmList realmGet$positions();
    void realmSet$positions(RealmList positions);
    int realmGet$showPerUser();
    void realmSet$showPerUser(int showPerUser);
    Date realmGet$start();
    void realmSet$start(Date start);
    BelsatroStyle realmGet$style();
    void realmSet$style(BelsatroStyle style);
    String realmGet$title();
    void realmSet$title(String title);
    String realmGet$type();
    void realmSet$type(String type);
    BelsatroVideoData realmGet$video();
    void realmSet$video(BelsatroVideoData video);
}
