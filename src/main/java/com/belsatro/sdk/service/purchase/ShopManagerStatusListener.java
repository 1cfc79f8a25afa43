package com.belsatro.sdk.service.purchase;

/**
 * Told about the shop manager's connection to the store's billing service.
 */
public interface ShopManagerStatusListener {

    /**
     * @param isConnected  whether the billing service is connected
     * @param responseCode the billing response code (0 OK, 3 billing unavailable, -1 disconnected
     *                     ...)
     */
    void onShopStatusUpdate(boolean isConnected, int responseCode);
}
