package com.belsatro.sdk.service.purchase;

import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;

import java.util.List;

/**
 * Gets a shop's packages that the store sells, after {@link BelsatroShopManagerInterface#loadPackages}.
 */
public interface ShopPackageListingUpdateListener {

    /**
     * @param packages never null; empty when the store sells none of them
     */
    void onPackagesLoaded(List<BelsatroShopPackage> packages);
}
