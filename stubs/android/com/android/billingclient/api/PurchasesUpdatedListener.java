// Stand-in for Google Play Billing Library's PurchasesUpdatedListener (not served here): hears how
// a purchase flow started with BillingClient.launchBillingFlow ended.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
