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
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Tells the server of a purchase bought in Google Play (POST api_my_shop_purchases of the shop):
 * its order id, package, participant (vote shops), Play ID and purchase token. The server answers
 * with the purchase as it has recorded it (status, subscription state), which replaces the stored
 * purchase with the given key.
 */
public class PostShopPurchase extends BaseBelsatroRequest<JsonReader, Response> {

    private final BelsatroPurchaseData purchase;
    private final String orderId;

    /**
     * @param purchase the stored purchase (its key may differ from the order id)
     * @param orderId  the key the server records the purchase under
     */
    public PostShopPurchase(BelsatroPurchaseData purchase, String orderId) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.purchase = purchase;
        this.orderId = orderId;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        String path = BelsatroSettings.getContext().getString(R.string.api_my_shop_purchases, purchase.getShopKey());

        JsonObject payload = new JsonObject();
        payload.addProperty("key", orderId);
        payload.addProperty("package_key", purchase.getPackageKey());
        payload.addProperty("participant_key", purchase.getParticipantKey());
        payload.addProperty("play_id", purchase.getPlayID());
        payload.addProperty("purchase_token", purchase.getPurchaseToken());
        payload.addProperty("platform", "android");

        builder.url(BelsatroUtil.api().makeApiUrl(path)).post(RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        if (reader == null) return;

        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        json.addProperty("key", purchase.getKey());
        BelsatroPurchaseData recorded = BelsatroRealm.getGsonParser().fromJson(json, BelsatroPurchaseData.class);
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(recorded);
        }).runTransactionSync();
    }
}
