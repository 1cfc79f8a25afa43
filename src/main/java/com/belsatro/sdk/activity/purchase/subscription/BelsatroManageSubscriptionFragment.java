/*
 * Shows the user's current subscription with a renew button and a change-plan button. When it has
 * nothing to show, it hands over to the tier list through showTierSubscriptionAction. The owner
 * supplies shop data, the active purchase, the listener and that action through setters, and
 * onLayoutCreated binds the two buttons. Each resume rebuilds the buttons' visibility, text,
 * enabled state and colors in updateContent. A renew tap finds the shop package whose key matches
 * the active purchase and passes it to the listener's buySelectedSubscription.
 */
package com.belsatro.sdk.activity.purchase.subscription;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.HexColors;
import com.belsatro.sdk.activity.purchase.AbstractBelsatroShopManagerFragment;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSimpleButtonData;
import com.belsatro.sdk.db.realm.model.purchase.PurchaseSubscriptionData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.purchase.ShopSubscriptionData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.text.SimpleDateFormat;
import java.util.Optional;

public class BelsatroManageSubscriptionFragment extends AbstractBelsatroShopManagerFragment {

    /**
     * Formats the renewal, expiry and grace-end dates as day.month.year, using the device's
     * default locale.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    @Nullable
    public BelsatroShopData shopData;
    @Nullable
    public BelsatroPurchaseData activeSubscription;

    /**
     * Runs both when updateContent lacks data and when change plan is tapped; while it is null,
     * both cases do nothing.
     */
    @Nullable
    public Runnable showTierSubscriptionAction;

    public Button renewButton;
    public Button changePlanButton;
    public BelsatroSubscriptionFragment.SubscriptionListener subscriptionListener;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_manage_subscription_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View layout, @Nullable Bundle data) {
        renewButton = layout.findViewById(R.id.belsatro_manage_subscription_fragment_renew_button);
        changePlanButton = layout.findViewById(R.id.belsatro_manage_subscription_fragment_change_the_plan_button);

        // The listeners read the fields when a tap happens, so setters called after the layout is
        // created still take effect.
        changePlanButton.setOnClickListener(this::onChangePlanClick);
        renewButton.setOnClickListener(this::onRenewClick);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up setters called while the fragment was in the
        // background.
        updateContent();
    }

    public void setSubscriptionListener(BelsatroSubscriptionFragment.SubscriptionListener subscriptionListener) {
        this.subscriptionListener = subscriptionListener;
    }

    public void setOnShowTierSubscriptionFragment(Runnable action) {
        this.showTierSubscriptionAction = action;
    }

    public void setActiveSubscription(@Nullable BelsatroPurchaseData activeSubscription) {
        this.activeSubscription = activeSubscription;
    }

    public void setShopData(@Nullable BelsatroShopData shopData) {
        this.shopData = shopData;
    }

    @Override
    public final void updateContent(@Nullable BelsatroScreenActivity activity, @Nullable Bundle arguments) {
        // Without the shop manager, shop data or an active purchase, control passes to the tier
        // list and the buttons keep their previous state.
        if (shopManager == null || shopData == null || activeSubscription == null) {
            if (showTierSubscriptionAction != null) {
                showTierSubscriptionAction.run();
            }
            return;
        }

        PurchaseSubscriptionData subscription = activeSubscription.getSubscriptionData();
        boolean hasSubscription = subscription != null && subscription.hasAccess();
        // Change plan needs another package to switch to: with one package it stays hidden, and
        // with more it follows access. For example, two packages with hasAccess false give GONE.
        if (shopData.getPackages().size() > 1) changePlanButton.setVisibility(hasSubscription ? View.VISIBLE : View.GONE);
        else changePlanButton.setVisibility(View.GONE);
        renewButton.setVisibility(hasSubscription ? View.VISIBLE : View.GONE);

        // active subscription
        BelsatroShopPackage shopPackage = null;
        if (shopData != null && activeSubscription != null && shopData.getPackages() != null) {

            // Takes the first package whose key matches the purchase's package key by
            // CTextUtils.isSame; with no match, shopPackage and the price both stay null.
            Optional<BelsatroShopPackage> first = shopData.getPackages().stream()
                    .filter(source -> CTextUtils.isSame(source.getKey(), activeSubscription.getPackageKey()))
                    .findFirst();
            if (first.isPresent()) shopPackage = first.get();

        }
        ShopSubscriptionData data = shopPackage != null ? shopManager.getShopSubscriptionData(shopPackage) : null;
        String priceString = data != null ? data.getPriceString() : null;

        // Disabled by default, and only the non-auto-renewing branch below enables it. A renewing
        // plan, a plan in grace period or a plan without an expiry therefore can't be bought again
        // from here.
        renewButton.setEnabled(false);
        if (subscription != null && subscription.getExpiration() != null) {
            // An auto-renewing plan in grace period shows the grace end and a renew prompt, and an
            // auto-renewing plan otherwise shows its next renewal date. A cancelled plan shows its
            // expiry and a renew prompt. When the subscription or its expiration is null, the
            // previous text stays.
            if (subscription.isAutoRenew()) {
                if (subscription.inGracePeriod()) {
                    renewButton.setText(BelsatroSettings.getString(R.string.belsatro_expires_on) + dateFormat.format(subscription.getGraceEnd()) + "\n" + BelsatroSettings.getString(R.string.belsatro_renew)  + priceString);
                } else {
                    renewButton.setText(BelsatroSettings.getString(R.string.belsatro_renews_on) + dateFormat.format(subscription.getExpiration()) + "\n" + priceString);
                }
            } else {
                renewButton.setEnabled(true);
                renewButton.setText(BelsatroSettings.getString(R.string.belsatro_expires_on) + dateFormat.format(subscription.getExpiration()) + "\n" + BelsatroSettings.getString(R.string.belsatro_renew)  + priceString);
            }
        }

        applyButtonStyle(shopData, renewButton);
        applyButtonStyle(shopData, changePlanButton);
    }

    /**
     * A non-empty primary color in the shop's OK-button style replaces the default background, and
     * a non-empty text color is parsed with HexColors. Without a text color, the text uses the
     * background's contrast color, which is also always the ripple foreground. The whole layout is
     * painted with the screen style's background color when one is set.
     */
    public final void applyButtonStyle(BelsatroShopData shopData, Button button) {
        if (shopData == null) {
            QLog.w("C-ManagedSubscriptionFragment", "Unable to setup ok button styles, shop data is null");
            return;
        }

        BelsatroSimpleButtonData okButtonData = shopData.getOkButton();
        BelsatroStyle screenStyle = shopData.getStyle();
        if (screenStyle != null) {
            String hexBgColor = screenStyle.getBgColor();
            if (!CTextUtils.isEmpty(hexBgColor)) {
                int bgColor = BelsatroUtil.color().hexToColor(hexBgColor);
                if (layout != null) layout.setBackgroundColor(bgColor);
            }
        }

        int defaultColor = BelsatroSettings.getColor(R.color.subscription_button_color);
        Integer textColor = null;
        int background = defaultColor;
        if (okButtonData != null) {
            BelsatroStyle okButtonStyle = okButtonData.getStyle();
            if (okButtonStyle != null) {
                String hexPrimaryColor = okButtonStyle.getPrimaryColor();
                String hexTextColor = okButtonStyle.getTextColor();
                if (!CTextUtils.isEmpty(hexTextColor)) textColor = HexColors.parseHexColor(hexTextColor);
                if (!CTextUtils.isEmpty(hexPrimaryColor)) background = BelsatroUtil.color().hexToColor(hexPrimaryColor);

            }
        }

        if (textColor == null) textColor = BelsatroUtil.color().getContrastColor(background);

        int foreground = BelsatroUtil.color().getContrastColor(background);

        BelsatroUtil.view(button).setupRippleBackground(
                background,
                foreground,
                -1,
                0,
                BelsatroSettings.getDimensionPixelSize(R.dimen.margin_large)
        );
        button.setTextColor(textColor);
    }

    /**
     * Runs the same action as the missing-data fallback in updateContent.
     */
    public final void onChangePlanClick(View v) {
        if (showTierSubscriptionAction != null) {
            showTierSubscriptionAction.run();
        }
    }

    public final void onRenewClick(View v) {
        BelsatroBaseActivity baseActivity = getBaseActivity();

        if (subscriptionListener != null && baseActivity != null) {

            // Disabling here makes repeated taps do nothing until updateContent enables the button
            // again for a non-renewing plan. This happens even when no matching package is found
            // below.
            renewButton.setEnabled(false);

            // active subscription
            if (activeSubscription != null) {
                BelsatroShopPackage shopPackage = null;
                if (shopData != null && shopData.getPackages() != null) {

                    // Uses the same key match as updateContent; without a match, no purchase
                    // starts.
                    for (BelsatroShopPackage source: shopData.getPackages()){
                        if (CTextUtils.isSame(source.getKey(), activeSubscription.getPackageKey())) {
                            shopPackage = source;
                            break;
                        }
                    }

                }

                if (shopPackage != null) {
                    subscriptionListener.buySelectedSubscription(shopPackage);
                }
            }

        }
    }

}
