/*
 * Tests that drive MainActivity and SplashActivity under Robolectric and check the app's ad
 * behaviour in three places: messages under the "AD:" log tag, the shared preferences that turn
 * ads on or off by time, and the GlobalVar SUBSCRIBE flag. DATE_FIRST_USE and DATETIME_NO_ADS are
 * written as "yyyy-MM-dd HH:mm:ss" strings before an activity is built, so the app reads them as
 * it starts. BillingClient.setTestPurchases sets which purchases the billing client reports. The
 * @After method resets that after every test. Timing relies on the base class's settle and
 * waitFor, which run the main looper in real time.
 */
package chiu.hyatt.diningofferstw;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import androidx.startup.InitializationProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import chiu.hyatt.diningofferstw.model.Lang;

/** Ads and the interstitial gate, and the no-ads subscription (on the stand-ins: no ad loads, billing unpaid). */
public class AdsBillingTest extends AppTestBase {

    /**
     * The test purchase list is static, so it would carry into the next test. Null is the state in
     * which subscribeNoAdsLeavesAdsOnWhenUnpaid expects a purchase attempt to leave SUBSCRIBE
     * false and show no toast.
     */
    @After
    public void unpaid() {
        BillingClient.setTestPurchases(null);
    }

    /** The banner loads MainActivity asked for (AD logs each failure with its place in the waterfall). */
    private static List<String> bannerTries() {
        // Messages are kept in log order, so the number inside each failure message gives its
        // place in the waterfall and can be compared as a list.
        return ShadowLog.getLogsForTag("AD:").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("Admob setAdView Banner Store")).collect(Collectors.toList());
    }

    private static String inHours(int h) {
        // h is multiplied as a long, so a large hour count cannot overflow; for example -96 hours
        // becomes -345,600,000 ms. Locale.US keeps the digits ASCII, matching the format the
        // preferences are written in.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + h * 3600_000L));
    }

    /** The first tile of the home coupon grid. */
    private static View firstTile(View v) {
        // Integer.valueOf(0).equals also copes with a null tag. The click-listener check keeps out
        // other RelativeLayouts that carry the same tag.
        return first(v, RelativeLayout.class, r -> Integer.valueOf(0).equals(r.getTag()) && r.hasOnClickListeners());
    }

    private static boolean appOpenLogged(String msg) {
        // This is an exact match on the "AOM " prefix plus the message, so a longer message with
        // the same start does not count.
        return ShadowLog.getLogsForTag("AD:").stream().anyMatch(l -> l.msg.equals("AOM " + msg));
    }

    @Test
    public void appOpenAdAskedForAfterTheThirdDayOfUseOnly() {
        // the process lifecycle that AppOpenManager watches starts through androidx.startup's provider
        Robolectric.setupContentProvider(InitializationProvider.class, "chiu.hyatt.diningofferstw.androidx-startup");
        // Two days after first use is short of the third day, so no fetchAd is logged after a
        // second of looping.
        sp().edit().putString("DATE_FIRST_USE", inHours(-2 * 24)).apply();
        Robolectric.buildActivity(SplashActivity.class).setup();
        settle(1000);
        assertFalse(appOpenLogged("fetchAd"));

        // Four days after first use is past the third day. The second SplashActivity start asks
        // for the ad, and the load ends in "No fill.".
        sp().edit().putString("DATE_FIRST_USE", inHours(-4 * 24)).apply();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the app-open ad asked for, and no fill", () -> appOpenLogged("fetchAd onAppOpenAdFailedToLoad No fill."), 5000);
    }

    @Test
    public void storeOpensAtOnceWithoutALoadedInterstitial() {
        // A first-use date long in the past puts the app beyond the seventh day.
        sp().edit().putString("DATE_FIRST_USE", "2020-01-01 00:00:00").apply(); // past the seventh day: interstitials on
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View[] tile = new View[1];
        // The one-element array lets the lambda hand the found tile back out. The grid is only
        // searched once STORE_DATA has entries.
        waitFor("the home coupon grid", () -> !globalVar().STORE_DATA.isEmpty()
                && (tile[0] = firstTile(main.tabsPagerAdapter.homeFragment.getView())) != null);
        settle(1500); // the interstitial loads fail
        // Starts queued earlier are dropped, so nextStarted returns the activity that the tile
        // click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        String sid = globalVar().STORE_DATA.get(0).sid;

        tile[0].performClick();
        Intent store = nextStarted();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(sid, store.getStringExtra("sid"));

        globalVar().SUBSCRIBE = true; // no interstitial asked for: it opens all the same
        tile[0].performClick();
        assertEquals(StoreActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void bannerWaterfallEndsAfterItsLastUnit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1500);
        // Exactly four failures, numbered 0 to 3, are logged and no further try follows. No ad
        // view is left in ll_adview.
        assertEquals(Arrays.asList("Admob setAdView Banner Store Failed 0 No fill.", "Admob setAdView Banner Store Failed 1 No fill.",
                "Admob setAdView Banner Store Failed 2 No fill.", "Admob setAdView Banner Store Failed 3 No fill."), bannerTries());
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.ll_adview)).getChildCount());
    }

    @Test
    public void noAdsWhileSubscribedOrWithinTheNoAdsTime() {
        // A no-ads time one hour ahead means the app makes no banner request at all.
        sp().edit().putString("DATETIME_NO_ADS", inHours(1)).apply();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        settle(1000);
        assertEquals(0, bannerTries().size());
        // While the no-ads time is running, asking to subscribe only shows the msg_no_ads_current
        // toast.
        main.subscribeNoADS("subscribe_no_ads_1");
        assertEquals(Lang.getString(main, R.string.msg_no_ads_current), ShadowToast.getTextOfLatestToast());

        // The no-ads time is now an hour past, but SUBSCRIBE is true. pause().resume() runs
        // onResume again, and that must still make no banner request.
        sp().edit().putString("DATETIME_NO_ADS", inHours(-1)).apply();
        globalVar().SUBSCRIBE = true;
        c.pause().resume();
        settle(1000);
        assertEquals(0, bannerTries().size());
    }

    /** MainActivity created with a banner showing, then the billing answers (before onResume asks for a banner). */
    private static LinearLayout adViewOnStart() {
        // The activity stops before resume, so onResume's banner request never runs. The added
        // child plays the part of a showing banner, and idling the looper delivers the billing
        // answer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).get();
        LinearLayout adView = main.findViewById(R.id.ll_adview);
        adView.addView(new View(main));
        ShadowLooper.idleMainLooper();
        return adView;
    }

    @Test
    public void subscriptionCheckedAtStartUnpaidThenPaid() throws Exception {
        assertEquals(1, adViewOnStart().getChildCount());
        assertFalse(globalVar().SUBSCRIBE);

        // The purchase's productId matches the subscription the app checks for, and it carries an
        // empty signature.
        BillingClient.setTestPurchases(Collections.singletonList(
                new Purchase("{\"productId\":\"subscribe_no_ads_1\",\"purchaseToken\":\"t1\"}", "")));
        // When the billing reports the subscription, the placeholder banner is removed and
        // SUBSCRIBE becomes true.
        assertEquals(0, adViewOnStart().getChildCount());
        assertTrue(globalVar().SUBSCRIBE);
    }

    @Test
    public void subscribeNoAdsLeavesAdsOnWhenUnpaid() {
        // With purchases left at null, the purchase flow ends without subscribing and without any
        // toast.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(500);
        main.subscribeNoADS("subscribe_no_ads_1");
        settle(500);
        assertFalse(globalVar().SUBSCRIBE);
        assertNull(ShadowToast.getLatestToast());

        // An empty list is the state in which the purchase goes through: SUBSCRIBE turns true
        // within 3 s and the thank-you toast shows.
        BillingClient.setTestPurchases(new ArrayList<>()); // a store that sells it
        main.subscribeNoADS("subscribe_no_ads_1");
        waitFor("the purchase", () -> globalVar().SUBSCRIBE, 3000);
        assertEquals(main.getString(R.string.msg_thank_for_support_us), ShadowToast.getTextOfLatestToast());
    }
}
