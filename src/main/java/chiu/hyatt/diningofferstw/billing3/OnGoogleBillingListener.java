package chiu.hyatt.diningofferstw.billing3;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The callbacks of GoogleBillingUtil. Each activity hears the answers to its own calls only, so an
 * isSelf argument (the answer belongs to this listener's activity) is always true.
 * Override what is needed; the defaults do nothing.
 */
public class OnGoogleBillingListener {

    /** The billing connection is ready. */
    public void onSetupSuccess(boolean isSelf) {
    }

    /** The subscriptions that the user owns (purchased state only). */
    public void onQueryPurchase(List<Purchase> list) {
    }

    /** The details of the products of one type (BillingClient.ProductType). */
    public void onQuerySuccess(String skuType, List<ProductDetails> list, boolean isSelf) {
    }

    /**
     * An owned purchase of productSku that was not yet acknowledged (isOneTimePurchase: an in-app product);
     * return true to acknowledge (in-app: consume) it now.
     */
    public boolean onRecheck(String productSku, Purchase purchase, boolean isOneTimePurchase) {
        return true;
    }

    /**
     * A purchase flow ended bought (isOneTimePurchase: an in-app product); return true to acknowledge
     * (in-app: consume) the purchase.
     */
    public boolean onPurchaseSuccess(Purchase purchase, boolean isOneTimePurchase) {
        return true;
    }

    /** An in-app purchase was consumed; purchaseToken is its token. */
    public void onConsumeSuccess(String purchaseToken, boolean isSelf) {
    }

    /** A purchase was acknowledged. */
    public void onAcknowledgePurchaseSuccess(boolean isSelf) {
    }

    /** The store answered a call with an error responseCode (BillingClient.BillingResponseCode). */
    public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean isSelf) {
    }

    /** A call could not be made (no connection, no product). */
    public void onError(GoogleBillingUtil.GoogleBillingListenerTag tag, boolean isSelf) {
    }
}
