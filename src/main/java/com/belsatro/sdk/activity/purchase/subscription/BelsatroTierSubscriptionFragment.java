/*
 * Lists each shop package as a selectable tier through BelsatroSubscriptionAdapter. It also holds
 * the static price helpers that adapter uses for monthly prices and savings. Setting the listener
 * triggers updateContent, which rebuilds the adapter's rows from the packages. The adapter
 * receives the shop manager only once, when the layout is created.
 */
package com.belsatro.sdk.activity.purchase.subscription;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.purchase.AbstractBelsatroShopManagerFragment;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopSubscriptionData;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BelsatroTierSubscriptionFragment extends AbstractBelsatroShopManagerFragment {

    public final BelsatroSubscriptionAdapter subscriptionAdapter = new BelsatroSubscriptionAdapter();

    @Nullable
    public BelsatroShopData shopData;
    @Nullable
    public BelsatroPurchaseData activeSubscription;
    public BelsatroSubscriptionFragment.SubscriptionListener subscriptionListener;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_tier_subscription_layout;
    }

    @Override
    public final void onLayoutCreated(@NonNull View layout, @Nullable Bundle arguments) {
        RecyclerView recyclerView = layout.findViewById(R.id.belsatro_tier_subscription_layout_recycler_view);

        subscriptionAdapter.setShopManager(shopManager);
        recyclerView.setAdapter(subscriptionAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    }

    public void setSubscriptionListener(BelsatroSubscriptionFragment.SubscriptionListener subscriptionListener) {
        this.subscriptionListener = subscriptionListener;
        // Refreshes at once, so the shop data and active purchase should be set before the
        // listener for the list to show them.
        updateContent();
    }

    public void setActiveSubscription(@Nullable BelsatroPurchaseData activeSubscription) {
        this.activeSubscription = activeSubscription;
    }

    public void setShopData(@Nullable BelsatroShopData shopData) {
        this.shopData = shopData;
    }

    @Override
    public final void updateContent(@Nullable BelsatroScreenActivity activity, @Nullable Bundle arguments) {
        // Before the layout exists, or without shop data, the list keeps its current rows.
        if (layout == null || shopData == null) {
            return;
        }

        // Clearing first makes repeated calls replace rows instead of appending. Rows are keyed by
        // package key, and null packages are skipped.
        subscriptionAdapter.clear();
        subscriptionAdapter.setShopData(shopData);
        subscriptionAdapter.setActiveSubscription(activeSubscription);
        subscriptionAdapter.setSubscriptionListener(subscriptionListener);

        // subscriptions
        List<BelsatroShopPackage> packages = shopData.getPackages();
        for (int i = 0; i < packages.size(); i++) {
            final BelsatroShopPackage tierPackage = packages.get(i);
            if (tierPackage != null) {
                subscriptionAdapter.add(tierPackage.getKey(), tierPackage);
            }
        }

        subscriptionAdapter.notifyDataSetChanged();
    }

    /**
     * Treats the period as milliseconds and divides it by 30 days in milliseconds to get months.
     * The micros price divided by months and a million gives the price per month. Example: a
     * 90-day period at 29,970,000 micros is 3 months, giving 9.99.
     */
    public static float getMonthlyPrice(ShopSubscriptionData subscriptionData) {
        float months = (float) subscriptionData.getSubscriptionPeriod() / new Date(TimeUnit.DAYS.toMillis(30)).getTime();
        return subscriptionData.getPriceMicros() / months / 1000000;
    }

    /**
     * Keeps the store's formatted price but replaces its number, String.valueOf of the price in
     * units, with the monthly price to two decimals. replaceAll reads that number as a regular
     * expression. If the formatted text lacks that exact number, the price string comes back
     * unchanged.
     */
    public static String getMonthlyPriceString(ShopSubscriptionData subscriptionData) {
        float monthlyPrice = getMonthlyPrice(subscriptionData);
        String priceString = subscriptionData.getPriceString()
                .replaceAll(String.valueOf((subscriptionData.getPriceMicros()) / 1000000f), String.format("%.02f", monthlyPrice));
        return priceString;
    }

    /**
     * Returns the highest monthly price among packages that have store details, or 0 when shop
     * data is null or no package has details.
     */
    public static float getMostExpensiveMonthlyPrice(BelsatroShopData shopData, BelsatroShopManagerInterface shopManager) {
        float monthlyPrice = 0;

        if (shopData != null) {
            for (int i = 0; i < shopData.getPackages().size(); i++) {
                final BelsatroShopPackage tierPackage = shopData.getPackages().get(i);
                if (tierPackage != null) {
                    final ShopSubscriptionData subscriptionData = shopManager.getShopSubscriptionData(tierPackage);
                    if (subscriptionData != null) {
                        float currentPrice = getMonthlyPrice(subscriptionData);
                        if (currentPrice > monthlyPrice) monthlyPrice = currentPrice;
                    }
                }
            }
        }

        return monthlyPrice;
    }
}
