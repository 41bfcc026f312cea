/*
 * Keeps at most one app-open ad loaded and shows it each time the whole process comes to the
 * foreground. The constructor registers for per-activity callbacks, which record the activity to
 * show on. It also registers for process lifecycle events, whose ON_START calls showAdIfAvailable.
 * When an ad is already showing, or no ad younger than four hours is held, showAdIfAvailable calls
 * fetchAd instead of showing. Every SDK result is posted to the main looper before it changes the
 * shared fields, and each failed show or dismissal starts the next fetch.
 */
package chiu.hyatt.diningofferstw.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.model.C;

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

import java.util.Date;

/**
 * Prefetches App Open Ads.
 */
@SuppressWarnings({"FieldCanBeLocal", "FieldMayBeFinal"})
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private final Context context;
    private Activity currentActivity;
    // These flags are static, so every instance shares them, while the ad and its load time belong
    // to one instance.
    private static boolean isAdShowing = false;
    private static boolean isAdLoading = false;
    private AppOpenAd appOpenAd = null;
    private long loadTime = 0;
    public boolean debug = true;

    // The context is cast to Activity to reach the Application, so it must be an Activity.
    public AppOpenManager(Context ctx){
        DEV("AppOpenManager init");
        context = ctx;
        ((Activity)context).getApplication().registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    // ProcessLifecycleOwner sends ON_START when the app as a whole moves to the foreground, not
    // for every activity switch.
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        DEV("onStart");
        showAdIfAvailable();
    }

    public void showAdIfAvailable() {

        DEV("showAdIfAvailable");

        if(!C.checkShowAds(context)) {
            DEV("showAdIfAvailable checkShowAds false");
            return;
        }

        // Instead of showing, a load is started so an ad can be ready next time; fetchAd returns
        // early on its own if an ad is already fresh or loading.
        if (isAdShowing || !isAdAvailable()) {
            DEV("showAdIfAvailable can not show ad.");
            fetchAd();
            return;
        }
        DEV("showAdIfAvailable will show ad.");
        AppOpenAdEventCallback appOpenAdEventCallback =
                new AppOpenAdEventCallback() {

                    /** Called when the ad failed to show full screen content. */
                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull FullScreenContentError error) {
                        // SDK callbacks are moved to the main thread so these field changes do not
                        // race with showAdIfAvailable and fetchAd, which run there.
                        new Handler(Looper.getMainLooper()).post(()-> {
                            DEV("showAdIfAvailable onAdFailedToShowFullScreenContent " + error.getMessage());
                            // Dropping the ad that failed to show lets fetchAd pass its
                            // availability check and load a replacement.
                            appOpenAd = null;
                            fetchAd();
                        });
                    }

                    /** Called when ad is shown. */
                    @Override
                    public void onAdShowedFullScreenContent() {
                        new Handler(Looper.getMainLooper()).post(()-> {
                            DEV("showAdIfAvailable onAdShowedFullScreenContent");
                            // isAdShowing is raised only here, once the ad is on screen, and
                            // lowered on dismissal; while it is true, showAdIfAvailable only
                            // fetches.
                            isAdShowing = true;
                        });

                    }

                    /** Called when ad is dismissed. */
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            DEV("showAdIfAvailable onAdDismissedFullScreenContent");
                            // A shown ad is never reused; it is cleared and a new load begins at
                            // once.
                            appOpenAd = null;
                            isAdShowing = false;
                            fetchAd();
                        });
                    }
                };
        // The callback is attached before show so that the shown, failed and dismissed events all
        // reach it.
        appOpenAd.setAdEventCallback(appOpenAdEventCallback);
        appOpenAd.show(currentActivity);
    }

    public void fetchAd() {
        DEV("fetchAd");
        if (isAdAvailable()) {
            DEV("fetchAd isAdAvailable return");
            return;
        }
        if(isAdLoading){
            DEV("fetchAd isAdLoading return");
            return;
        }
        // The flag is set before the asynchronous load and cleared in both the loaded and failed
        // paths, so repeated calls start only one request.
        isAdLoading = true;
        AdLoadCallback<AppOpenAd> callback = new AdLoadCallback<AppOpenAd>() {
            /** This method is called when the ad is successfully loaded. */
            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                // This method sets the loaded ad to the local AppOpenAd object.
                new Handler(Looper.getMainLooper()).post(()->{
                    appOpenAd = ad;
                    loadTime = (new Date()).getTime();
                    isAdLoading = false;
                });
            }

            /** This method is called when the app open ad fails to load. */
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                new Handler(Looper.getMainLooper()).post(()-> {
                    DEV("fetchAd onAppOpenAdFailedToLoad " + loadAdError.getMessage());
                    isAdLoading = false;
                });
            }
        };
        AppOpenAd.load(getAdRequest(context.getString(R.string.ads_id_app_open)),callback);
    }

    /** Creates and returns an ad request. */
    private AdRequest getAdRequest(String adId) {
        return new AdRequest.Builder(adId).build();
    }

    /** Utility method to check if ad was loaded less than n hours ago. */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Example: an ad loaded 3 hours ago gives 10,800,000 ms, which is below 3,600,000 × 4 =
        // 14,400,000, so it counts as fresh; at 5 hours it does not.
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        DEV("isAdAvailable");
        // An ad older than four hours counts as unavailable even while appOpenAd still holds it,
        // so the next fetchAd replaces it.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        DEV("onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        DEV("onActivityStarted");
        // Both start and resume record the activity, so the latest foreground activity is the one
        // passed to show.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        DEV("onActivityResumed");
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        DEV("onActivityStopped");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        DEV("onActivityPaused");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        DEV("onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        DEV("onActivityDestroyed");
        currentActivity = null;
    }

    private void DEV(String str){
        // Logs at error level under the tag "AD:", only while debug is true, which is its initial
        // value.
        if(debug)Log.e("AD:","AOM "+str);
    }
}
