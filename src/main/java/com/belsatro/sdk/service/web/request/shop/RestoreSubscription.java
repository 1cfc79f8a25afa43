/*
 * Restores a subscription by POSTing its purchase token, shop key, package key and platform to the
 * restore endpoint, with the user's key as the "u" parameter and auth on. On success the answered
 * purchase is parsed with the Realm Gson parser and inserted or updated in Realm before the
 * handler returns; error answers change nothing stored.
 */
package com.belsatro.sdk.service.web.request.shop;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Links a Google Play subscription (its purchase token) to the logged-in user again, for a shop
 * and package. The server answers with the purchase, subscription state included, which is
 * stored; 404 means the server knows no such subscription.
 */
public class RestoreSubscription extends BaseBelsatroRequest<JsonReader, Response> {

    private final String purchaseToken;
    private final String shopKey;
    private final String packageKey;

    /**
     * shopKey and packageKey may be null; Gson's addProperty then stores JSON null, so the server
     * receives explicit nulls for those fields.
     */
    public RestoreSubscription(String purchaseToken, @Nullable String shopKey, @Nullable String packageKey) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.purchaseToken = purchaseToken;
        this.shopKey = shopKey;
        this.packageKey = packageKey;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        // The user key goes into the URL through makeApiUrl's parameter map, not into the JSON
        // body.
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_restore_subscription), params);

        JsonObject payload = new JsonObject();
        payload.addProperty("purchase_token", purchaseToken);
        payload.addProperty("shop_key", shopKey);
        payload.addProperty("package_key", packageKey);
        payload.addProperty("platform", "android");

        builder.url(url).post(RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    /**
     * Every error status, 404 included, ends here with nothing written, so any purchase already
     * stored stays as it was.
     */
    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        if (reader == null) return;

        BelsatroPurchaseData purchase = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroPurchaseData.class);
        // A body that parses to nothing, or to a purchase without a key, is dropped rather than
        // stored.
        if (purchase == null || purchase.getKey() == null) return;

        // runTransactionSync does the write before handleSuccessResult returns.
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(purchase);
        }).runTransactionSync();
    }
}
