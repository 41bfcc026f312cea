/*
 * Stand-in for the Play Billing client (not served by any registry here): receives the answer of acknowledgePurchase.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
