/*
 * Stand-in for the Play Billing client (not served by any registry here): receives the answer of queryPurchasesAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
