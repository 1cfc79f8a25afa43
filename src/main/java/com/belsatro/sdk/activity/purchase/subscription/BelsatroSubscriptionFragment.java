/*
 * Runs the subscription shop screen. The shop is loaded by the "intent_belsatro_key" argument, the
 * screen is styled from the shop's style, and its packages are loaded through the shop manager.
 * The user's access is then checked, first against server purchases and then through the shop
 * manager's Google Play check. activePurchase, filled by those checks, decides whether the child
 * menu shows the manage or the tier fragment and whether after-purchase navigation runs.
 * onLayoutCreated must set shopManager and its purchase listener before updateContent runs.
 * updateContent runs twice: once to start loadShop, and again from loadShop's data callback once
 * shopData is set.
 */
package com.belsatro.sdk.activity.purchase.subscription;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.activity.contest.HexColors;
import com.belsatro.sdk.activity.purchase.AbstractBelsatroShopManagerFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.PurchaseSubscriptionData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.purchase.ShopPurchaseListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.shop.RestoreSubscription;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.concurrent.TimeUnit;

/**
 * Displays belsatro shop content.
 */
public class BelsatroSubscriptionFragment extends AbstractBelsatroShopManagerFragment {

    /**
     * Update interval passed by pull-to-refresh; loadShop only applies intervals of zero or more,
     * so a refresh sets an interval of 0, while updateContent passes -1 to leave the helper's own
     * interval alone.
     */
    public static final int ZERO = 0;
    public Button navigateButton;
    public View bottomControlsLayout;
    public SwipeRefreshLayout refreshLayout;
    public BelsatroArticleView articleView;
    public ViewGroup menuFragmentContainer;
    public TextView restorePurchaseButton;
    public TextView manageSubscriptionsButton;
    /**
     * Stays null until loadShop's data callback fills it; updateContent treats null as "not loaded
     * yet" and starts a load instead of drawing.
     */
    public BelsatroShopData shopData;
    /**
     * Orientation at layout creation, compared in onConfigurationChanged so the activity is only
     * recreated on a real rotation.
     */
    public int orientation = 0;
    /**
     * Purchase the screen treats as the user's current one, or null. It is set from server
     * purchases or from the Google Play check, and it drives which child fragment is shown, the
     * manage link, restore and after-purchase navigation.
     */
    public BelsatroPurchaseData activePurchase;

    /**
     * Registered with the base activity in onLayoutCreated and removed in onDestroyView, so it is
     * only active while this view exists.
     */
    public final OnBackListener onBackListener = new SubscriptionBackListener(this);

    /**
     * Pull-to-refresh reloads the shop; the data callback then calls updateContent, which stops
     * the spinner.
     */
    public final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> loadShop(ZERO);

    /*
    Set once a subscription status update has been requested from the server.
     */
    public boolean restoreInProgress = false;

    /**
     * Interface used to trigger buying subscription from sub fragment
     */
    public interface SubscriptionListener {
        /**
         * Called by the tier fragment when a package is chosen; tierSubscriptionListener decides
         * between buying it and continuing with existing access.
         */
        void buySelectedSubscription(BelsatroShopPackage shopPackage);
    }

    /**
     * Returns true only when an entry was popped from the child back stack, so a back press can be
     * used up here before the screen itself closes.
     */
    public final boolean popChildFragment() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            // The pop runs immediately so the findFragmentById call inside updateMenuFragment
            // already sees the fragment that is back on top and can rewire it with current data.
            getChildFragmentManager().popBackStackImmediate();
            updateMenuFragment();
            return true;
        }
        return false;
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_subscription_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        // Read from the application context's configuration at layout time; this is the base value
        // for the rotation check.
        this.orientation = BelsatroSettings.getContext().getResources().getConfiguration().orientation;
        this.bottomControlsLayout = findViewById(R.id.belsatro_subscription_bottom_controls_layout);
        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.belsatro_subscription_fragment_swipe_refresh);
        this.articleView = (BelsatroArticleView) findViewById(R.id.belsatro_subscription_fragment_article_view);
        this.menuFragmentContainer = (ViewGroup) findViewById(R.id.belsatro_subscription_fragment_menu_fragment_placeholder);
        this.restorePurchaseButton = (TextView) findViewById(R.id.belsatro_subscription_fragment_restore_purchase_button);
        this.manageSubscriptionsButton = (TextView) findViewById(R.id.belsatro_subscription_fragment_manage_subscriptions_buton);
        this.navigateButton = (Button) findViewById(R.id.belsatro_subscription_fragment_navigate_button);
        // First wiring of the manage link, using the general subscriptions page; it is replaced
        // below when a shop manager exists.
        this.manageSubscriptionsButton.setOnClickListener(new OnBelsatroContentClick()
                .setTarget("web")
                .setWebUrl(BelsatroSettings.getString(R.string.google_play_manage_subscriptions))
                .setOpenInBrowser(true));
        this.articleView.setThumbnails(false);
        // Enabled for use while the manage fragment is shown; handlePurchaseAccess only navigates
        // when the active purchase has access.
        this.navigateButton.setOnClickListener(view1 -> handlePurchaseAccess());
        this.refreshLayout.setOnRefreshListener(refreshListener);
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null) {
            // Removing before adding keeps the same listener from being registered twice when the
            // view is created again on the same fragment.
            activity.removeOnBackListener(onBackListener);
            activity.addOnBackListener(onBackListener);
        }
        // Without a shop manager nothing can be loaded or bought, so the error popup is shown and
        // no loading phase starts.
        shopManager = BelsatroSettings.config().getShopManager();
        if (shopManager == null) {
            showErrorPopup();
        } else {
            Bundle arguments = getArguments();
            // The purchase listener is tied to the shop key from the arguments, so purchase
            // results for this shop reach purchaseListener.
            shopManager.setShopPurchaseListener(arguments != null ? arguments.getString("intent_belsatro_key", null) : null,
                    this.purchaseListener);
            // set dynamic links
            String self = BelsatroSettings.getContext().getApplicationContext().getPackageName();
            // With a Google Play active purchase, the link points at that subscription using its
            // Play ID and this app's package name; otherwise the general page is used. On a first
            // layout activePurchase is still null, so the general page is chosen.
            this.manageSubscriptionsButton.setOnClickListener(new OnBelsatroContentClick()
                    .setTarget("web")
                    .setWebUrl(activePurchase != null && "google_play".equals(activePurchase.getPurchasePlatform()) ?
                            BelsatroSettings.getString(R.string.google_play_manage_single_subscription, activePurchase.getPlayID(), self) :
                            BelsatroSettings.getString(R.string.google_play_manage_subscriptions))
                    .setOpenInBrowser(true));
            // A purchase in its grace period turns the manage button into a red payment-problem
            // warning. updateContent later sets this button's text color from the shop style.
            if (activePurchase != null && activePurchase.inGracePeriod()) {
                this.manageSubscriptionsButton.setTextColor(BelsatroSettings.getColor(R.color.belsatro_red));
                this.manageSubscriptionsButton.setText(BelsatroSettings.getString(R.string.belsatro_problem_with_your_payment));
            } else {
                this.manageSubscriptionsButton.setTextColor(BelsatroSettings.getColor(R.color.belsatro_black));
                this.manageSubscriptionsButton.setText(BelsatroSettings.getString(R.string.belsatro_manage_subscriptions));
            }
            // The screen stays in the loading phase until a later path calls startContentPhase or
            // navigates away.
            startLoadingPhase();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the content load on every resume, so returning to the screen also re-checks the
        // shop and subscriptions.
        updateContent();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity is recreated only when the orientation really differs; the stored value is
        // then updated so a repeated callback with the same orientation does nothing.
        if (getActivity() != null && newConfig.orientation != this.orientation) {
            getActivity().recreate();
            this.orientation = newConfig.orientation;
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters the back listener before the view goes away, matching the registration in
        // onLayoutCreated.
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.removeOnBackListener(onBackListener);
        }
        super.onDestroyView();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, final Bundle savedInstanceState) {
        // First pass with no shop: load it. The data callback sets shopData and calls
        // updateContent again, which then takes the drawing branch.
        if (this.shopData == null) {
            // -1 is below zero, so loadShop leaves the helper's update interval unchanged.
            loadShop(-1L);
        } else {
            this.refreshLayout.setRefreshing(false);
            if (shopManager == null) {
                showErrorPopup();
            } else {
                // Default is a white background with no text color. For example, a style with a
                // background hex and no text color gives that background, and the text color is
                // then derived from it by getContrastColor.
                int backgroundColor = Color.WHITE;
                Integer textColor = null;
                BelsatroStyle style = shopData.getStyle();
                if (style != null) {
                    String bgColor = style.getBgColor();
                    String txtColor = style.getTextColor();
                    if (!CTextUtils.isEmpty(txtColor)) {
                        // Text and background hex strings go through different parsers: HexColors
                        // for text and the color utility for background.
                        textColor = HexColors.parseHexColor(txtColor);
                    }
                    if (!CTextUtils.isEmpty(bgColor)) {
                        backgroundColor = BelsatroUtil.color().hexToColor(bgColor);
                    }
                }
                if (textColor == null) {
                    textColor = BelsatroUtil.color().getContrastColor(backgroundColor);
                }
                this.refreshLayout.setBackgroundColor(backgroundColor);
                this.bottomControlsLayout.setBackgroundColor(backgroundColor);
                this.restorePurchaseButton.setTextColor(textColor);
                this.manageSubscriptionsButton.setTextColor(textColor);
                this.articleView.update(shopData.getArticle());
                // Packages are loaded before access is checked. An empty package list shows the
                // error popup instead of a menu.
                shopManager.loadPackages(shopData, (selfPackages) -> {
                    if (selfPackages.isEmpty()) {
                        showErrorPopup();
                    } else {
                        // The choice is made from activePurchase, as set by the check, and not
                        // from the Boolean passed in. With access the manage fragment is shown;
                        // otherwise the tier list is shown and the content phase starts.
                        checkServerSubscription((hasAccessResult) -> {
                            if (activePurchase != null) {
                                PurchaseSubscriptionData sub = activePurchase.getSubscriptionData();
                                if (sub != null && sub.hasAccess()) {
                                    showManageSubscriptionFragment();
                                    resolveActivePackage();
                                    return;
                                }
                            }
                            showTierSubscriptionFragment();
                            startContentPhase();
                        });
                    }
                });
            }
        }
    }

    /**
     * Check if we have active subscription and resolve active shop package
     */
    public final void resolveActivePackage() {
        // Without a purchase or shop there is no package to match, so the screen simply shows its
        // content.
        if (activePurchase == null || shopData == null) {
            startContentPhase();
        } else {
            BelsatroShopPackage selfPackage = null;
            // There is no break here, so if several packages share the purchase's key, the last
            // match is kept.
            for (BelsatroShopPackage model : shopData.getPackages()) {
                if (model.getKey().equals(activePurchase.getPackageKey())) {
                    selfPackage = model;
                }
            }
            // If the purchase's package is not in this shop, the content is shown; otherwise
            // access is checked again and onAccessResult decides what to do.
            if (selfPackage == null) {
                startContentPhase();
            } else {
                // has access to subscription package
                checkServerSubscription(this::onAccessResult);
            }
        }
    }

    /**
     * Resolves where to go after purchase. It loads the shop named by the active purchase's own
     * shop key, finds the package with the purchase's package key, and reports that package's
     * after-purchase navigation. It reports null when there is no purchase, no shop data or no
     * matching package.
     */
    public final void fetchAfterPurchaseNavigation(BelsatroResultListener<BelsatroNavigationData> listener) {
        if (this.activePurchase == null) {
            listener.onResult(null);
        } else {
            String myPackageKey = this.activePurchase.getPackageKey();
            String myShopKey = this.activePurchase.getShopKey();
            // Uses the purchase's shop key, which may differ from the "intent_belsatro_key"
            // argument used elsewhere.
            BelsatroSDK.shop().getShop(myShopKey)
                    .onData(data -> {
                        BelsatroNavigationData target = null;
                        if (data != null && data.getPackages() != null) {
                            for (BelsatroShopPackage shopPackage : data.getPackages()) {
                                // The first package with the purchased key wins, and the loop
                                // stops there.
                                if (myPackageKey.equals(shopPackage.getKey())) {
                                    target = shopPackage.getAfterPurchaseNavigation();
                                    break;
                                }
                            }
                        }
                        listener.onResult(target);
                    }).load();
        }
    }

    /**
     * Loads the shop named by the "intent_belsatro_key" argument; a negative updateInterval keeps
     * the helper's default interval.
     */
    public final void loadShop(long updateInterval) {
        Bundle arguments = getArguments();
        String belsatroKey = arguments != null ? arguments.getString("intent_belsatro_key", null) : null;
        // With no shop key only the spinner is stopped; nothing is loaded and the screen stays in
        // its loading phase.
        if (TextUtils.isEmpty(belsatroKey)) {
            this.refreshLayout.setRefreshing(false);
        } else {
            BelsatroSdkHelper<BelsatroShopData> dataHelper = BelsatroSDK.shop().getShop(belsatroKey)
                    .onData(shopData -> {
                        d("setShopData[%s]", belsatroKey);
                        // shopData must be set before updateContent is called, or updateContent
                        // would start another load instead of drawing.
                        this.shopData = shopData;
                        updateContent();
                    })
                    .onError((code, message) -> showErrorPopup());
            // 0 from pull-to-refresh is applied, and -1 from updateContent is skipped.
            if (updateInterval >= 0) {
                dataHelper.setUpdateInterval(updateInterval);
            }
            dataHelper.load();
        }
    }

    /**
     * Shows the package list, with tierSubscriptionListener deciding what a selection does. The
     * navigate button is hidden only when showMenuFragment actually swapped the fragment.
     */
    public final void showTierSubscriptionFragment() {
        BelsatroTierSubscriptionFragment subFragment = new BelsatroTierSubscriptionFragment();
        subFragment.setSubscriptionListener(tierSubscriptionListener);
        subFragment.setShopData(shopData);
        subFragment.setActiveSubscription(activePurchase);
        // Passing null lets showMenuFragment put the tier list on the back stack when another
        // fragment is already shown, so back returns to it.
        if (showMenuFragment(subFragment, null)) {
            navigateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the existing-subscription view, where a selection buys a package directly. It also
     * gets a callback to open the tier list, which then lands on the back stack above it.
     */
    public final void showManageSubscriptionFragment() {
        BelsatroManageSubscriptionFragment manageFragment = new BelsatroManageSubscriptionFragment();
        manageFragment.setSubscriptionListener(this::buyPackage);
        manageFragment.setShopData(shopData);
        manageFragment.setActiveSubscription(activePurchase);
        manageFragment.setOnShowTierSubscriptionFragment(this::showTierSubscriptionFragment);
        // false keeps this fragment off the back stack, so it is the base the tier list returns
        // to.
        if (showMenuFragment(manageFragment, false)) {
            navigateButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Make sure that menu fragment is up to date with current state
     */
    public final void updateMenuFragment() {
        // Rewires whichever child fragment is on screen with the current shopData and
        // activePurchase and sets the navigate button to match, for example after a back-stack pop
        // brings an older fragment back.
        if (getActivity() != null) {
            Fragment menuFragment = getChildFragmentManager().findFragmentById(R.id.belsatro_subscription_fragment_menu_fragment_placeholder);
            if (menuFragment instanceof BelsatroManageSubscriptionFragment) {
                BelsatroManageSubscriptionFragment subFragment = (BelsatroManageSubscriptionFragment) menuFragment;
                subFragment.setShopData(shopData);
                subFragment.setActiveSubscription(activePurchase);
                subFragment.setOnShowTierSubscriptionFragment(this::showTierSubscriptionFragment);
                subFragment.setSubscriptionListener(this::buyPackage);
                subFragment.setSubscriptionListener(tierSubscriptionListener);
                navigateButton.setVisibility(View.VISIBLE);
            } else if (menuFragment instanceof BelsatroTierSubscriptionFragment) {
                BelsatroTierSubscriptionFragment subFragment = (BelsatroTierSubscriptionFragment) menuFragment;
                subFragment.setShopData(shopData);
                subFragment.setActiveSubscription(activePurchase);
                subFragment.setSubscriptionListener(tierSubscriptionListener);
                navigateButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Positive click retries updateContent, which reloads the shop if it is still missing or
     * redraws it if it is present.
     */
    public final void showErrorPopup() {
        BelsatroPopupFragment.createPopup(404, 111)
                .setOnPositiveClick(this::updateContent)
                .showPopup(getScreenActivity());
    }

    /**
     * Receives purchase results for this shop from the shop manager, registered in
     * onLayoutCreated.
     */
    public final ShopPurchaseListener purchaseListener = new ShopPurchaseListener() {
        @Override
        public void onPurchaseError(BelsatroPurchaseData failedPurchase, int errorCode, String errorMessage) {
            Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_purchase_failed), Toast.LENGTH_LONG).show();
            // The content phase is entered on the UI thread, so the user can choose again after a
            // failed purchase.
            BelsatroWorkService.runOnUiThread(BelsatroSubscriptionFragment.this::startContentPhase);
        }

        @Override
        public void onPurchaseSuccess(BelsatroPurchaseData activePurchase) {
            Toast.makeText(BelsatroSettings.getContext(), BelsatroSettings.getString(R.string.belsatro_purchase_succeeded), Toast.LENGTH_LONG).show();
            // After a successful purchase the server is asked again for access;
            // handlePurchaseAccess then navigates only if the refreshed activePurchase has access.
            BelsatroSubscriptionFragment.this.checkServerSubscription((hasUpdated) -> handlePurchaseAccess());
        }
    };

    /**
     * One-shot guard so after-purchase navigation runs at most once per fragment instance; nothing
     * in this class resets it.
     */
    public boolean afterPurchaseHandled = false;

    /**
     * Starts after-purchase navigation when the active purchase's subscription has access and
     * navigation has not run yet; otherwise it does nothing.
     */
    public final void handlePurchaseAccess() {
        if (!afterPurchaseHandled) {
            boolean hasAccess = false;
            if (activePurchase != null) {
                PurchaseSubscriptionData subData = activePurchase.getSubscriptionData();
                if (subData != null) {
                    hasAccess = subData.hasAccess();
                }
            }
            if (hasAccess) {
                this.afterPurchaseHandled = true;
                d("useAfterPurchaseNavigation");
                navigateAfterPurchase();
            }
        }
    }

    /**
     * A package is bought unless it is the one already held with access. For example, with active
     * package "gold" that has access, choosing "gold" continues to navigation, while choosing
     * "silver" starts a purchase.
     */
    public final SubscriptionListener tierSubscriptionListener = (pkg) -> {
        if (activePurchase == null || // no subscription
                activePurchase.getSubscriptionData() == null || // no subscription data
                !activePurchase.getSubscriptionData().hasAccess() || // not active
                !activePurchase.getPackageKey().equals(pkg.getKey())) { // not same package

            buyPackage(pkg);
        } else {
            handlePurchaseAccess();
        }
    };

    /**
     * Handles the result of a re-check. With arguments, a "manage_subscription" flag or a purchase
     * without access keeps the user on this screen; otherwise navigation proceeds. Without
     * arguments it always tries navigation. The decision reads activePurchase, not the Boolean.
     */
    public final void onAccessResult(Boolean hasAccessResult) {
        Bundle intentData = getArguments();
        if (intentData != null) {
            PurchaseSubscriptionData subscriptionData = null;
            if (activePurchase != null) {
                subscriptionData = activePurchase.getSubscriptionData();
            }
            if (intentData.getBoolean("manage_subscription", false) ||
                    subscriptionData == null ||
                    !subscriptionData.hasAccess()) {

                startContentPhase();
            } else {
                handlePurchaseAccess();
            }
        } else {
            handlePurchaseAccess();
        }
    }

    /**
     * Finds the user's access for the current shop, reporting through listener. Server purchases
     * are scanned first. The first one with access becomes activePurchase and the listener gets
     * true. An auto-renewing one without access triggers one restore request, after which this
     * method runs again. If nothing gives access, the Google Play check reports instead.
     */
    public final void checkServerSubscription(BelsatroResultListener<Boolean> listener) {
        if (shopManager == null || shopData == null) {
            listener.onResult(false);
        } else {
            String shopKey = shopData.getKey();
            BelsatroSDK.shop().getMyShopPurchases(shopKey)
                    .onData((purchases) -> {
                        // find active purchase
                        if (purchases != null) {
                            for (BelsatroPurchaseData purchase : purchases) {
                                if (purchase != null) {
                                    PurchaseSubscriptionData subData = purchase.getSubscriptionData();
                                    if (subData != null) {
                                        // The loop stops at the first purchase with access;
                                        // purchases after it are not looked at.
                                        if (subData.hasAccess()) {
                                            setActivePurchase(purchase);
                                            break;
                                        } else if (subData.isAutoRenew()) {
                                            // subscriptions needs update
                                            if (updateServerSubscriptionStatus(purchase, listener)) {
                                                // A restore request was sent; its after-request
                                                // callback re-runs this check with the same
                                                // listener, so this pass must not report.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // check if we have subscription
                        if (this.activePurchase != null) {
                            // activePurchase may come from this pass or from an earlier one; only
                            // a purchase that has access ends the check here.
                            PurchaseSubscriptionData subData = this.activePurchase.getSubscriptionData();
                            if (subData != null && subData.hasAccess()) {
                                listener.onResult(true);
                            } else {
                                // activePurchase exists but has no access, so the Google Play
                                // check decides and may replace or clear it.
                                checkGooglePlaySubscription(listener);
                            }
                        } else {
                            // Also used with a 60-second update interval on the purchases request.
                            checkGooglePlaySubscription(listener);
                        }
                    })
                    .setUpdateInterval(TimeUnit.SECONDS.toMillis(60))
                    .load();
        }
    }

    /**
     * Within this class activePurchase is assigned only here; the checks above run only for debug
     * output.
     */
    public final void setActivePurchase(BelsatroPurchaseData purchase) {
        d("setActiveSubscription[%s]", purchase != null ? purchase.getKey() : "null");
        if (purchase != null) {
            PurchaseSubscriptionData subData = purchase.getSubscriptionData();
            if (subData != null) {
                d("sub expiration[%s]", BelsatroUtil.time().formatDateAndTime(subData.getExpiration()));
            } else {
                d("ActiveSubscription sub: null");
            }
        }
        this.activePurchase = purchase;
    }


    /**
     * Asks the server to refresh one purchase's status. Returns true when a request was sent, and
     * the re-check it triggers then informs listener. If a request was already made, listener is
     * told false and false is returned so the caller continues its loop.
     */
    public final boolean updateServerSubscriptionStatus(BelsatroPurchaseData purchase, BelsatroResultListener<Boolean> listener) {
        if (restoreInProgress) {
            listener.onResult(false);
            return false;
        }
        // Nothing in this class sets it back to false, so each fragment instance sends at most one
        // status refresh.
        restoreInProgress = true;
        // prepare restore request
        d("updateServerSubscriptionStatus purchase[%s]", purchase.getKey());
        // The purchase's own token, shop key and package key identify it. The callback runs the
        // full check again, and that second pass finds restoreInProgress set, so it cannot start
        // another request.
        new RestoreSubscription(purchase.getPurchaseToken(), purchase.getShopKey(), purchase.getPackageKey())
                .setOnAfterRequestListener((afterResult) -> checkServerSubscription(listener))
                .runRequest();
        return true;
    }

    /**
     * Asks the shop manager whether Google Play holds a subscription for this shop that the server
     * lacks. Results are delivered on the UI thread: false on error, true once activePurchase and
     * the restore button are updated.
     */
    public final void checkGooglePlaySubscription(BelsatroResultListener<Boolean> listener) {
        if (shopManager == null) {
            listener.onResult(false);
        } else {
            Bundle arguments = getArguments();
            shopManager.asyncCheckShopSubscriptionFromGooglePlay(arguments != null
                    ? arguments.getString("intent_belsatro_key", null) : null, new ShopPurchaseListener() {
                @Override
                public void onPurchaseError(BelsatroPurchaseData unknownPurchase, int errorCode, String errorMessage) {
                    BelsatroWorkService.runOnUiThread(() -> listener.onResult(false));
                }

                @Override
                public void onPurchaseSuccess(BelsatroPurchaseData unknownPurchase) {
                    BelsatroWorkService.runOnUiThread(() -> {
                        // A null result means no unrecorded Play purchase exists, so the restore
                        // option is hidden and activePurchase is cleared.
                        if (unknownPurchase == null) {
                            d("No unknown purchases");
                            restorePurchaseButton.setVisibility(View.GONE);
                            setActivePurchase(null);
                        } else {
                            d("Unknown purchase detected, restore purchase enabled");
                            // The Play purchase becomes activePurchase so restorePurchases can
                            // send its token, and the restore button is shown.
                            setActivePurchase(unknownPurchase);
                            restorePurchaseButton.setVisibility(View.VISIBLE);
                            restorePurchaseButton.setOnClickListener((view) -> restorePurchases());
                        }
                        // True here means the check finished, not that access exists; callers read
                        // activePurchase for that.
                        listener.onResult(true);
                    });
                }
            });
        }
    }

    /**
     * Starts a purchase through the shop manager. It does nothing when shopData, the activity or
     * the manager is missing, and the outcome arrives later through purchaseListener.
     */
    public final void buyPackage(BelsatroShopPackage shopPackage) {
        BelsatroBaseActivity activity = getBaseActivity();
        if (shopData != null && activity != null) {
            d("buy: %s", shopPackage.getKey());
            if (shopManager != null) {
                shopManager.buySubscription(activity, shopData, shopPackage);
            }
        }
    }

    /**
     * Sends the active purchase's token to the server to restore it. Success re-checks access and
     * continues in onRestoreFinished. A 404 error with a known package starts a new purchase of
     * that package. Any error re-enables the button and shows the content.
     */
    public final void restorePurchases() {
        if (shopData == null || this.activePurchase == null) {
            startContentPhase();
        } else {
            // Disabled while the request runs; it is re-enabled in the error path or in
            // onRestoreFinished.
            restorePurchaseButton.setEnabled(false);
            startLoadingPhase();
            // find selected package, or attempt to resolve from subscription data
            BelsatroShopPackage selectedPackage = null;
            // The package is matched by key first; if none matches and the purchase has a Play ID,
            // the package whose Play ID equals it is used. For example, an unrecorded Play
            // purchase may have no package key but still a Play ID.
            for (BelsatroShopPackage shopPackage : shopData.getPackages()) {
                if (shopPackage.getKey().equals(this.activePurchase.getPackageKey())) {
                    selectedPackage = shopPackage;
                    break;
                }
            }
            String playId = this.activePurchase.getPlayID();
            if (selectedPackage == null && !TextUtils.isEmpty(playId)) {
                // try to resolve package from play subscription id
                for (BelsatroShopPackage shopPackage : shopData.getPackages()) {
                    if (playId.equals(shopPackage.getPlayId())) {
                        selectedPackage = shopPackage;
                        break;
                    }
                }
            }
            // Copy for the error lambda, which needs a variable that is never reassigned.
            BelsatroShopPackage finalSelectedPackage = selectedPackage;
            // The restore request uses the argument shop key and may send a null package key when
            // no package could be matched.
            Bundle arguments = getArguments();
            // perform restore
            new RestoreSubscription(this.activePurchase.getPurchaseToken(),
                    arguments == null ? null : arguments.getString("intent_belsatro_key", null),
                    selectedPackage != null ? selectedPackage.getKey() : null)
                    .setOnSuccessListener(() -> checkServerSubscription(this::onRestoreFinished))
                    .setOnErrorListener((errorCode) -> {
                        // Only a missing record (404) with a resolved package turns into a new
                        // purchase; other errors just return to the content.
                        if (finalSelectedPackage != null && errorCode == 404) {
                            this.buyPackage(finalSelectedPackage);
                        }
                        restorePurchaseButton.setEnabled(true);
                        startContentPhase();
                    })
                    .runRequest();
        }
    }

    /**
     * Runs after a successful restore and its re-check. It re-enables the restore button, then
     * applies the same stay-or-navigate rule as onAccessResult, again based on activePurchase
     * rather than the Boolean.
     */
    public final void onRestoreFinished(Boolean restoreResult) {
        restorePurchaseButton.setEnabled(true);
        Bundle intentData = getArguments();
        if (intentData != null) {
            PurchaseSubscriptionData subscriptionData = null;
            if (activePurchase != null) {
                subscriptionData = activePurchase.getSubscriptionData();
            }
            if (intentData.getBoolean("manage_subscription", false) ||
                    subscriptionData == null ||
                    !subscriptionData.hasAccess()) {

                startContentPhase();
            } else {
                handlePurchaseAccess();
            }
        } else {
            handlePurchaseAccess();
        }
    }

    public final void navigateAfterPurchase() {
        d("internalAfterPurchaseNavigation()");
        // The navigation target is fetched asynchronously and then applied by
        // performAfterPurchaseNavigation.
        fetchAfterPurchaseNavigation(this::performAfterPurchaseNavigation);
    }

    public final void performAfterPurchaseNavigation(BelsatroNavigationData navigationData) {
        // Without navigation data nothing on screen changes, and the menu stays as it is.
        if (navigationData == null) {
            w("Unable to perform after purchase navigation[null]");
        } else {
            // The menu views are cleared before leaving, whichever branch follows.
            menuFragmentContainer.removeAllViews();
            // Close branch: a "shop_redirect" argument takes precedence over the package's
            // internal URL. If either is present it is opened, and the screen is finished either
            // way.
            if (navigationData.isCloseCurrentScreen()) {
                Bundle intentData = getArguments();
                String shopRedirect = null;
                if (intentData != null) {
                    shopRedirect = intentData.getString("shop_redirect", null);
                }
                if (TextUtils.isEmpty(shopRedirect)) {
                    shopRedirect = navigationData.getInternalUrl();
                }
                if (!TextUtils.isEmpty(shopRedirect)) {
                    OnBelsatroContentClick contentClick = new OnBelsatroContentClick();
                    contentClick.setInternalUrl(shopRedirect);
                    contentClick.setErrorInternalUrl(navigationData.getErrorInternalUrl());
                    contentClick.openContent();
                }
                d("after purchase navigation[close current screen] self: %s", shopRedirect);
                finish();
            } else {
                // Replace branch: the new fragment gets a copy of this fragment's arguments plus
                // the redirect URL, when there is one, and the error URL. getTargetFrame picks the
                // fragment type from these arguments.
                Bundle target = new Bundle(getArguments());
                Bundle intentData = getArguments();
                String shopRedirect = null;
                if (intentData != null) {
                    shopRedirect = intentData.getString("shop_redirect", null);
                }
                if (TextUtils.isEmpty(shopRedirect)) {
                    shopRedirect = navigationData.getInternalUrl();
                }
                if (!TextUtils.isEmpty(shopRedirect)) {
                    target.putString("intent_internal_url", shopRedirect);
                }
                d("after purchase navigation[replace self] self: %s", shopRedirect);
                target.putString("intent_error_internal_url", navigationData.getErrorInternalUrl());
                Fragment shopFragment = BelsatroNavigationData.getTargetFrame(getContext(), target);
                if (shopFragment != null) {
                    shopFragment.setArguments(target);
                }
                replaceSelf(shopFragment);
            }
        }
    }

    /**
     * Puts subFragment into the menu placeholder. It returns false when the fragment is detached
     * or a fragment of the same class is already shown, and true after a replace. A null
     * addToBackStack means "add only if something is being replaced".
     */
    public final boolean showMenuFragment(AbstractBelsatroShopManagerFragment subFragment, Boolean addToBackStack) {
        if (getActivity() == null) {
            return false;
        }
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.belsatro_subscription_fragment_menu_fragment_placeholder);
        if (subFragment.getClass().isInstance(currentFragment)) {
            return false;
        }

        // clear stack
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            FragmentManager.BackStackEntry entry = getChildFragmentManager().getBackStackEntryAt(0);
            // Flag 1 is FragmentManager's inclusive pop, so the first entry and everything above
            // it are removed. This only happens when more than one entry exists; a single entry is
            // kept.
            getChildFragmentManager().popBackStackImmediate(entry.getId(), 1);
        }
        // Views still in the placeholder are removed before the replace adds the new fragment's
        // view.
        menuFragmentContainer.removeAllViews();

        if (addToBackStack == null) {
            addToBackStack = currentFragment != null;
        }
        replaceFragment(R.id.belsatro_subscription_fragment_menu_fragment_placeholder, subFragment, addToBackStack);
        return true;
    }

}
