package com.belsatro.sdk.db.realm.model.purchase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * One purchase of the user: which shop and package it bought, on which platform, its store token
 * and status ("pending" until the server has confirmed it), and for a subscription its
 * subscription state. Queries use the field names key, shopKey, participantKey and status.
 */
public class BelsatroPurchaseData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("shop_key")
    private String shopKey;

    @Expose
    @SerializedName("package_key")
    private String packageKey;

    /**
     * The participant that bought votes go to, for vote shops.
     */
    @Expose
    @SerializedName("participant_key")
    private String participantKey;

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * E.g. "google_play".
     */
    @Expose
    @SerializedName("purchase_platform")
    private String purchasePlatform;

    /**
     * The product id in Google Play.
     */
    @Expose
    @SerializedName("play_id")
    private String playID;

    @Expose
    @SerializedName("purchase_token")
    private String purchaseToken;

    @Expose
    @SerializedName("subscription")
    private PurchaseSubscriptionData subscriptionData;

    /**
     * The stored purchases of the shop with this key (managed objects of the given realm).
     */
    public static List<BelsatroPurchaseData> getShopPurchases(Realm realm, String shopKey) {
        return realm.where(BelsatroPurchaseData.class).equalTo("shopKey", shopKey).findAll();
    }

    public String getKey() {
        return key;
    }

    public String getShopKey() {
        return shopKey;
    }

    public String getPackageKey() {
        return packageKey;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    public String getPurchasePlatform() {
        return purchasePlatform;
    }

    public String getPlayID() {
        return playID;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public PurchaseSubscriptionData getSubscriptionData() {
        return subscriptionData;
    }

    /**
     * Whether the purchase is a subscription in its grace period after a failed payment.
     */
    public boolean inGracePeriod() {
        return subscriptionData != null && subscriptionData.inGracePeriod();
    }
}
