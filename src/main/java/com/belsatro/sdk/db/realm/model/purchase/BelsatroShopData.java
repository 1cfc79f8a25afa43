package com.belsatro.sdk.db.realm.model.purchase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Locale;

/**
 * A shop. shopType is "vote", "consumable", "permanent" or "subscription"; the texts may hold
 * shop wildcards such as {price}.
 */
public class BelsatroShopData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("shop_type")
    private String shopType;

    @Expose
    @SerializedName("article")
    private BelsatroArticleData article;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("ok_button")
    private BelsatroSimpleButtonData okButton;

    /**
     * How a price is written, e.g. "{price} €".
     */
    @Expose
    @SerializedName("currency_template")
    private String currencyTemplate;

    @Expose
    @SerializedName("title_template")
    private String titleTemplate;

    @Expose
    @SerializedName("description_template")
    private String descriptionTemplate;

    @Expose
    @SerializedName("packages")
    private RealmList<BelsatroShopPackage> packages = new RealmList<>();

    public String getKey() {
        return key;
    }

    public String getShopType() {
        return shopType;
    }

    public BelsatroArticleData getArticle() {
        return article;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroSimpleButtonData getOkButton() {
        return okButton;
    }

    /**
     * The plain price "{price}" when the shop gives no template.
     */
    public String getCurrencyTemplate() {
        return currencyTemplate != null ? currencyTemplate : "{price}";
    }

    public String getTitleTemplate() {
        return titleTemplate;
    }

    public String getDescriptionTemplate() {
        return descriptionTemplate;
    }

    /**
     * Never null: callers iterate it and take its size directly.
     */
    public RealmList<BelsatroShopPackage> getPackages() {
        return packages != null ? packages : new RealmList<>();
    }

    /**
     * The first package, the one a single-item shop sells, or null when there is none.
     */
    public BelsatroShopPackage findFirstPackage() {
        RealmList<BelsatroShopPackage> list = getPackages();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A price in currency units with two decimals, e.g. 4.99, for the {price} of the currency
     * template.
     */
    public String formatPrice(double price) {
        return String.format(Locale.getDefault(), "%.2f", price);
    }
}
