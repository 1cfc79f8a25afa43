/*
 * Sells the shop's packages through Google Play Billing and stores each bought package as the
 * user's purchase. One billing connection is shared by every caller, and work that needs it waits
 * in a queue until the connection is set up or fails. loadPackages asks Play which play_ids are on
 * sale and caches Play's product details, which buy and getShopSubscriptionData then read. A
 * purchase started by buy is remembered until onPurchasesUpdated delivers Play's result, which is
 * stored in Realm and, once bought, sent with PostShopPurchase. Fields are read and written on the
 * UI thread, because billing callbacks hop there before touching them.
 */
package com.belsatro.studio.shop;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopManagerStatusListener;
import com.belsatro.sdk.service.purchase.ShopPackageListingUpdateListener;
import com.belsatro.sdk.service.purchase.ShopPurchaseListener;
import com.belsatro.sdk.service.purchase.ShopSubscriptionData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.shop.PostShopPurchase;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.studio.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shop manager on Google Play Billing.
 * <ul>
 * <li>Connection: one BillingClient, connected by the first startConnection (or by any call that
 * needs it) and ended when the last status listener leaves; status listeners hear every outcome
 * (connected with 0, or not with the billing response code).</li>
 * <li>Packages: the shop's packages whose play_id Play sells (as subscriptions for a
 * "subscription" shop, else as one-time products); Play's product details are kept for buying
 * and for {@link #getShopSubscriptionData}.</li>
 * <li>Buying: one purchase at a time. A purchase Play reports as bought or as pending is stored
 * as the user's purchase with status "pending", a vote purchase under its contest's key, any
 * other under its order id. A bought one is then sent to the server, which records it and
 * confirms it (PostShopPurchase); for votes the contest's participants (with the user's votes)
 * are fetched again. The
 * shop's purchase listener then gets it; every other outcome (cancelled, unavailable, not
 * connected) is the listener's onPurchaseError with the billing response code.</li>
 * </ul>
 * Every listener is called on the UI thread.
 */
public class BelsatroShopManager implements BelsatroShopManagerInterface, PurchasesUpdatedListener {

    private static final String TAG = "C-ShopManager";

    /**
     * Compared with the shop's type to query and buy its packages as subscriptions (SUBS) rather
     * than one-time products (INAPP).
     */
    private static final String SHOP_TYPE_SUBSCRIPTION = "subscription";
    private static final String PLATFORM_GOOGLE_PLAY = "google_play";
    /**
     * Every purchase this class builds is given this status, including a bought one sent to the
     * server.
     */
    private static final String STATUS_PENDING = "pending";

    /**
     * ISO 8601 billing periods as Play writes them: "P1M", "P3M", "P1Y", "P1W", "P7D".
     */
    private static final Pattern BILLING_PERIOD = Pattern.compile("P(\\d+)([DWMY])");

    /**
     * The application context when there is one, so the BillingClient built from it does not hold
     * on to the context passed in.
     */
    private final Context context;
    /**
     * Deduplicated by addBillingClientListener; the connection is ended only when this list
     * becomes empty in endConnection.
     */
    private final List<ShopManagerStatusListener> statusListeners = new ArrayList<>();
    /**
     * One listener per shop key; setting another for the same shop replaces it. A null shop key is
     * a valid HashMap key here, so a purchase with no shop can still find a listener set under
     * null.
     */
    private final Map<String, ShopPurchaseListener> purchaseListeners = new HashMap<>();
    /**
     * Play's details of the products loaded so far, by product id (play_id).
     */
    private final Map<String, ProductDetails> productDetails = new HashMap<>();
    /**
     * Work waiting for the connection: [run when connected, run when it failed].
     */
    private final List<Runnable[]> waitingForConnection = new ArrayList<>();

    /**
     * Null before the first connect and again after endConnection; otherwise kept and reused,
     * including after a disconnect.
     */
    @Nullable
    private BillingClient billingClient;
    /**
     * True from startConnection until either setup callback or endConnection, so overlapping
     * connect calls start only one connection.
     */
    private boolean connecting = false;
    /**
     * Non-null from a successful launch in buy until onPurchasesUpdated, a failed launch or
     * endConnection clears it; while set, buy refuses a second purchase.
     */
    @Nullable
    private PendingPurchase pendingPurchase;

    public BelsatroShopManager(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // ---- connection ----

    @Override
    public void addBillingClientListener(ShopManagerStatusListener listener) {
        // The same listener added twice is kept once, so it hears each status only once.
        if (listener != null && !statusListeners.contains(listener)) statusListeners.add(listener);
    }

    @Override
    public void startConnection(Context context, ShopManagerStatusListener listener) {
        addBillingClientListener(listener);
        // Already connected: only this listener is told at once with OK; the others already know.
        if (isReady()) {
            if (listener != null) listener.onShopStatusUpdate(true, BillingClient.BillingResponseCode.OK);
            return;
        }
        // Otherwise the listener hears the outcome later through notifyStatus; connect does
        // nothing while a connection is already being made.
        connect();
    }

    @Override
    public void endConnection(ShopManagerStatusListener listener) {
        statusListeners.remove(listener);
        // A removed listener that was never added still reaches this check, so the client ends
        // whenever the list is empty.
        if (!statusListeners.isEmpty() || billingClient == null) return;

        QLog.d(TAG, "Ending the billing connection");
        billingClient.endConnection();
        billingClient = null;
        connecting = false;
        // Dropped so that a later buy is not blocked; Play's result for it then finds no pending
        // purchase and is ignored.
        pendingPurchase = null;
        // Every queued piece of work runs its failure action, so loadPackages callers get an empty
        // list and subscription checks an error.
        finishWaiting(false);
    }

    private boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    private void connect() {
        if (connecting) return;
        // The client is built only once and then reused by later connects, such as after a
        // disconnect.
        if (billingClient == null) {
            // The client is built with enablePendingPurchases, so pending purchases can be
            // reported; storePurchase stores those without telling the server.
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Moved to the UI thread so that connecting, the listeners and the queue are only
                // changed there.
                BelsatroWorkService.runOnUiThread(() -> {
                    connecting = false;
                    final int code = billingResult.getResponseCode();
                    QLog.d(TAG, "Billing setup finished: %s %s", code, billingResult.getDebugMessage());
                    // Listeners are told before the queued work runs, so their state is updated
                    // when the waiting callbacks fire.
                    notifyStatus(code == BillingClient.BillingResponseCode.OK, code);
                    finishWaiting(code == BillingClient.BillingResponseCode.OK);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                BelsatroWorkService.runOnUiThread(() -> {
                    connecting = false;
                    QLog.w(TAG, "Billing service disconnected");
                    // A lost service is reported with SERVICE_DISCONNECTED; the client object is
                    // kept, and the next connect restarts it.
                    notifyStatus(false, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
                    finishWaiting(false);
                });
            }
        });
    }

    private void notifyStatus(boolean isConnected, int responseCode) {
        // Iterates a copy, so a listener may add or remove listeners from inside its callback.
        for (ShopManagerStatusListener listener : new ArrayList<>(statusListeners)) {
            listener.onShopStatusUpdate(isConnected, responseCode);
        }
    }

    /**
     * Runs the work at once when connected; otherwise after the connection is made (onFail when
     * it can't be).
     */
    private void whenConnected(Runnable onReady, Runnable onFail) {
        // Connected: the work runs now on the caller's thread; queued work runs later on the UI
        // thread from finishWaiting.
        if (isReady()) {
            onReady.run();
            return;
        }
        waitingForConnection.add(new Runnable[]{onReady, onFail});
        connect();
    }

    private void finishWaiting(boolean connected) {
        // The queue is copied and cleared before running, so work that calls whenConnected again
        // is queued for the next connection instead of changing this loop.
        final List<Runnable[]> waiting = new ArrayList<>(waitingForConnection);
        waitingForConnection.clear();
        for (Runnable[] work : waiting) {
            // Index 0 is the ready action and 1 the failure action; a successful setup still takes
            // the failure branch if the client is no longer ready or has been ended.
            work[connected && isReady() ? 0 : 1].run();
        }
    }

    // ---- packages ----

    @Override
    public void setShopPurchaseListener(String shopKey, ShopPurchaseListener listener) {
        purchaseListeners.put(shopKey, listener);
    }

    @Override
    public void loadPackages(BelsatroShopData shop, ShopPackageListingUpdateListener listener) {
        // Only packages with a play_id are asked about; the rest are left out of the result.
        final List<BelsatroShopPackage> packages = new ArrayList<>();
        final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        if (shop != null && shop.getPackages() != null) {
            // One product type for the whole shop: every package of a subscription shop is queried
            // as SUBS.
            final String productType = getProductType(shop);
            for (BelsatroShopPackage shopPackage : shop.getPackages()) {
                if (shopPackage == null || CTextUtils.isEmpty(shopPackage.getPlayId())) continue;
                packages.add(shopPackage);
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(shopPackage.getPlayId())
                        .setProductType(productType)
                        .build());
            }
        }
        // No play_ids at all: an empty list is returned at once, without connecting.
        if (products.isEmpty()) {
            listener.onPackagesLoaded(new ArrayList<>());
            return;
        }

        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        // The query waits for the connection; if it can't be made, the listener gets an empty
        // list.
        whenConnected(() -> billingClient.queryProductDetailsAsync(params, (billingResult, detailsList) ->
                BelsatroWorkService.runOnUiThread(() -> {
                    // On a failed query this set stays empty, so the listener gets an empty list,
                    // while details cached by earlier loads are kept.
                    final Set<String> onSaleIds = new HashSet<>();
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails details : detailsList) {
                            // Cached details are added or replaced by product id and never
                            // removed.
                            productDetails.put(details.getProductId(), details);
                            onSaleIds.add(details.getProductId());
                        }
                    } else {
                        QLog.w(TAG, "Product details failed: %s %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                    // Keeps the shop's order and drops what Play didn't return, e.g. packages A
                    // (play_id x) and B (play_id y) with Play returning only x give [A].
                    final List<BelsatroShopPackage> onSale = new ArrayList<>();
                    for (BelsatroShopPackage shopPackage : packages) {
                        if (onSaleIds.contains(shopPackage.getPlayId())) onSale.add(shopPackage);
                    }
                    listener.onPackagesLoaded(onSale);
                })), () -> listener.onPackagesLoaded(new ArrayList<>()));
    }

    /**
     * Any shop type other than the subscription one, null included, is sold as INAPP.
     */
    private static String getProductType(@NonNull BelsatroShopData shop) {
        return SHOP_TYPE_SUBSCRIPTION.equals(shop.getShopType())
                ? BillingClient.ProductType.SUBS
                : BillingClient.ProductType.INAPP;
    }

    @Override
    public ShopSubscriptionData getShopSubscriptionData(BelsatroShopPackage shopPackage) {
        // Works only after loadPackages has cached this play_id; otherwise null.
        final ProductDetails details = shopPackage != null ? productDetails.get(shopPackage.getPlayId()) : null;
        if (details == null) return null;
        final List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        // One-time products carry no subscription offers, so they give null here.
        if (offers == null || offers.isEmpty()) return null;
        // Reads the first offer, the same one whose token buy passes to Play.
        final List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
        if (phases.isEmpty()) return null;

        // The last phase is the recurring price; earlier ones are introductory offers.
        final ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
        // "P3M" gives count 3 and unit "M"; a combined period such as "P1Y2M" doesn't match, and
        // null is returned.
        final Matcher period = BILLING_PERIOD.matcher(phase.getBillingPeriod());
        if (!period.matches()) return null;
        final int count = Integer.parseInt(period.group(1));
        final String unit = period.group(2);
        return new ShopSubscriptionData(phase.getFormattedPrice(), phase.getPriceAmountMicros(),
                getPeriodMillis(count, unit), getPeriodText(count, unit));
    }

    /**
     * Months count as 30 days and years as 365, e.g. "P3M" is 90 days.
     */
    private static long getPeriodMillis(int count, String unit) {
        // "D" falls to the default, so "P7D" and "P1W" both give 7 days, 604,800,000 ms.
        switch (unit) {
            case "W":
                return TimeUnit.DAYS.toMillis(7L * count);
            case "M":
                return TimeUnit.DAYS.toMillis(30L * count);
            case "Y":
                return TimeUnit.DAYS.toMillis(365L * count);
            default:
                return TimeUnit.DAYS.toMillis(count);
        }
    }

    /**
     * E.g. "1 month", "3 months".
     */
    private static String getPeriodText(int count, String unit) {
        // Count is passed twice: once to choose the singular or plural resource and once to fill
        // in the number.
        switch (unit) {
            case "W":
                return BelsatroSettings.getQuantityString(R.string.belsatro_week, R.string.belsatro_weeks, count, count);
            case "M":
                return BelsatroSettings.getQuantityString(R.string.belsatro_month, R.string.belsatro_months, count, count);
            case "Y":
                return BelsatroSettings.getQuantityString(R.string.belsatro_year, R.string.belsatro_years, count, count);
            default:
                return BelsatroSettings.getQuantityString(R.string.belsatro_day, R.string.belsatro_days, count, count);
        }
    }

    // ---- buying ----

    @Override
    public void buyVotes(Activity activity, BelsatroContestData contest, BelsatroParticipantData participant, BelsatroShopData shop, BelsatroShopPackage shopPackage) {
        // Without a contest the purchase is stored under its order id, as for a single item.
        buy(activity, shop, shopPackage, contest != null ? contest.getKey() : null, participant != null ? participant.getKey() : null);
    }

    @Override
    public void buySingleItem(Activity activity, BelsatroShopData shop, BelsatroShopPackage shopPackage) {
        buy(activity, shop, shopPackage, null, null);
    }

    @Override
    public void buySubscription(Activity activity, BelsatroShopData shop, BelsatroShopPackage shopPackage) {
        // Same path as a single item; buy adds the subscription offer token when Play's details
        // have offers.
        buy(activity, shop, shopPackage, null, null);
    }

    private void buy(Activity activity, BelsatroShopData shop, BelsatroShopPackage shopPackage, @Nullable String contestKey,
                     @Nullable String participantKey) {
        final String shopKey = shop != null ? shop.getKey() : null;
        // The checks run in order: connected, then details cached by loadPackages, then no
        // purchase running.
        if (!isReady()) {
            notifyPurchaseError(shopKey, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing is not connected");
            return;
        }
        final ProductDetails details = shopPackage != null ? productDetails.get(shopPackage.getPlayId()) : null;
        if (details == null) {
            notifyPurchaseError(shopKey, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "The package is not on sale");
            return;
        }
        if (pendingPurchase != null) {
            QLog.w(TAG, "A purchase is already running, package[%s] not bought", shopPackage.getKey());
            // A purchase already running is reported as USER_CANCELED, and the running one stays
            // pending.
            notifyPurchaseError(shopKey, BillingClient.BillingResponseCode.USER_CANCELED, "Another purchase is running");
            return;
        }

        final BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);
        final List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        // Subscriptions need an offer token to launch; one-time products have no offers and get
        // none.
        if (offers != null && !offers.isEmpty()) {
            productParams.setOfferToken(offers.get(0).getOfferToken());
        }
        final BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
                .build();

        // Set before launching, because Play's answer comes later in onPurchasesUpdated, which
        // reads it to know the shop, package and contest.
        pendingPurchase = new PendingPurchase(shopKey, shopPackage.getKey(), shopPackage.getPlayId(), contestKey, participantKey);
        QLog.d(TAG, "Buying package[%s] play_id[%s] of shop[%s]", shopPackage.getKey(), shopPackage.getPlayId(), shopKey);
        final BillingResult result = billingClient.launchBillingFlow(activity, params);
        // A launch Play refuses clears the slot at once, so the next buy is allowed.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            pendingPurchase = null;
            notifyPurchaseError(shopKey, result.getResponseCode(), result.getDebugMessage());
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        BelsatroWorkService.runOnUiThread(() -> {
            // Taken and cleared first, so every outcome, success or error, frees the slot for the
            // next purchase.
            final PendingPurchase pending = pendingPurchase;
            pendingPurchase = null;
            // Updates with no purchase running (e.g. after endConnection) are only logged.
            if (pending == null) {
                QLog.w(TAG, "Purchase update without a purchase of this app: %s", billingResult.getResponseCode());
                return;
            }
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    // Purchase updates can list several purchases; only the first one holding this
                    // package's play_id is stored.
                    if (purchase.getProducts().contains(pending.playId)) {
                        storePurchase(pending, purchase);
                        return;
                    }
                }
                // An OK result with no matching purchase still reaches onPurchaseError, with the
                // OK code.
                notifyPurchaseError(pending.shopKey, billingResult.getResponseCode(), "No purchase of the package was reported");
                return;
            }
            notifyPurchaseError(pending.shopKey, billingResult.getResponseCode(), billingResult.getDebugMessage());
        });
    }

    /**
     * Stores the package as the user's purchase ("pending" until the server has confirmed it; a
     * vote purchase under its contest's key), sends a bought one to the server and then tells the
     * shop's purchase listener.
     */
    private void storePurchase(PendingPurchase pending, Purchase purchase) {
        // The order id is the Realm key of a non-vote purchase and is also sent with
        // PostShopPurchase.
        final String orderId = orderId(purchase);
        // A vote purchase takes the contest's key, so every vote purchase in one contest is stored
        // under the same key.
        final BelsatroPurchaseData purchaseData = makePurchaseData(pending.contestKey != null ? pending.contestKey : orderId,
                pending.shopKey, pending.packageKey, pending.participantKey, pending.playId, purchase);
        // The listener is looked up when done runs, so one set meanwhile is the one told.
        final Runnable done = () -> {
            final ShopPurchaseListener listener = purchaseListeners.get(pending.shopKey);
            if (listener != null) listener.onPurchaseSuccess(purchaseData);
        };
        // The store runs asynchronously; the listener is only told from onSuccess, after the row
        // is written.
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(purchaseData);
        }).onSuccess(() -> {
            // A pending purchase is only stored and reported; nothing is sent until Play reports
            // it bought.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                done.run();
                return;
            }
            // done runs after the request whatever its outcome, since sent is not checked.
            new PostShopPurchase(purchaseData, orderId).setOnAfterRequestListener(sent -> BelsatroWorkService.runOnUiThread(() -> {
                if (pending.contestKey == null) {
                    done.run();
                    return;
                }
                // For votes, the contest's participants are loaded with an update interval of 0
                // and the listener is told once their data arrives.
                BelsatroSDK.getContestParticipants(pending.contestKey, null).setUpdateInterval(0)
                        .onData(participants -> done.run())
                        .load();
            })).runRequest();
        }).runTransactionAsync();
    }

    private void notifyPurchaseError(@Nullable String shopKey, int responseCode, @Nullable String message) {
        // Logged even when no listener is set for the shop.
        QLog.d(TAG, "Purchase in shop[%s] not made: %s %s", shopKey, responseCode, message);
        final ShopPurchaseListener listener = purchaseListeners.get(shopKey);
        if (listener != null) {
            // Always posted to the UI thread, with no purchase data, since none was made.
            BelsatroWorkService.runOnUiThread(() -> listener.onPurchaseError(null, responseCode, message));
        }
    }

    /**
     * The purchase's order id, or its token when Play gives none.
     */
    private static String orderId(Purchase purchase) {
        // E.g. a purchase Play gives no order id is keyed and sent by its purchase token.
        return purchase.getOrderId() != null ? purchase.getOrderId() : purchase.getPurchaseToken();
    }

    /**
     * Builds the purchase as JSON with snake_case names and parses it with the Realm Gson parser;
     * status is always pending and the platform google_play.
     */
    private static BelsatroPurchaseData makePurchaseData(String key, String shopKey, String packageKey, @Nullable String participantKey,
                                                         String playId, Purchase purchase) {
        final JsonObject json = new JsonObject();
        json.addProperty("key", key);
        json.addProperty("shop_key", shopKey);
        json.addProperty("package_key", packageKey);
        // For a non-vote purchase the participant key is null and is added as a JSON null.
        json.addProperty("participant_key", participantKey);
        json.addProperty("status", STATUS_PENDING);
        json.addProperty("purchase_platform", PLATFORM_GOOGLE_PLAY);
        json.addProperty("play_id", playId);
        json.addProperty("purchase_token", purchase.getPurchaseToken());
        return BelsatroRealm.getGsonParser().fromJson(json, BelsatroPurchaseData.class);
    }

    // ---- subscriptions ----

    @Override
    public void asyncCheckShopSubscriptionFromGooglePlay(String shopKey, ShopPurchaseListener listener) {
        // Only subscriptions are queried; one-time purchases are never checked here.
        final QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        whenConnected(() -> billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // A failed query is reported on the UI thread with Play's code; a connection that
                // can't be made gives SERVICE_DISCONNECTED.
                BelsatroWorkService.runOnUiThread(() -> listener.onPurchaseError(null, billingResult.getResponseCode(), billingResult.getDebugMessage()));
                return;
            }
            // Copied before the asynchronous Realm read that uses it.
            final List<Purchase> bought = new ArrayList<>(purchases);
            // onPurchaseSuccess gets null when every bought subscription is already stored or none
            // belongs to the shop.
            BelsatroRealmHelper.read(realm -> findUnknownSubscription(realm, shopKey, bought))
                    .onResult(listener::onPurchaseSuccess)
                    .runTransactionAsync();
        }), () -> listener.onPurchaseError(null, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing is not connected"));
    }

    /**
     * The first bought subscription of one of the shop's packages whose token no stored purchase
     * has, as an (unsaved) purchase of that package; null when there is none.
     */
    @Nullable
    private static BelsatroPurchaseData findUnknownSubscription(io.realm.Realm realm, String shopKey, List<Purchase> purchases) {
        // The shop is read from Realm by key; an unknown shop gives null.
        final BelsatroShopData shop = realm.where(BelsatroShopData.class).equalTo("key", shopKey).findFirst();
        if (shop == null || shop.getPackages() == null) return null;
        for (Purchase purchase : purchases) {
            // Pending subscriptions are skipped; only bought ones count.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            // A purchase is known when any stored purchase has its token, whatever shop or package
            // that row is for.
            final boolean known = realm.where(BelsatroPurchaseData.class)
                    .equalTo("purchaseToken", purchase.getPurchaseToken()).findFirst() != null;
            if (known) continue;
            for (BelsatroShopPackage shopPackage : shop.getPackages()) {
                if (shopPackage != null && purchase.getProducts().contains(shopPackage.getPlayId())) {
                    // Keyed by the order id (or token) and never saved here; packages are tried in
                    // the shop's order and the first match wins.
                    return makePurchaseData(orderId(purchase), shopKey, shopPackage.getKey(), null, shopPackage.getPlayId(), purchase);
                }
            }
        }
        return null;
    }

    /**
     * The purchase being bought: which shop, package and participant it is for.
     */
    private static final class PendingPurchase {
        /**
         * Copied in buy and read once in onPurchasesUpdated and storePurchase.
         */
        final String shopKey;
        final String packageKey;
        /**
         * Used to pick the right purchase among those Play reports.
         */
        final String playId;
        /**
         * Null for single items and subscriptions, set for votes; it picks both the storage key
         * and the participants reload.
         */
        @Nullable
        final String contestKey;
        @Nullable
        final String participantKey;

        PendingPurchase(String shopKey, String packageKey, String playId, @Nullable String contestKey, @Nullable String participantKey) {
            this.shopKey = shopKey;
            this.packageKey = packageKey;
            this.playId = playId;
            this.contestKey = contestKey;
            this.participantKey = participantKey;
        }
    }
}
