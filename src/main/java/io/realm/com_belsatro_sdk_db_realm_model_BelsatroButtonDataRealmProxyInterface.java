// Accessor interface implemented by the model com.belsatro.sdk.db.realm.model.BelsatroButtonData
// (in Realm Java the annotation processor generates it). It declares exactly the model's
// realmGet$/realmSet$ methods; the model keeps each value in a field of the same name.
package io.realm;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

public interface com_belsatro_sdk_db_realm_model_BelsatroButtonDataRealmProxyInterface {
    BelsatroImageData realmGet$icon();
    void realmSet$icon(BelsatroImageData icon);
    BelsatroStyle realmGet$style();
    void realmSet$style(BelsatroStyle style);
    String realmGet$title();
    void realmSet$title(String title);
}
