/*
 * Shows one purchasable shop package: it loads the shop named by the "intent_belsatro_key"
 * argument, styles the buy button from the shop data, and then either sends the user on to the
 * after-purchase page or lets them buy. updateContent and pull-to-refresh go through loadShop,
 * then setupShop and findPurchasedPackage; if nothing is owned, the shop manager loads the package
 * listing. That listing goes to packageListingListener, which checks the user's purchases, and
 * onPurchasesLoaded or onPurchasesError finish the flow. The shared fields shopData and
 * shopPackage are rewritten along this path and read by the buy click, the purchase callbacks and
 * updateButtonText.
 */
package com.belsatro.sdk.activity.purchase.single;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.activity.contest.HexColors;
import com.belsatro.sdk.activity.purchase.AbstractBelsatroShopManagerFragment;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSimpleButtonData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.purchase.ShopPackageListingUpdateListener;
import com.belsatro.sdk.service.purchase.ShopPurchaseListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.ShopWildCardFormatter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.List;

public class BelsatroSingleItemShopFragment extends AbstractBelsatroShopManagerFragment {

    /**
     * Pull-to-refresh passes 0, which loadShop hands to setUpdateInterval; updateContent passes
     * -1, which leaves the helper's interval unset.
     */
    public final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> loadShop(0);
    /**
     * Set by setupShop on each load and read by the button, purchase and navigation code; it may
     * be null if the load returned no data.
     */
    public BelsatroShopData shopData;
    /**
     * Reset to null at the start of setupShop, set to the shop's first package, then replaced by
     * the matching entry from the package listing.
     */
    public BelsatroShopPackage shopPackage;

    public SwipeRefreshLayout refreshLayout;
    public TextView purchaseButton;
    public BelsatroArticleView articleView;
    public ProgressBar progressBar;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_shop_fragment_single_item;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle bundle) {
        refreshLayout = view.findViewById(R.id.belsatro_shop_fragment_single_item_swipe_refresh);
        articleView = view.findViewById(R.id.belsatro_shop_fragment_article_view);
        purchaseButton = view.findViewById(R.id.belsatro_purchase_single_item_button);
        progressBar = view.findViewById(R.id.belsatro_purchase_button_spinner);

        refreshLayout.setOnRefreshListener(refreshListener);
        articleView.setThumbnails(false);
        BelsatroUtil.color().setupSpinnerColor(progressBar, Color.WHITE);
        purchaseButton.setOnClickListener(this::onBuyClicked);

        // Without a shop manager the fragment shows the error popup and never starts loading, and
        // updateContent then returns early.
        shopManager = BelsatroSettings.config().getShopManager();
        if(shopManager == null){
            showErrorPopup();
            return;
        }
        startLoadingPhase();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity caller, Bundle data) {
        if(shopManager == null){
            return;
        }
        // -1 is below the interval check in loadShop, so the helper keeps its own update interval.
        loadShop(-1);
    }

    public final void loadShop(long interval){
        String shopKey = null;
        Bundle arguments = getArguments();
        if(arguments != null) {
            shopKey = arguments.getString("intent_belsatro_key", null);
        }

        // A missing or empty key only stops the refresh spinner; no error popup is shown.
        if(TextUtils.isEmpty(shopKey)){
            refreshLayout.setRefreshing(false);
            return;
        }

        // The lambda below needs an effectively final copy, because shopKey is reassigned above.
        String finalShopKey = shopKey;
        BelsatroSdkHelper<BelsatroShopData> helper = BelsatroSDK.shop().getShop(shopKey)
                .onData(data -> setupShop(finalShopKey, data))
                .onError((code, msg) -> showErrorPopup());

        if(interval >= 0) {
            helper.setUpdateInterval(interval);
        }

        helper.load();
    }

    public final void setupShop(String key, BelsatroShopData data){
        if(shopManager == null) {
            refreshLayout.setRefreshing(false);
            return;
        }

        shopData = data;
        // With null data no styling is applied, but the flow continues: findPurchasedPackage then
        // reports null and the error popup is shown.
        if(data == null) {
            QLog.w("c-SingleItemShopFragment", "Unable to setup ok button styles, shop data is null");
        } else {
            BelsatroSimpleButtonData okBtnData = data.getOkButton();
            BelsatroStyle style = shopData.getStyle();
            if(style != null) {
                String bgColor = style.getBgColor();
                if(!CTextUtils.isEmpty(bgColor)) {
                    int colorInt = BelsatroUtil.color().hexToColor(bgColor);
                    // The shop style's background colour is applied to the whole fragment layout,
                    // not to the button.
                    if(layout != null) {
                        layout.setBackgroundColor(colorInt);
                    }
                }
            }
            // Default button background when the ok button has no style. For example, with no
            // style at all the background is this resource colour and the text is its contrast
            // colour.
            int bgColor = BelsatroSettings.getColor(R.color.subscription_button_color);
            Integer textColor = null;
            // The ok button's primary colour becomes the button background and its text colour
            // becomes the label colour; each is used only when non-empty.
            if(okBtnData != null) {
                style = okBtnData.getStyle();
                if(style != null) {
                    String styleTextColor = style.getPrimaryColor();
                    String bgStyleColor = style.getTextColor();
                    if(!CTextUtils.isEmpty(bgStyleColor)) {
                        textColor = HexColors.parseHexColor(bgStyleColor);
                    }
                    if(!CTextUtils.isEmpty(styleTextColor)) {
                        bgColor = BelsatroUtil.color().hexToColor(styleTextColor);
                    }
                }
            }
            //In no case let's have a null text color here, use color util as failsafe
            if(textColor == null) {
                textColor = BelsatroUtil.color().getContrastColor(bgColor);
            }

            // The ripple colour is the contrast colour of the chosen background.
            BelsatroUtil.view(purchaseButton).setupRippleBackground(bgColor, BelsatroUtil.color().getContrastColor(bgColor),
                    Color.WHITE, 0,  BelsatroSettings.getDimensionPixelSize(R.dimen.margin_large));
            purchaseButton.setTextColor(textColor);
        }

        // Cleared so that onBuyClicked cannot buy a stale package while the asynchronous purchase
        // lookup runs.
        shopPackage = null;
        findPurchasedPackage(purchasedPack -> {
            if (purchasedPack != null) {
                // The package is already owned, so the user skips the shop and goes to its
                // after-purchase page.
                navigateAfterPurchase(purchasedPack);
            } else {
                if (data != null) {
                    articleView.update(data.getArticle());
                    shopPackage = data.findFirstPackage();
                    if(shopPackage != null && shopPackage.getKey() != null) {
                        // The purchase listener is registered under the shop key before packages
                        // are loaded; the listing result arrives in packageListingListener.
                        shopManager.setShopPurchaseListener(key, purchaseListener);
                        shopManager.loadPackages(shopData, packageListingListener);
                        return;
                    }
                }

                // Reached when the data is null, it has no package, or the first package has no
                // key.
                showErrorPopup();
            }
        });
    }

    public final ShopPurchaseListener purchaseListener = new ShopPurchaseListener(){
        @Override
        public void onPurchaseSuccess(BelsatroPurchaseData data) {
            FragmentActivity activity = getActivity();
            if(activity != null){
                Toast.makeText(activity, BelsatroSettings.getString(R.string.belsatro_purchase_succeeded), Toast.LENGTH_LONG).show();
            }

            // Navigation only happens while the fragment is still attached to a context.
            if(getContext() != null) {
                navigateAfterPurchase(shopPackage);
            }

            // Force a fresh reload of this shop's purchases
            if (shopData != null) {
                // An interval of 0 with no callbacks reloads this shop's purchase records, so
                // later findPurchasedPackage calls can see the new purchase.
                BelsatroSDK.shop()
                        .getMyShopPurchases(shopData.getKey())
                        .setUpdateInterval(0)
                        .load();
            }
        }

        @Override
        public void onPurchaseError(BelsatroPurchaseData data, int responseCode, String message) {
            FragmentActivity activity = getActivity();
            if(activity != null){
                Toast.makeText(activity, BelsatroSettings.getString(R.string.belsatro_purchase_failed), Toast.LENGTH_LONG).show();
            }
            // Restores the label that onBuyClicked cleared before starting the purchase.
            updateButtonText();
            // The button and spinner are restored on the UI thread, because this callback may
            // arrive on another thread.
            BelsatroWorkService.runOnUiThread(() -> {
                purchaseButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            });
        }
    };

    /**
     * The label is the ok button text, or the default buy string if that is empty, with shop
     * wildcards filled in. The price from the currency template goes on a second line, e.g. "Buy"
     * then a new line and the formatted price.
     */
    public final void updateButtonText(){
        String buttonText = null;
        if(shopData != null) {
            BelsatroSimpleButtonData btnData = shopData.getOkButton();
            if (btnData != null) {
                buttonText = btnData.getText();
            }
        }

        if(CTextUtils.isEmpty(buttonText)){
            buttonText = BelsatroSettings.getString(R.string.belsatro_buy);
        }

        String price = new ShopWildCardFormatter(shopData, shopPackage).format(shopData.getCurrencyTemplate());
        buttonText = new ShopWildCardFormatter(shopData, shopPackage).format(buttonText);
        buttonText += "\n" + price;

        purchaseButton.setText(buttonText);
    }

    /**
     * The click checks ownership again first, so an owned package navigates instead of starting a
     * new purchase.
     */
    public final void onBuyClicked(View view){
        findPurchasedPackage(purchasedPack -> {
            if(purchasedPack != null){
                navigateAfterPurchase(purchasedPack);
            } else {
                BelsatroBaseActivity baseActivity = getBaseActivity();
                // If any of these is missing, the click does nothing.
                if(shopManager != null && shopData != null
                        && shopPackage != null && baseActivity != null) {
                    // The label is cleared and the spinner shown until purchaseListener reports
                    // the result; only the error path restores them here.
                    purchaseButton.setText("");
                    purchaseButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);

                    shopManager.buySingleItem(baseActivity, shopData, shopPackage);
                }
            }
        });
    }

    /**
     * Reports the owned package for the current shop, or null, through the listener once the
     * asynchronous Realm read has finished.
     */
    public final void findPurchasedPackage(BelsatroResultListener<BelsatroShopPackage> listener) {
        if(shopData == null) {
            listener.onResult(null);
            return;
        }
        // Consumable shops always report null, so the buy path stays open for repeat purchases.
        if("consumable".equals(shopData.getShopType())){
            listener.onResult(null);
            return;
        }

        BelsatroRealmHelper.read(realm -> {
            List<BelsatroPurchaseData> purchases = BelsatroPurchaseData.getShopPurchases(realm, shopData.getKey());
            if(purchases != null && !purchases.isEmpty()) {
                // Only the first stored purchase is checked, and its package is found by key.
                BelsatroPurchaseData purchase = purchases.get(0);
                if(purchase != null) {
                    BelsatroShopPackage pkg = realm.where(BelsatroShopPackage.class).equalTo("key", purchase.getPackageKey()).findFirst();
                    if(pkg != null){
                        // The package is copied out of Realm so it can be used after the read
                        // ends.
                        return realm.copyFromRealm(pkg);
                    }
                    return pkg;
                }
            }
            return null;
        }).onResult(listener::onResult).runTransactionAsync();
    }

    /**
     * Nothing happens when the package or its after-purchase navigation is null.
     */
    public final void navigateAfterPurchase(BelsatroShopPackage shopPackage){
        if(shopPackage != null){
            BelsatroNavigationData afterPurchaseNavigation = shopPackage.getAfterPurchaseNavigation();
            if(afterPurchaseNavigation != null){
                // The new bundle starts as a copy of this fragment's arguments and adds the target
                // URLs.
                Bundle bundle = new Bundle(getArguments());

                String shopRedirect = null;
                Bundle arguments = getArguments();
                if(arguments != null) {
                    shopRedirect = arguments.getString("shop_redirect", null);
                }

                // A non-empty "shop_redirect" argument takes priority over the package's own
                // internal URL.
                if(!TextUtils.isEmpty(shopRedirect)){
                    bundle.putString("intent_internal_url", shopRedirect);
                } else {
                    bundle.putString("intent_internal_url", afterPurchaseNavigation.getInternalUrl());
                }
                bundle.putString("intent_error_internal_url", afterPurchaseNavigation.getErrorInternalUrl());

                // The page is passed to replaceSelf even when no target frame was found.
                Fragment page = BelsatroNavigationData.getTargetFrame(getContext(), bundle);
                if(page != null){
                    page.setArguments(bundle);
                }

                startContentPhase();
                replaceSelf(page);
            }
        }
    }

    /**
     * Looks in the listing for the package whose key matches the current one and adopts that entry
     * before checking the user's purchases for the shop. If no entry matches, the error popup is
     * shown.
     */
    public final ShopPackageListingUpdateListener packageListingListener = packages -> {
        for(int i = 0; i < packages.size(); i++){
            BelsatroShopPackage updated = packages.get(i);
            if(updated != null && TextUtils.equals(shopPackage.getKey(), updated.getKey())){
                shopPackage = updated;
                BelsatroSDK.shop()
                        .getMyShopPurchases(shopData.getKey())
                        .onData(this::onPurchasesLoaded)
                        .onError(this::onPurchasesError)
                        .load();
                return;
            }
        }
        showErrorPopup();
    };

    public final void onPurchasesLoaded(List<BelsatroPurchaseData> data){
        // Any purchase record for this shop counts as owned, whichever package it was for.
        boolean restricted = data != null && !data.isEmpty();
        if(restricted){
            navigateAfterPurchase(shopPackage);
        } else {
            // No purchases is handled the same way as a failed lookup: the buy button is shown.
            onPurchasesError(-1, null);
        }
    }

    public final void onPurchasesError(int code, String msg){
        BelsatroShopPackage pkg = shopPackage;
        refreshLayout.setRefreshing(false);
        // The refresh spinner always stops, but the button text and content are shown only when
        // shop data and the layout exist.
        if (shopData != null && layout != null) {
            shopPackage = pkg;
            updateButtonText();
            startContentPhase();
        }
    }

    /**
     * The popup's positive button calls updateContent, which retries with loadShop(-1) unless
     * there is no shop manager.
     */
    public final void showErrorPopup(){
        refreshLayout.setRefreshing(false);
        BelsatroPopupFragment.createPopup(404, 111)
                .setOnPositiveClick(this::updateContent)
                .showPopup(getScreenActivity());
    }
}
