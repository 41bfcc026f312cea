/*
 * Wraps GoogleBillingUtil for the three no-ads subscriptions and reports any active subscription
 * to the hosting Activity. The constructor casts the Context to both Activity and OnBilling3, sets
 * the util's static options, and builds it with the callback object below. When setup succeeds,
 * existing subscriptions are queried. Either a non-empty purchase list or a successful purchase
 * calls onBilling3CheckSubscribe(true); an empty list triggers no callback. destroy releases the
 * util and clears the reference.
 */
package chiu.hyatt.diningofferstw.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.billing3.GoogleBillingUtil;
import chiu.hyatt.diningofferstw.billing3.OnGoogleBillingListener;
import chiu.hyatt.diningofferstw.face.OnBilling3;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Billing3 {

    public static final String NO_ADS_SUBSCRIBE_1 = "subscribe_no_ads_1";
    public static final String NO_ADS_SUBSCRIBE_6 = "subscribe_no_ads_6";
    public static final String NO_ADS_SUBSCRIBE_12 = "subscribe_no_ads_12";
    private static final String NO_ADS_31 = "no_ads_31";
    private String skuPay = "";
    /**
     * These IDs are passed as subscription products, with an empty in-app list. Each one also gets
     * an Item.
     */
    public static String[] arrSku = {NO_ADS_SUBSCRIBE_1, NO_ADS_SUBSCRIBE_6, NO_ADS_SUBSCRIBE_12};
    /**
     * While true, every DEV message is logged at error level.
     */
    public boolean debug = true;
    private Context context;
    private GoogleBillingUtil googleBillingUtil;
    private OnBilling3 listener;
    private List<Item> listItem;

    public Billing3(Context c) {

        this.context = c;
        // Throws ClassCastException if the context does not implement OnBilling3.
        listener = (OnBilling3) context;
        listItem = new ArrayList<>();
        for (String sku : arrSku) {
            listItem.add(new Item(sku));
        }
        GoogleBillingUtil.isDebug(debug);
        GoogleBillingUtil.setSkus(new String[0], arrSku);
        GoogleBillingUtil.setIsAutoAcknowledgePurchase(true);

        googleBillingUtil = GoogleBillingUtil.getInstance()
                .addOnGoogleBillingListener((Activity) c, onGoogleBillingListener).build((Activity) c);
    }

    public void buy() {
        if (googleBillingUtil != null) {
            DEV("onQuerySuccess haveDonate1");
            // Purchases the first in-app product registered with the util.
            googleBillingUtil.purchaseInApp((Activity) context, googleBillingUtil.getInAppSkuByPosition(0));
        }
    }

    public void subscribe(String sku) {
        DEV("subscribe sku = " + sku);
        skuPay = sku;
        googleBillingUtil.purchaseSubs((Activity) context, sku);
    }

    public void checkSubscribe() {
        googleBillingUtil.queryPurchasesSubs((Activity)context);
    }

    private OnGoogleBillingListener onGoogleBillingListener = new OnGoogleBillingListener() {
        /**
         * 初始化
         */
        @Override
        public void onSetupSuccess(boolean isSetupSuccess) {
            super.onSetupSuccess(isSetupSuccess);
            DEV("onGoogleBillingListener onSetupSuccess");
            // Querying on setup means an existing subscription is reported as soon as billing
            // connects.
            googleBillingUtil.queryPurchasesSubs((Activity)context);
        }

        /**
         * 查询已购买的订阅
         */
        @Override
        public void onQueryPurchase(List<Purchase> list) {
            super.onQueryPurchase(list);
            DEV("onGoogleBillingListener onQueryPurchase");
            // Any returned purchase counts as subscribed. Its product and state are not checked.
            if (!list.isEmpty()) {
                DEV("onGoogleBillingListener onQueryPurchase true list.size() = " + list.size());
                listener.onBilling3CheckSubscribe(true);
                return;
            }
            DEV("onGoogleBillingListener onQueryPurchase false");
        }

        /**
         * 查询商品
         */
        @Override
        public void onQuerySuccess(String queryName, List<ProductDetails> list, boolean isQuerySuccess) {
            super.onQuerySuccess(queryName, list, isQuerySuccess);
            DEV("onQuerySuccess");
            // A failed product query is ignored and leaves every Item's has flag unchanged.
            if (!isQuerySuccess) {
                DEV("onQuerySuccess return" );
                return;
            }
            StringBuilder sbProduct = new StringBuilder("查询商品信息成功(");
            sbProduct.append(queryName).append("):\n");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sbProduct.append("\n");
                }
                ProductDetails productInfo = list.get(i);

                // Marks each configured ID that the store returned details for.
                for (Item item : listItem){
                    if (productInfo.getProductId().equals(item.sku)){
                        item.has = true;
                    }
                }

                String price = "";
                // Uses the one-time price if there is one, otherwise the first pricing phase of
                // the first subscription offer, otherwise an empty string. The result feeds only
                // the log text.
                if (productInfo.getOneTimePurchaseOfferDetails() != null){
                    ProductDetails.OneTimePurchaseOfferDetails o = productInfo.getOneTimePurchaseOfferDetails();
                    price = o.getFormattedPrice();
                }else if (productInfo.getSubscriptionOfferDetails() != null
                        && !productInfo.getSubscriptionOfferDetails().isEmpty()){
                    ProductDetails.PricingPhase p = productInfo.getSubscriptionOfferDetails().get(0)
                            .getPricingPhases().getPricingPhaseList().get(0);
                    price = p.getFormattedPrice();
                }
                sbProduct.append(String.format(Locale.getDefault(), "%s , %s", productInfo.getProductId(), price));
            }
            DEV("onQuerySuccess " + sbProduct.toString());
            for (Item item : listItem){
                DEV("item sku " + item.sku + " has " + item.has);
            }
        }

        @Override
        public boolean onRecheck(String productSku, Purchase purchase, boolean isOneTimePurchase) {
            DEV("onRecheck");
            return super.onRecheck(productSku, purchase, isOneTimePurchase);
        }

        @Override
        public boolean onPurchaseSuccess(Purchase purchase, boolean isOneTimePurchase) {
            DEV("onPurchaseSuccess");
            Toast.makeText(context, context.getString(R.string.msg_thank_for_support_us), Toast.LENGTH_LONG).show();
            // The toast above is shown before the listener is told.
            if (listener != null) {
                listener.onBilling3CheckSubscribe(true);
            }
            return super.onPurchaseSuccess(purchase, isOneTimePurchase);
        }

        /**
         * 消费的回调
         */
        @Override
        public void onConsumeSuccess(String productToken, boolean isConsumeSuccess) {
            super.onConsumeSuccess(productToken, isConsumeSuccess);
            DEV("onConsumeSuccess");
        }

        /**
         * 确认购买 的回调
         */
        @Override
        public void onAcknowledgePurchaseSuccess(boolean isSuccess) {
            super.onAcknowledgePurchaseSuccess(isSuccess);
            DEV("onAcknowledgePurchaseSuccess 在 onPurchaseSuccess 之後會認證購買");
        }

        @Override
        public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean isPurchase) {
            super.onFail(tag, responseCode, isPurchase);
            DEV("onFail " + tag.name());
        }

        @Override
        public void onError(GoogleBillingUtil.GoogleBillingListenerTag tag, boolean isPurchase) {
            super.onError(tag, isPurchase);
            DEV("onError " + tag.name());
        }
    };

    public void destroy() {
        try {
            DEV("destroy");
            if (googleBillingUtil != null) {
                DEV("destroy onDestroy");
                googleBillingUtil.onDestroy((Activity) context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The reference is cleared even if onDestroy throws.
        googleBillingUtil = null;
    }

    private void DEV(String msg) {
        if (debug) Log.e("MM", "B3 " + msg);
    }

    /**
     * Pairs a product ID with whether the product query returned it.
     */
    class Item{
        String sku;
        boolean has = false;
        public Item(String sku){
            this.sku = sku;
        }
    }
}
