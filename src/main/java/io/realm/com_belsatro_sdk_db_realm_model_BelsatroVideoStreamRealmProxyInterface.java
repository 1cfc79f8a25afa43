// Accessor interface implemented by the model com.belsatro.sdk.db.realm.model.BelsatroVideoStream
// (in Realm Java the annotation processor generates it). It declares exactly the model's
// realmGet$/realmSet$ methods; the model keeps each value in a field of the same name.
package io.realm;

public interface com_belsatro_sdk_db_realm_model_BelsatroVideoStreamRealmProxyInterface {
    double realmGet$fps();
    void realmSet$fps(double fps);
    int realmGet$height();
    void realmSet$height(int height);
    String realmGet$link();
    void realmSet$link(String link);
    int realmGet$width();
    void realmSet$width(int width);
}
