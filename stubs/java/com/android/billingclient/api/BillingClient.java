/*
 * Stand-in for the Play Billing client (not served by any registry here): a store that answers
 * "unpaid". The connection succeeds, every queried product id gets details (ProductDetails), the
 * purchase query finds no purchase and a purchase flow ends cancelled (USER_CANCELED).
 * Answers arrive on the main looper, as posted tasks.
 * Test hook: setTestPurchases(list) makes the store "paid": the purchase query returns that list,
 * and a purchase flow ends OK with a new, not yet acknowledged purchase that is added to it.
 * setTestPurchases(null) restores the unpaid store.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static List<Purchase> testPurchases;
    private static int testOrder;

    /** Test hook: null = unpaid store (the default); a list = the purchases the user owns. */
    public static synchronized void setTestPurchases(List<Purchase> purchases) {
        testPurchases = purchases == null ? null : new ArrayList<>(purchases);
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is not used in this stub; the real client keeps it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, while the real builder turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // The connection succeeds after one posted task and binds no service, and this stub never
        // calls onBillingServiceDisconnected.
        handler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        if (!ready) {
            handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        final List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            list.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), list));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        if (!ready) {
            handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        final List<Purchase> list;
        synchronized (BillingClient.class) {
            list = testPurchases == null ? new ArrayList<>() : new ArrayList<>(testPurchases);
        }
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (params.getProductDetailsParamsList().isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        final Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = testPurchases == null ? null
                    : newPurchase(params.getProductDetailsParamsList().get(0).getProductDetails().getProductId());
            if (purchase != null) testPurchases.add(purchase);
        }
        if (purchase == null) {
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else {
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                    Collections.singletonList(purchase)));
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        // The real client leaves a Purchase as parsed, but here the stored test purchase is marked
        // acknowledged, so later queries return it with isAcknowledged() true.
        if (ready) {
            synchronized (BillingClient.class) {
                Purchase p = findTestPurchase(params.getPurchaseToken());
                if (p != null) p.setAcknowledged();
            }
        }
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            synchronized (BillingClient.class) {
                Purchase p = findTestPurchase(params.getPurchaseToken());
                if (p != null) testPurchases.remove(p);
            }
        }
        handler.post(() -> listener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    private static Purchase findTestPurchase(String token) {
        if (testPurchases == null) return null;
        for (Purchase p : testPurchases) {
            if (p.getPurchaseToken().equals(token)) return p;
        }
        return null;
    }

    private static Purchase newPurchase(String productId) {
        testOrder++;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.TEST-" + testOrder);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", "test-token-" + testOrder);
            json.put("acknowledged", false);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
