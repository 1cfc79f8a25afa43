package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * RealmObject model for a block of navigation items: a screen's bottom navigation or menu, or the
 * tabs of an inner navigation.
 */
public class BelsatroNavigationBlockData extends RealmObject {

    /**
     * The items in display order. Null when the JSON has no list, empty when it has no items.
     */
    @Expose
    @SerializedName("nav_list")
    private RealmList<BelsatroNavigationData> navList;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    public RealmList<BelsatroNavigationData> getNavList() {
        return navList;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
