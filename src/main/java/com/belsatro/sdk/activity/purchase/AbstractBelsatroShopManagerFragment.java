/*
 * Base fragment that ties a content screen to a shop manager connection. onCreate takes the shop
 * manager from settings, registers the status listener and opens a connection; onDestroy ends the
 * connection with that same listener. Each status update goes through onShopStatusUpdate, which
 * moves to the content phase when billing is unavailable and reconnects when disconnected while
 * isActivityOnTop() is true. The shop manager may be null, and every call on it is guarded.
 */
package com.belsatro.sdk.activity.purchase;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopManagerStatusListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;

public abstract class AbstractBelsatroShopManagerFragment extends BelsatroContentFragment {

    /**
     * Codes compared with the responseCode of status updates; within this class only
     * BILLING_UNAVAILABLE is checked.
     */
    protected final int SERVICE_TIMEOUT = -3;
    protected final int FEATURE_NOT_SUPPORTED = -2;
    protected final int SERVICE_DISCONNECTED = -1;
    protected final int OK = 0;
    protected final int USER_CANCELED = 1;
    protected final int SERVICE_UNAVAILABLE = 2;
    protected final int BILLING_UNAVAILABLE = 3;
    protected final int ITEM_UNAVAILABLE = 4;
    protected final int DEVELOPER_ERROR = 5;
    protected final int ERROR = 6;
    protected final int ITEM_ALREADY_OWNED = 7;
    protected final int ITEM_NOT_OWNED = 8;

    protected BelsatroShopManagerInterface shopManager;

    public void onShopStatusUpdate(boolean isConnected, int responseCode) {
        d("shopStatusListener isConnected[%s] responseCode[%s]", isConnected, responseCode);


        // Billing-unavailable is handled first and ends the update, whatever isConnected says.
        if(BILLING_UNAVAILABLE == responseCode){
            onBillingUnavailable();
            return;
        }



        // A disconnect is only retried while isActivityOnTop() is true; otherwise the update is
        // dropped.
        if(!isConnected && isActivityOnTop()){
            openShopConnection();
            return;
        }
    }

    public void onBillingUnavailable() {
        startContentPhase();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when no shop manager is configured, so every later use checks it.
        shopManager = BelsatroSettings.config().getShopManager();
        if(shopManager != null){
            shopManager.addBillingClientListener(shopStatusListener);
        }

        // Called even without a shop manager, in which case openShopConnection does nothing.
        openShopConnection();
    }

    @Override
    public void onDestroy() {
        if(shopManager != null){
            // Passes the same listener instance that was registered and used to start the
            // connection.
            shopManager.endConnection(shopStatusListener);
        }

        super.onDestroy();
    }

    /**
     * One shared listener instance for add, start and end, so the manager sees the same object
     * each time; as a field initializer it already exists when onCreate runs.
     */
    protected final ShopManagerStatusListener shopStatusListener = (isConnected, responseCode) ->
            onShopStatusUpdate(isConnected, responseCode);

    public void openShopConnection(){
        if(shopManager != null){
            shopManager.startConnection(getContext(), shopStatusListener);
        }
    }
}
