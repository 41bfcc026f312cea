/*
 * Stand-in for the Play Billing client (not served by any registry here): receives the answer of consumeAsync.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
