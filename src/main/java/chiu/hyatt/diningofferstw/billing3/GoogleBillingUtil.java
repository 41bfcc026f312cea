/*
 * Shares one BillingClient among activities. Each activity registers a listener keyed by itself,
 * calls build to connect, then issues queries and purchases whose answers reach only its own
 * listener. Every answer reaches a listener through post, which runs on the main thread and looks
 * the listener up at that moment, so an activity removed by onDestroy hears nothing more. A
 * purchase flow stores its activity in purchaseActivity because the library reports every flow's
 * end to the single purchasesUpdatedListener. settle then consumes in-app purchases or
 * acknowledges subscriptions, and the sku lists from setSkus decide which details are fetched and
 * which purchases count as in-app.
 */
package chiu.hyatt.diningofferstw.billing3;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One Play Billing connection for the app. Each activity adds its listener, builds (connects), and then
 * hears, on the main thread, the answers to its own calls: setup, the product details of the skus,
 * its purchases, its purchase flows, acknowledgements and consumptions.
 */
public class GoogleBillingUtil {

    private static final String TAG = "GoogleBillingUtil";
    /**
     * Turns on the Log.d output of log().
     */
    private static boolean IS_DEBUG = false;
    /**
     * Empty by default, so queryDetails skips that product type until setSkus supplies ids.
     */
    private static String[] inAppSkus = new String[0];
    private static String[] subsSkus = new String[0];
    /**
     * When false, settle leaves subscriptions unacknowledged; in-app purchases are still consumed.
     */
    private static boolean isAutoAcknowledgePurchase = true;
    private static GoogleBillingUtil instance;

    public enum GoogleBillingListenerTag {
        SETUP, QUERY, PURCHASE, ACKNOWLEDGE, CONSUME
    }

    /**
     * One listener callback, applied later by post to whatever listener the activity has at that
     * time.
     */
    private interface Call {
        void on(OnGoogleBillingListener listener);
    }

    /**
     * Insertion order decides the order in which activities hear a finished connection; destroyed
     * activities are pruned when a new one is added.
     */
    private final Map<Activity, OnGoogleBillingListener> listeners = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BillingClient billingClient;
    /**
     * True from startConnection until its setup or disconnect callback, so a second build in that
     * window does not connect again.
     */
    private boolean connecting;
    /**
     * Activity of the latest launched purchase flow; the purchase result is routed to it.
     */
    private Activity purchaseActivity;

    private GoogleBillingUtil() {
    }

    public static void isDebug(boolean debug) {
        IS_DEBUG = debug;
    }

    public static void setSkus(String[] inAppSkus, String[] subsSkus) {
        // Arrays are copied, so later changes to the caller's arrays have no effect; null becomes
        // an empty array.
        GoogleBillingUtil.inAppSkus = inAppSkus == null ? new String[0] : inAppSkus.clone();
        GoogleBillingUtil.subsSkus = subsSkus == null ? new String[0] : subsSkus.clone();
    }

    public static void setIsAutoAcknowledgePurchase(boolean isAutoAcknowledgePurchase) {
        GoogleBillingUtil.isAutoAcknowledgePurchase = isAutoAcknowledgePurchase;
    }

    public static synchronized GoogleBillingUtil getInstance() {
        // Created on first use; synchronized so concurrent callers get the same instance.
        if (instance == null) instance = new GoogleBillingUtil();
        return instance;
    }

    public GoogleBillingUtil addOnGoogleBillingListener(Activity activity, OnGoogleBillingListener listener) {
        // Destroyed activities are dropped here so the map doesn't keep them.
        for (Iterator<Activity> it = listeners.keySet().iterator(); it.hasNext(); ) {
            if (it.next().isDestroyed()) it.remove();
        }
        // Adding again for the same activity replaces its listener.
        listeners.put(activity, listener);
        return this;
    }

    /** Connects (once for the app); when ready, the activity gets onSetupSuccess and the product details. */
    public GoogleBillingUtil build(final Activity activity) {
        if (billingClient == null) {
            // Built with the application context so the client outlives the activity that first
            // called build.
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        }
        // Already connected: only this activity gets its setup, posted to run after build returns.
        if (billingClient.isReady()) {
            handler.post(() -> onSetup(activity));
        } else if (!connecting) {
            connecting = true;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(final BillingResult result) {
                    handler.post(() -> {
                        connecting = false;
                        log("setup " + result);
                        // Every registered activity is told, not only the one that started the
                        // connection.
                        for (Activity a : new ArrayList<>(listeners.keySet())) {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                onSetup(a);
                            } else {
                                post(a, l -> l.onFail(GoogleBillingListenerTag.SETUP, result.getResponseCode(), true));
                            }
                        }
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only the flag is reset, so the next build starts a new connection.
                    handler.post(() -> connecting = false);
                    log("disconnected");
                }
            });
        }
        return this;
    }

    private void onSetup(Activity activity) {
        // Setup is reported first, then in-app and subscription details are queried.
        post(activity, l -> l.onSetupSuccess(true));
        queryDetails(activity, BillingClient.ProductType.INAPP, inAppSkus);
        queryDetails(activity, BillingClient.ProductType.SUBS, subsSkus);
    }

    private void queryDetails(final Activity activity, final String skuType, String[] skus) {
        // Nothing is sent or reported for an empty sku list or a client that isn't ready.
        if (skus.length == 0 || !isReady()) return;
        queryProductDetails(skuType, Arrays.asList(skus), (result, list) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                post(activity, l -> l.onQuerySuccess(skuType, list, true));
            } else {
                post(activity, l -> l.onFail(GoogleBillingListenerTag.QUERY, result.getResponseCode(), true));
            }
        });
    }

    private void queryProductDetails(String skuType, List<String> skus, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // All skus in one call get the same product type, which is why in-app and subscription ids
        // are queried separately.
        for (String sku : skus) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(skuType).build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    public String getInAppSkuByPosition(int position) {
        // An out-of-range position gives null, which purchase reports through onError.
        return position >= 0 && position < inAppSkus.length ? inAppSkus[position] : null;
    }

    public void purchaseInApp(Activity activity, String sku) {
        purchase(activity, sku, BillingClient.ProductType.INAPP);
    }

    public void purchaseSubs(Activity activity, String sku) {
        purchase(activity, sku, BillingClient.ProductType.SUBS);
    }

    /** Starts the purchase flow of sku; its end comes to purchasesUpdatedListener. */
    private void purchase(final Activity activity, String sku, String skuType) {
        // Without a sku or a ready client the flow fails before any query.
        if (sku == null || !isReady()) {
            post(activity, l -> l.onError(GoogleBillingListenerTag.PURCHASE, true));
            return;
        }
        queryProductDetails(skuType, Collections.singletonList(sku), (result, list) -> handler.post(() -> {
            int code = result.getResponseCode();
            // isReady is checked again because the client may have been ended while the details
            // were being fetched.
            if (code == BillingClient.BillingResponseCode.OK && !list.isEmpty() && isReady()) {
                ProductDetails details = list.get(0);
                BillingFlowParams.ProductDetailsParams.Builder params =
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
                // A subscription needs an offer token, and the first offer is used; in-app details
                // have no offers and skip this.
                if (details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
                    params.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
                }
                // Stored before launch so purchasesUpdatedListener can route the result.
                purchaseActivity = activity;
                code = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(params.build())).build()).getResponseCode();
            } else if (code == BillingClient.BillingResponseCode.OK) {
                // An OK answer with no details means the sku was not found, reported as
                // ITEM_UNAVAILABLE.
                code = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
            }
            final int failCode = code;
            // A successful launch reports nothing here; the outcome arrives later in
            // purchasesUpdatedListener.
            if (failCode != BillingClient.BillingResponseCode.OK) {
                post(activity, l -> l.onFail(GoogleBillingListenerTag.PURCHASE, failCode, true));
            }
        }));
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener = (result, purchases) -> handler.post(() -> {
        // Read now so the result goes to the activity that launched the flow, or nowhere if
        // onDestroy cleared it meanwhile.
        final Activity activity = purchaseActivity;
        log("purchase " + result);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (final Purchase purchase : purchases) {
                // Pending and other non-purchased states are skipped with no callback.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                final boolean inApp = isInApp(purchase);
                post(activity, l -> {
                    // settle runs only when the listener returns true.
                    if (l.onPurchaseSuccess(purchase, inApp)) settle(activity, purchase, inApp);
                });
            }
        } else {
            // Cancellations and errors, and an OK result with null purchases, all arrive as onFail
            // with the store's code.
            post(activity, l -> l.onFail(GoogleBillingListenerTag.PURCHASE, result.getResponseCode(), true));
        }
    });

    /** Hands the owned subscriptions to onQueryPurchase; unacknowledged ones are offered to onRecheck first. */
    public void queryPurchasesSubs(final Activity activity) {
        if (!isReady()) {
            post(activity, l -> l.onError(GoogleBillingListenerTag.QUERY, true));
            return;
        }
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        post(activity, l -> l.onFail(GoogleBillingListenerTag.QUERY, result.getResponseCode(), true));
                        return;
                    }
                    final List<Purchase> list = new ArrayList<>();
                    for (Purchase p : purchases) {
                        // Only purchased subscriptions are passed on; pending ones are left out of
                        // both callbacks.
                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) list.add(p);
                    }
                    post(activity, l -> {
                        for (Purchase p : list) {
                            // Only the first product id is passed to onRecheck; a purchase without
                            // ids gives an empty string.
                            String sku = p.getProducts().isEmpty() ? "" : p.getProducts().get(0);
                            // Purchases here are settled as subscriptions, so settle only
                            // acknowledges them, and only when auto-acknowledge is on.
                            if (!p.isAcknowledged() && l.onRecheck(sku, p, false)) settle(activity, p, false);
                        }
                        // Called after the recheck loop, with both acknowledged and unacknowledged
                        // purchases.
                        l.onQueryPurchase(list);
                    });
                });
    }

    /** Consumes an in-app purchase, or acknowledges a subscription when auto-acknowledge is on. */
    private void settle(final Activity activity, final Purchase purchase, boolean inApp) {
        // A client that isn't ready skips settling with no callback.
        if (!isReady()) return;
        // In-app purchases are consumed rather than acknowledged, which lets the same product be
        // bought again.
        if (inApp) {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    (result, token) -> post(activity, l -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) l.onConsumeSuccess(token, true);
                        else l.onFail(GoogleBillingListenerTag.CONSUME, result.getResponseCode(), true);
                    }));
        } else if (isAutoAcknowledgePurchase && !purchase.isAcknowledged()) {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    result -> post(activity, l -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) l.onAcknowledgePurchaseSuccess(true);
                        else l.onFail(GoogleBillingListenerTag.ACKNOWLEDGE, result.getResponseCode(), true);
                    }));
        }
    }

    /** Drops the activity's listener; the connection ends with the last one. */
    public void onDestroy(Activity activity) {
        // When the last listener leaves, the connection ends and the client is dropped, so the
        // next build creates a new one.
        listeners.remove(activity);
        // Cleared so a late purchase result isn't routed to a destroyed activity.
        if (purchaseActivity == activity) purchaseActivity = null;
        if (listeners.isEmpty() && billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
            connecting = false;
        }
    }

    private boolean isInApp(Purchase purchase) {
        // A purchase counts as in-app when any of its product ids is in inAppSkus.
        for (String sku : purchase.getProducts()) {
            if (Arrays.asList(inAppSkus).contains(sku)) return true;
        }
        return false;
    }

    private boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /** Calls the activity's listener on the main thread, if the activity still listens. */
    private void post(final Activity activity, final Call call) {
        handler.post(() -> {
            // The listener is read when the message runs, not when it was posted; a null activity
            // reaches no listener.
            OnGoogleBillingListener listener = activity == null ? null : listeners.get(activity);
            if (listener != null) call.on(listener);
        });
    }

    private static void log(String msg) {
        if (IS_DEBUG) Log.d(TAG, msg);
    }
}
