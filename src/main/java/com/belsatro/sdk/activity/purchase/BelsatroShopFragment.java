/*
 * Hosts a shop screen and fills it with the fragment that matches the shop's type. When the layout
 * is created, it fires a "shop" analytics event if the arguments carry a shop key, then starts the
 * loading phase. updateContent loads the shop data by key, and openShop picks a child fragment and
 * places it in the container. For each known type, the configured content factory is asked first,
 * with a built-in fragment used when it returns none. Any other type falls back to the content
 * behind the error link, and missing data or a load error shows error 404.
 */
package com.belsatro.sdk.activity.purchase;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroContentFragmentAdapter;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.activity.purchase.multi.BelsatroMultiItemShopFragment;
import com.belsatro.sdk.activity.purchase.single.BelsatroSingleItemShopFragment;
import com.belsatro.sdk.activity.purchase.subscription.BelsatroSubscriptionFragment;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

public class BelsatroShopFragment extends BelsatroContentFragment {

    @Override
    public final int getLayout() {
        return R.layout.belsatro_shop_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Arguments can be null; analytics is then skipped but the loading phase still starts.
        Bundle intent = getArguments();
        if(intent != null){
            // Fire the main analytic event
            String shopKey = intent.getString("intent_belsatro_key", null);
            if(TextUtils.isEmpty(shopKey)){
                w("Unable to make analytics, ShopData is null");
            } else {
                // Fire the shop event when a shop key is given
                String contestKey = intent.getString("intent_contest_key", null);
                String participantKey = intent.getString("intent_participant_key", null);
                // The event is tied to this fragment's lifecycle with open and close actions;
                // contest and participant may be null.
                BelsatroAnalytic.event("shop")
                        .setAction("open", "close")
                        .addData("key", shopKey)
                        .addData("contest", contestKey)
                        .addData("participant", participantKey)
                        .startObservingLifecycle(this);
            }
        }

        startLoadingPhase();
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity,
                              @NonNull Bundle intent) {
        final String shopKey = intent.getString("intent_belsatro_key", null);
        // A missing or empty key returns without loading anything and without showing an error.
        if(TextUtils.isEmpty(shopKey)) return;

        d("open Shop[%s]", shopKey);

        BelsatroSDK.shop().getShop(shopKey)
                .onData(shop -> openShop(intent, shop))
                .onError(this::onShopError)
                .load();
    }

    /**
     * The response code and message are ignored, so every load failure shows 404.
     */
    public final void onShopError(int responseCode, String error){
        showError(404);
    }

    public final void openShop(@NonNull Bundle intent, @Nullable BelsatroShopData shopData){
        if(shopData == null){
            showError(404);
            return;
        }

        startContentPhase();

        String shopType = shopData.getShopType();

        Fragment shopFragment = null;


        BelsatroContentFragmentFactory factory = BelsatroSettings.factory().getContentFactory();

        Bundle handledInternalLink = new Bundle();
        final String internalUrl = "belsatro://" + shopType + "/" + shopData.getKey();
        handledInternalLink.putString("intent_internal_url", internalUrl);

        // Both "consumable" and "permanent" ask the factory for "consumable" and fall back to the
        // single-item fragment.
        if ("consumable".equals(shopType) || "permanent".equals(shopType)) {
            if(factory != null){
                shopFragment = factory.makeContentFragment(getContext(), "consumable", handledInternalLink);
            }
            if(shopFragment == null){
                shopFragment = new BelsatroSingleItemShopFragment();
            }
            // The child receives this fragment's own arguments, which replace any arguments the
            // factory fragment already had.
            shopFragment.setArguments(getArguments());
        } else if ("subscription".equals(shopType)) {
            if(factory != null){
                shopFragment = factory.makeContentFragment(getContext(), "subscription", handledInternalLink);
            }
            if(shopFragment == null){
                shopFragment = new BelsatroSubscriptionFragment();
            }
            shopFragment.setArguments(getArguments());
        } else if ("vote".equals(shopType)) {
            if(factory != null){
                shopFragment = factory.makeContentFragment(getContext(), "vote", handledInternalLink);
            }
            if(shopFragment == null){
                shopFragment = new BelsatroMultiItemShopFragment();
            }
            shopFragment.setArguments(getArguments());
        }

        // Only reached for a shop type outside the three handled above, since each of those
        // branches leaves a non-null fragment.
        if(shopFragment == null){
            // Fall back to the content behind the error link
            String externalUrl = intent.getString("intent_error_internal_url");
            LinkEngine engine = BelsatroUtil.link(externalUrl);
            shopType = engine.getType();
            // The engine gets the bundle before it is copied, so anything it writes there is
            // carried into the copy given to the adapter.
            engine.updateDataFromUrl(intent);
            Bundle handledExternalLink = new Bundle(intent);
            shopFragment = BelsatroContentFragmentAdapter.makeContentFragment(getContext(), shopType, handledExternalLink);
            // The adapter can return null, so arguments are only set on a real fragment.
            if(shopFragment != null){
                shopFragment.setArguments(handledExternalLink);
            }
        }

        replaceFragment(R.id.belsatro_shop_fragment_container, shopFragment, false);
    }
}
