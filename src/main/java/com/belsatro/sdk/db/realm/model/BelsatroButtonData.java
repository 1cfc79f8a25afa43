/*
 * Holds a button's icon image, style and title as a Realm object. Gson fills each field from the
 * JSON key named in its annotation. Every public getter and setter goes through the matching
 * realmGet$/realmSet$ accessor, so on a managed Realm proxy the proxy's overrides reach the
 * database, while an unmanaged instance reads and writes the plain fields.
 */
package com.belsatro.sdk.db.realm.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_BelsatroButtonDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class BelsatroButtonData extends RealmObject implements com_belsatro_sdk_db_realm_model_BelsatroButtonDataRealmProxyInterface {
    @Expose
    @SerializedName("icon")
    private BelsatroImageData icon;
    @Expose
    @SerializedName("style")
    private BelsatroStyle style;
    @Expose
    @SerializedName("title")
    private String title;

    public BelsatroButtonData() {
        // Only a managed proxy instance gets its object context injected; a plain new
        // BelsatroButtonData stays unmanaged and skips this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public BelsatroImageData getIcon() {
        return realmGet$icon();
    }

    public BelsatroStyle getStyle() {
        return realmGet$style();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setIcon(BelsatroImageData icon) {
        realmSet$icon(icon);
    }

    public void setStyle(BelsatroStyle style) {
        realmSet$style(style);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    /**
     * Returns the plain field; a managed proxy overrides this accessor, which is why getIcon calls
     * it instead of reading icon directly.
     */
    @Override
    public BelsatroImageData realmGet$icon() {
        return this.icon;
    }

    @Override
    public void realmSet$icon(BelsatroImageData icon) {
        this.icon = icon;
    }

    @Override
    public BelsatroStyle realmGet$style() {
        return this.style;
    }

    @Override
    public void realmSet$style(BelsatroStyle style) {
        this.style = style;
    }

    @Override
    public String realmGet$title() {
        return this.title;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }
}
