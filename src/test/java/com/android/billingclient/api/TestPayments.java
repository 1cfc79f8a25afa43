package com.android.billingclient.api;

/**
 * Sets how the Play Billing stand-in answers a billing flow; only tests may (see BillingClient).
 */
public final class TestPayments {

    private TestPayments() {
    }

    /** Purchases are paid. */
    public static void paid() {
        BillingClient.paymentsAcceptedForTests = true;
        BillingClient.paymentsPendingForTests = false;
    }

    /** Purchases are made with their payment pending. */
    public static void pending() {
        BillingClient.paymentsAcceptedForTests = false;
        BillingClient.paymentsPendingForTests = true;
    }

    /** Nothing is bought (the stand-in's own answer). */
    public static void unpaid() {
        BillingClient.paymentsAcceptedForTests = false;
        BillingClient.paymentsPendingForTests = false;
    }
}
