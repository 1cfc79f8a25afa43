package com.belsatro.sdk.service.purchase;

import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;

/**
 * Told how a purchase (or a subscription check) ended.
 */
public interface ShopPurchaseListener {

    /**
     * @param purchase the purchase, or null when a check found none
     */
    void onPurchaseSuccess(BelsatroPurchaseData purchase);

    /**
     * @param purchase     the failed purchase, or null when unknown
     * @param responseCode the billing response code
     * @param message      the store's error message, or null
     */
    void onPurchaseError(BelsatroPurchaseData purchase, int responseCode, String message);
}
