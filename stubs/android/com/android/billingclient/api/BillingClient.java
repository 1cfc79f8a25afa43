// Stand-in for Google Play Billing Library's BillingClient (com.android.billingclient:billing),
// which is not served here and needs Google Play on the device. It answers UNPAID: no purchase
// ever succeeds.
//  - startConnection always succeeds (OK), on the main thread.
//  - The Play catalogue is the app's stored shop data: queryProductDetailsAsync answers, for each
//    asked product id, the stored shop package (BelsatroShopPackage) with that play_id, priced
//    from its price in cents ("4.99 €"); a subscription gets one offer with a one-month
//    recurring phase ("P1M"). Unknown ids are left out.
//  - launchBillingFlow never answers OK: USER_CANCELED for a product of the catalogue (payments
//    are not available here), ITEM_UNAVAILABLE for anything else. No purchase is reported.
//  - queryPurchasesAsync answers OK with no purchases.
// Only a test can make it accept payments: src/test code in this package may set
// paymentsAcceptedForTests (or paymentsPendingForTests: the purchase is made, its payment still
// pending, as Play reports deferred payments); production code never sets them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BillingClient {

    /**
     * Set only by tests (src/test, same package): while true, launchBillingFlow answers OK and
     * reports a purchase of the product, which queryPurchasesAsync then lists.
     */
    static volatile boolean paymentsAcceptedForTests = false;

    /**
     * Set only by tests (src/test, same package): while true, launchBillingFlow answers OK and
     * reports a purchase of the product whose payment is pending (purchaseState 4).
     */
    static volatile boolean paymentsPendingForTests = false;

    /**
     * Purchases made while paymentsAcceptedForTests or paymentsPendingForTests was set, with their
     * product type.
     */
    private static final List<Object[]> testPurchases = Collections.synchronizedList(new ArrayList<>());

    private static final String SUBSCRIPTION_PERIOD = "P1M";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(@NonNull BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params, @NonNull ProductDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onProductDetailsResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), new ArrayList<>()));
            return;
        }
        // The stored shop data is read on the database thread, so not from the main thread.
        new Thread(() -> {
            final List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails productDetails = findInCatalogue(product.getProductId(), product.getProductType());
                if (productDetails != null) details.add(productDetails);
            }
            mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
        }, "billing-stand-in").start();
    }

    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        final List<BillingFlowParams.ProductDetailsParams> list = params.getProductDetailsParamsList();
        if (list.isEmpty() || list.get(0).getProductDetails() == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "No product to buy");
        }
        final ProductDetails product = list.get(0).getProductDetails();
        if (ProductType.SUBS.equals(product.getProductType()) && list.get(0).getOfferToken() == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "No subscription offer given");
        }
        if (!paymentsAcceptedForTests && !paymentsPendingForTests) {
            return result(BillingResponseCode.USER_CANCELED, "Payments are not available in this build; nothing was bought");
        }
        final Purchase purchase = makeTestPurchase(product.getProductId(), paymentsAcceptedForTests ? 0 : 4);
        testPurchases.add(new Object[]{product.getProductType(), purchase});
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (testPurchases) {
            for (Object[] entry : testPurchases) {
                if (entry[0].equals(params.getProductType())) purchases.add((Purchase) entry[1]);
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * The stored shop package sold under this product id, as Play would describe it; null when
     * no package has it (or the database is not set up).
     */
    private static ProductDetails findInCatalogue(String productId, String productType) {
        final BelsatroShopPackage shopPackage;
        try {
            shopPackage = BelsatroRealmHelper.read(realm -> {
                BelsatroShopPackage stored = realm.where(BelsatroShopPackage.class).equalTo("playId", productId).findFirst();
                return stored != null ? realm.copyFromRealm(stored) : null;
            }).runTransactionSync();
        } catch (RuntimeException noDatabase) {
            return null;
        }
        if (shopPackage == null) return null;

        final long micros = shopPackage.getPrice() * 10_000L;
        final String formattedPrice = String.format(Locale.US, "%.2f €", shopPackage.getPrice() / 100D);
        List<ProductDetails.SubscriptionOfferDetails> offers = null;
        if (ProductType.SUBS.equals(productType)) {
            ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(formattedPrice, micros, SUBSCRIPTION_PERIOD);
            offers = Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(
                    "offer-" + productId, new ProductDetails.PricingPhases(Collections.singletonList(phase))));
        }
        return new ProductDetails(productId, productType, shopPackage.getTitle(), offers);
    }

    private static Purchase makeTestPurchase(String productId, int purchaseState) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.TEST-" + UUID.randomUUID())
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseToken", "test-token-" + UUID.randomUUID())
                    .put("purchaseState", purchaseState);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases() {
            return this;
        }

        @NonNull
        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
