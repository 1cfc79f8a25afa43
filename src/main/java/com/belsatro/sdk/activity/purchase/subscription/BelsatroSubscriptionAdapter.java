/*
 * Adapts shop packages into tier rows for a RecyclerView. Each row has a button labelled with
 * title, price and period, and a line under it. That line shows the monthly price and the saving
 * against the most expensive tier, or a my-plan label on the package the user currently has access
 * to. Tapping a row's button passes its package to the listener's buySelectedSubscription. The
 * owning fragment sets shop data, manager, active purchase and listener before binding, and
 * without shop data or manager, rows stay unbound.
 */
package com.belsatro.sdk.activity.purchase.subscription;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.contest.HexColors;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSimpleButtonData;
import com.belsatro.sdk.db.realm.model.purchase.PurchaseSubscriptionData;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopSubscriptionData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroSubscriptionAdapter extends AdvancedAbstractAdapter {

    @Nullable
    public BelsatroShopData shopData;
    @Nullable
    public BelsatroShopManagerInterface shopManager;
    @Nullable
    public BelsatroPurchaseData activeSubscription;
    public BelsatroSubscriptionFragment.SubscriptionListener subscriptionListener;

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_tier_subscription_item, parent, false);
        return new SubscriptionTierVH(view);
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object value) {
        // The casts hold because onCreateHolder ignores viewType and the tier fragment adds only
        // BelsatroShopPackage values.
        bindTier((SubscriptionTierVH) holder, (BelsatroShopPackage) value);
    }

    public final void bindTier(SubscriptionTierVH holder, BelsatroShopPackage tierPackage) {
        if (shopData == null || shopManager == null) {
            return;
        }

        // Without store details for the package, the row falls back to the bare title and hides
        // the bottom text.
        final ShopSubscriptionData subscriptionData = shopManager.getShopSubscriptionData(tierPackage);
        if (subscriptionData != null) {
            final String period = subscriptionData.getDurationString();
            final String priceString = subscriptionData.getPriceString();
            holder.getButton().setText(BelsatroSettings.getString(R.string.belsatro_subscription_package_title, tierPackage.getTitle(), priceString, period));

            // Example: a monthly tier at 10.00 and a 360-day tier at 96.00 give monthly prices of
            // 10.00 and 8.00. The cheaper tier's percent is round((1 - 8/10) * 100) = 20, so its
            // saving line shows. The most expensive tier gets 0, so its line is hidden.
            float monthlyPrice = BelsatroTierSubscriptionFragment.getMonthlyPrice(subscriptionData);
            float mostExpensiveMonthlyPrice = BelsatroTierSubscriptionFragment.getMostExpensiveMonthlyPrice(shopData, shopManager);
            // saving in percent compared to the most expensive monthly price
            int percent = Math.round((1 - monthlyPrice / mostExpensiveMonthlyPrice) * 100);
            if (percent > 0) {
                holder.getBottomTextView().setText(
                        BelsatroSettings.getString(R.string.belsatro_shop_subscription_bottom_text,
                                BelsatroTierSubscriptionFragment.getMonthlyPriceString(subscriptionData),
                                BelsatroSettings.getString(R.string.belsatro_monthly),
                                BelsatroSettings.getString(R.string.belsatro_save),
                                percent
                        )
                );

                holder.getBottomTextView().setVisibility(View.VISIBLE);
            } else {
                holder.getBottomTextView().setVisibility(View.GONE);
            }
        } else {
            holder.getButton().setText(tierPackage.getTitle());
            holder.getBottomTextView().setText(null);
            holder.getBottomTextView().setVisibility(View.GONE);
        }

        // Runs after the saving text so that the user's own plan replaces it with the my-plan
        // label in gold. A plan counts only while the purchase has access and its package key
        // equals the row's key. Both branches set activation and text color because holders are
        // reused for other rows.
        PurchaseSubscriptionData subscriptionDataObject = activeSubscription != null ? activeSubscription.getSubscriptionData() : null;
        if (activeSubscription != null && subscriptionDataObject != null && subscriptionDataObject.hasAccess()
                && tierPackage.getKey().equals(activeSubscription.getPackageKey())) {

            holder.getButton().setActivated(true);
            holder.getBottomTextView().setTextColor(BelsatroSettings.getContext().getResources().getColor(R.color.belsatro_gold));
            holder.getBottomTextView().setText(BelsatroSettings.getString(R.string.belsatro_subscription_my_plan));
            holder.getBottomTextView().setVisibility(View.VISIBLE);
        } else {
            holder.getButton().setActivated(false);
            holder.getBottomTextView().setTextColor(BelsatroSettings.getContext().getResources().getColor(R.color.subscription_bottom_text_color));
        }

        // A new listener is set on each bind, and it reads the field at tap time, so a listener
        // set later still receives taps.
        holder.getButton().setOnClickListener(v -> {
            if (subscriptionListener != null) subscriptionListener.buySelectedSubscription(tierPackage);
        });


        // Styling runs last and also applies to rows without store details.
        SubscriptionTierVH.applyOkButtonStyle(holder, shopData);

    }

    public void setSubscriptionListener(BelsatroSubscriptionFragment.SubscriptionListener subscriptionListener) {
        this.subscriptionListener = subscriptionListener;
    }


    public void setActiveSubscription(@Nullable BelsatroPurchaseData activeSubscription) {
        this.activeSubscription = activeSubscription;
    }

    public void setShopManager(@Nullable BelsatroShopManagerInterface shopManager) {
        this.shopManager = shopManager;
    }

    public void setShopData(@Nullable BelsatroShopData shopData) {
        this.shopData = shopData;
    }

    public static class SubscriptionTierVH extends RecyclerView.ViewHolder {
        private final AppCompatButton button;
        private final TextView bottomTextView;

        public SubscriptionTierVH(@NonNull View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.belsatro_tier_subscription_item_button);
            bottomTextView = itemView.findViewById(R.id.belsatro_tier_subscription_item_bottom_text_view);

        }

        public TextView getBottomTextView() {
            return bottomTextView;
        }

        public AppCompatButton getButton() {
            return button;
        }

        /**
         * Lets the adapter style a holder's private button, using the same color rules as
         * BelsatroManageSubscriptionFragment.applyButtonStyle but without painting a screen
         * background.
         */
        public static void applyOkButtonStyle(SubscriptionTierVH vh, BelsatroShopData shopData) {
            vh.setupOkButtonStyle(shopData);
        }

        private void setupOkButtonStyle(BelsatroShopData shopData) {
            // With no shop data, the recycled button keeps whatever colors it had before.
            if (shopData == null) {
                return;
            }

            BelsatroSimpleButtonData okButtonData = shopData.getOkButton();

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
    }
}
