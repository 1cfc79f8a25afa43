package com.belsatro.sdk.service.purchase;

import android.app.Activity;
import android.content.Context;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;

/**
 * Sells a shop's packages through the store's billing (vote packages, single items,
 * subscriptions). The app sets an implementation with BelsatroSettings.config().setShopManager(...);
 * without one, shop screens are not offered.
 */
public interface BelsatroShopManagerInterface {

    /**
     * Adds a listener of the billing connection's state.
     */
    void addBillingClientListener(ShopManagerStatusListener listener);

    /**
     * Connects to the billing service, when not connected; the listener is told the outcome.
     */
    void startConnection(Context context, ShopManagerStatusListener listener);

    /**
     * Removes the listener; the connection ends when no listener is left.
     */
    void endConnection(ShopManagerStatusListener listener);

    /**
     * The listener told about purchases made in the shop with this key.
     */
    void setShopPurchaseListener(String shopKey, ShopPurchaseListener listener);

    /**
     * Looks up the shop's packages in the store; the listener gets the ones on sale, with their
     * store data.
     */
    void loadPackages(BelsatroShopData shop, ShopPackageListingUpdateListener listener);

    /**
     * Buys a vote package: its votes go to the participant as paid votes.
     */
    void buyVotes(Activity activity, BelsatroContestData contest, BelsatroParticipantData participant, BelsatroShopData shop, BelsatroShopPackage shopPackage);

    /**
     * Buys a consumable or permanent item.
     */
    void buySingleItem(Activity activity, BelsatroShopData shop, BelsatroShopPackage shopPackage);

    /**
     * Starts (or changes to) a subscription.
     */
    void buySubscription(Activity activity, BelsatroShopData shop, BelsatroShopPackage shopPackage);

    /**
     * The store's price and period of a subscription package, or null before the packages are
     * loaded or for a package that is not a subscription.
     */
    ShopSubscriptionData getShopSubscriptionData(BelsatroShopPackage shopPackage);

    /**
     * Looks in the store for a subscription of this shop that the server does not know yet; the
     * listener's success gets it, or null when there is none.
     */
    void asyncCheckShopSubscriptionFromGooglePlay(String shopKey, ShopPurchaseListener listener);
}
