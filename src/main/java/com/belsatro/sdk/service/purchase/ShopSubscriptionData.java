package com.belsatro.sdk.service.purchase;

/**
 * What the store says about one subscription package: its price and its billing period.
 */
public class ShopSubscriptionData {

    private final String priceString;
    private final long priceMicros;
    private final long subscriptionPeriod;
    private final String durationString;

    /**
     * @param priceString        the price as the store writes it, e.g. "5.97 €"
     * @param priceMicros        the price in millionths of the currency unit, e.g. 5970000
     * @param subscriptionPeriod the billing period in milliseconds
     * @param durationString     the billing period as text, e.g. "3 months"
     */
    public ShopSubscriptionData(String priceString, long priceMicros, long subscriptionPeriod, String durationString) {
        this.priceString = priceString;
        this.priceMicros = priceMicros;
        this.subscriptionPeriod = subscriptionPeriod;
        this.durationString = durationString;
    }

    public String getPriceString() {
        return priceString;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public long getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getDurationString() {
        return durationString;
    }
}
