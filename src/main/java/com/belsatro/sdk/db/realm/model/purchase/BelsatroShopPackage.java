package com.belsatro.sdk.db.realm.model.purchase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.ShopWildCardFormatter;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One package of a shop: a number of votes, a single item or a subscription tier, with its price
 * in cents, its Google Play product id and where to go once it is bought.
 */
public class BelsatroShopPackage extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("vote_count")
    private int voteCount;

    /**
     * In cents: 499 is 4.99.
     */
    @Expose
    @SerializedName("price")
    private long price;

    @Expose
    @SerializedName("play_id")
    private String playId;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("after_purchase_navigation")
    private BelsatroNavigationData afterPurchaseNavigation;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public long getPrice() {
        return price;
    }

    public String getPlayId() {
        return playId;
    }

    /**
     * Never null: without an image the chooser shows the default resource the caller sets.
     */
    public ImageChooser getImageChooser() {
        return image != null ? image.getImageChooser() : new ImageChooser((String) null);
    }

    public BelsatroNavigationData getAfterPurchaseNavigation() {
        return afterPurchaseNavigation;
    }

    /**
     * The package price in the shop's currency template, with the wildcards filled in, e.g.
     * "{price} €" and 499 give "4.99 €".
     */
    public String getPriceString(ShopWildCardFormatter formatter, BelsatroShopData shop) {
        return formatter.format(shop.getCurrencyTemplate().replace("{price}", shop.formatPrice(price / 100D)));
    }
}
