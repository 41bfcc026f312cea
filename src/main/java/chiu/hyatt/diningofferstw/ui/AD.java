/*
 * Loads and shows Google Mobile Ads for one Android screen: banners or medium rectangles, native
 * ads, an interstitial shown between screens, and a rewarded ad that can grant an hour without
 * ads. The isLoading and isDestroyed flags gate every load through checkState, so only one request
 * of any kind runs at a time and none starts after onDestroy. Each load callback moves to the main
 * thread, clears isLoading, then attaches or stores the ad, or steps a retry counter that picks
 * the next ad unit. Native and banner loads share one counter, and a native chain that runs out
 * falls back to a banner chain.
 */
package chiu.hyatt.diningofferstw.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.face.OnADLoad;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.GlobalVar;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.VideoController;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class AD {
    private static final String AD2_ID_BANNER = "YOUR_AD2_BANNER_ID";
    private static final String AD2_ID_NATIVE = "YOUR_AD2_NATIVE_ID";
    private static final String TWM_ID_BANNER = "YOUR_TWM_BANNER_ID";
    private static final String TWM_ID_MREC = "YOUR_TWM_MREC_ID";
    private static final String TWM_ID_IN_READ_AD = "YOUR_TWM_IN_READ_AD_ID";
    private static final String AD2_ID_FLOAT_TEST = "YOUR_AD2_FLOAT_TEST_ID";
    private static final String AD2_ID_FLOAT = "YOUR_AD2_FLOAT_ID";
    /**
     * Expected to be an Activity for most paths, since showing ads, inflating views and finding
     * layouts all cast it to Activity and would throw ClassCastException otherwise.
     */
    private final Context context;
    private AdView adView;
    private NativeAdView adViewNativeView;
    private NativeAd adViewNative;
    /**
     * Retry index shared by the native and banner chains; it picks which ad unit string each
     * attempt uses and goes back to 0 after a successful load or when a chain gives up.
     */
    private int loadTimesAdmob=0;
    /**
     * Index of the last banner attempt; at this value the "_a" ad unit is used and the request
     * comes from getBannerAdRequestMediation.
     */
    private final int loadTimesAdmobBannerMax =3;
    /**
     * Retry index for interstitials: 0 uses the "_h" unit, 1 the "_m" unit and 2 the plain unit.
     */
    private int loadTimesAdmobInterstitial=0;
    /**
     * Single flag for every ad kind, so a rewarded load in flight also blocks banner, native and
     * interstitial loads until its callback clears it.
     */
    private boolean isLoading=false;
    private boolean isDestroyed=false;
    private boolean isDebug=true;
    private InterstitialAd interstitial;
    private OnADLoad listener;
    /**
     * Screen to open once the interstitial is dismissed or fails to show; it is set by
     * showInterstitial and cleared after it is started.
     */
    public Intent intentNext;
    private RewardedAd rewardedAd;

    public AD(Context context) {
        this.context = context;
    }

    /**
     * SDK callbacks may arrive off the main thread, so every callback body goes through here. For
     * an Activity that is finishing or destroyed, the runnable is dropped, so any state change
     * inside it, such as clearing isLoading, does not happen.
     */
    private void runOnMainThread(Runnable runnable) {
        if (context instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.runOnUiThread(runnable);
            }
        } else {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * The given context must implement OnADLoad or the cast throws ClassCastException.
     */
    public void setListener(Context context) {
        this.listener = (OnADLoad) context;
    }

    /**
     * Setting isDestroyed before clearing makes checkState refuse any later load, including
     * retries fired from callbacks still in flight.
     */
    public void onDestroy() {
        DEV("AD: onDestroy");
        isDestroyed = true;
        clear();
    }

    /**
     * Detaches each view from its parent before destroying it so the layout does not keep a
     * destroyed view, and nulls the fields so later null checks see no current ad.
     */
    private void clear() {
        if (adView != null) {
            if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        if (adViewNativeView != null) {
            if (adViewNativeView.getParent() != null && adViewNativeView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adViewNativeView.getParent()).removeView(adViewNativeView);
            }
            adViewNativeView.destroy();
            adViewNativeView = null;
        }
        if (adViewNative != null) {
            adViewNative.destroy();
            adViewNative = null;
        }
    }

    public boolean isRewardedAdReady(){
        return rewardedAd != null;
    }

    /**
     * Returns false when this object is destroyed or another load of any kind is pending; callers
     * return at once in that case, so a refused call is simply skipped rather than queued.
     */
    private boolean checkState(String tag) {
        if (isDestroyed) {
            DEV(tag + " isDestroyed return");
            return false;
        }
        if (isLoading) {
            DEV(tag + " isLoading return");
            return false;
        }
        DEV(tag);
        return true;
    }

    public void initRewardedAd() {
        // An unused rewarded ad is kept until shown, so a second init does not load over it.
        if (rewardedAd!=null) {
            DEV("initRewardedAd not null return");
            return;
        }
        if (!checkState("initRewardedAd")) return;

        // Loads only on a random sample of calls: rand is 0..99 and the load goes ahead when rand
        // is at most the rate. With the default rate of 10, values 0..10 pass, 11 in 100; a draw
        // of 37 returns without loading.
        int rateRewarded = C.SP(context).getInt("RATE_REWARDED_ANDROID",10);
        int rand = (int) (Math.random()*100);
        if(rand > rateRewarded){
            DEV("initRewardedAd " + rand + " > " + rateRewarded + " return");
            return;
        }
        // Set only after the sampling check, so a skipped sample leaves other ad kinds free to
        // load.
        isLoading = true;
        String adId = context.getString(R.string.ads_id_rewarded);

        AdRequest adRequest = new AdRequest.Builder(adId).build();
        RewardedAd.load(adRequest, new AdLoadCallback<RewardedAd>() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                runOnMainThread(() -> {
                    isLoading = false;
                    rewardedAd = ad;
                    DEV("Admob RewardedAd onRewardedAdLoaded");
                    FireBase.selectContent(context, "RewardedAd", "Init Loaded");
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                runOnMainThread(() -> {
                    isLoading = false;
                    // On failure the field stays null, so the next initRewardedAd call may try
                    // again, subject to sampling.
                    rewardedAd = null;
                    DEV("Admob RewardedAd onRewardedAdFailedToLoad " + loadAdError.getMessage());
                    FireBase.selectContent(context, "RewardedAd", "Init Failed:" + loadAdError.getMessage());
                });
            }
        });
    }

    /**
     * Requires a context that is an Activity, because show casts it; when no ad is loaded it only
     * logs and returns.
     */
    public void showRewardedAd() {
        if(rewardedAd==null){
            Log.d("AD", "Admob RewardedAd wasn't ready yet");
            return;
        }
        rewardedAd.setAdEventCallback(new RewardedAdEventCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                runOnMainThread(() -> {
                    DEV("Admob RewardedAd onAdShowedFullScreenContent");
                    FireBase.selectContent(context, "RewardedAd", "Opened");
                });
            }

            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError e) {
                runOnMainThread(() -> {
                    // A rewarded ad is single-use, so the field is cleared on both failure and
                    // dismissal, letting initRewardedAd load a fresh one.
                    rewardedAd = null;
                    DEV("Admob RewardedAd onAdFailedToShowFullScreenContent err = " + e.getMessage());
                    FireBase.selectContent(context, "RewardedAd", "Failed Show:" + e.getMessage());
                });
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                runOnMainThread(() -> {
                    rewardedAd = null;
                    DEV("Admob RewardedAd onAdDismissedFullScreenContent");
                    FireBase.selectContent(context, "RewardedAd", "Closed");
                });
            }
        });

        rewardedAd.show((android.app.Activity) context, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                runOnMainThread(() -> {
                    DEV("Admob RewardedAd onUserEarnedReward:" + rewardItem.getType() + " amount:" + rewardItem.getAmount() );
                    // Only a reward whose type matches the no-ads resource string grants the
                    // ad-free period; other reward types are logged but change nothing.
                    if (rewardItem.getType().equals(context.getString(R.string.ads_id_rewardedno_ads_1_hour))) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Calendar nextTime = Calendar.getInstance();
                        // Stores the moment one hour from now in "yyyy-MM-dd HH:mm:ss" form, for
                        // example a reward at 14:20:05 stores a time of 15:20:05 on the same day.
                        nextTime.add(Calendar.HOUR, 1);

                        C.SP(context).edit().putString("DATETIME_NO_ADS", dateFormat.format(nextTime.getTime())).apply();
                        FireBase.selectContent(context, "RewardedAd", "Completed:" + rewardItem.getType());
                    }
                });
            }
        });
    }

    public void initInterstitial() {
        // A loaded interstitial is kept until shown, so repeated init calls do not replace it.
        if (interstitial!=null) {
            DEV("initInterstitial not null return");
            return;
        }
        if (!checkState("initInterstitial")) return;

        // No interstitial is loaded unless this flag from C.A(context) is true; the log text ties
        // it to users of fewer than seven days.
        if (!C.A(context).FIRST_LOGIN_BEFORE_SERVEN_DAYS) {
            DEV("initInterstitial don't show that user use app less 7 days");
            return;
        }

        String adId = context.getString(R.string.ads_id_interstitial);
        // Attempt 0 uses the "_h" unit, attempt 1 the "_m" unit, and attempt 2 falls through to
        // the plain unit read above.
        if(loadTimesAdmobInterstitial==0){
            adId = context.getString(R.string.ads_id_interstitial_h);
        }
        else if(loadTimesAdmobInterstitial==1){
            adId = context.getString(R.string.ads_id_interstitial_m);
        }
        DEV("initInterstitial adId = " + adId + " " + loadTimesAdmobInterstitial);
        isLoading = true;
        AdRequest adRequest = new AdRequest.Builder(adId).build();
        InterstitialAd.load(adRequest, new AdLoadCallback<InterstitialAd>() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                runOnMainThread(() -> {
                    isLoading = false;
                    interstitial = ad;
                    // The event callback is attached at load time, so showInterstitial only has to
                    // set intentNext before calling show.
                    interstitial.setAdEventCallback(new InterstitialAdEventCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            runOnMainThread(() -> {
                                interstitial = null;
                                // Starts the screen that showInterstitial held back, so navigation
                                // happens only after the ad is gone.
                                context.startActivity(intentNext);
                                intentNext = null;
                            });
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(FullScreenContentError e) {
                            runOnMainThread(() -> {
                                interstitial = null;
                                context.startActivity(intentNext);
                                intentNext = null;
                            });
                        }
                    });
                    DEV("Admob interstitial onAdLoaded "+loadTimesAdmobInterstitial);
                    FireBase.selectContent(context, "AD", "Admob Interstitial Loaded "+loadTimesAdmobInterstitial);
                    // A success resets the chain so the next load starts again from the "_h" unit.
                    loadTimesAdmobInterstitial=0;
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                runOnMainThread(() -> {
                    // isLoading is cleared before the retry call so checkState lets it through.
                    isLoading = false;
                    interstitial = null;
                    DEV("Admob interstitial onAdFailedToLoad "+loadTimesAdmobInterstitial+" "+loadAdError.getMessage());
                    FireBase.selectContent(context, "AD", "Admob Interstitial Failed "+loadTimesAdmobInterstitial);
                    // Gives up to three attempts in all: failures at index 0 and 1 retry, and a
                    // failure at 2 resets to 0 and stops.
                    if(loadTimesAdmobInterstitial<2){
                        loadTimesAdmobInterstitial++;
                        initInterstitial();
                    }
                    else {
                        loadTimesAdmobInterstitial = 0;
                    }
                });
            }
        });
    }

    /**
     * Always ends with the given intent started, either now, when no ad is ready or one was shown
     * within the stored interval, or later from the ad's dismiss or failure callback.
     */
    public void showInterstitial(Intent intent) {
        if(interstitial==null){
            DEV("showInterstitial null go next");
            context.startActivity(intent);
            return;
        }

        DEV("showInterstitial");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SharedPreferences sp = C.SP(context);
        // An empty or missing timestamp means no interstitial has been recorded, so the time check
        // is skipped and the ad is shown.
        String mDateTime = sp.getString("DATETIME_SHOW_INTERSTITIAL","");
        if(mDateTime != null && mDateTime.length()>0){
            // When C.compareBeforeHours with 1 returns zero or more, the ad is held back and kept
            // for a later screen, and the navigation happens at once.
            if(C.compareBeforeHours(mDateTime,1)>=0){
                DEV("showInterstitial show once each hour "+mDateTime);
                context.startActivity(intent);
                return;
            }
        }
        // Must be set before show, because the dismiss and failure callbacks read it to start the
        // next screen.
        intentNext=intent;
        interstitial.show((android.app.Activity) context);
        C.resetViewCount((Activity) context);
        // The timestamp is written when show is called, not when the ad closes.
        sp.edit().putString("DATETIME_SHOW_INTERSTITIAL", df.format(new Date())).apply();
    }

    public void removeAdView() {
        DEV("removeAdview");
        // Does nothing when the current Activity's layout has no view with this id.
        LinearLayout adview_layout = ((Activity) context).findViewById(R.id.ll_adview);
        if(adview_layout!=null)adview_layout.removeAllViews();
    }

    /**
     * Loads one native ad into ll, trying "_h", then "_m", then the plain unit by loadTimesAdmob;
     * isMREC and isLarge are only passed on to the fallbacks.
     */
    public void setAdViewNative(final LinearLayout ll, final boolean isMREC, final boolean isLarge) {
        if (!checkState("setAdViewNative"))return;
        // Destroys any banner or native ad this object already holds, so only one is alive at a
        // time.
        clear();
        String adId = context.getString(R.string.ads_id_native2);
        if(loadTimesAdmob==0){
            adId = context.getString(R.string.ads_id_native2_h);
        }
        else if(loadTimesAdmob==1){
            adId = context.getString(R.string.ads_id_native2_m);
        }

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true).build();
        NativeAdRequest adRequest =
                new NativeAdRequest.Builder(adId, Collections.singletonList(NativeAd.NativeAdType.NATIVE))
                        .setVideoOptions(videoOptions)
                        .build();
        isLoading = true;
        NativeAdLoader.load(adRequest, new NativeAdLoaderCallback() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                runOnMainThread(() -> {
                    isLoading = false;
                    Activity activity = (Activity) context;
                    // The ad is released instead of shown when the Activity is going away or being
                    // recreated, since the inflated view would have nowhere to live.
                    if (activity.isDestroyed() || activity.isFinishing() || activity.isChangingConfigurations()) {
                        ad.destroy();
                        return;
                    }
                    adViewNative = ad;
                    // Inflated with no parent, then added to ll, so clear can later find ll as its
                    // parent and remove it.
                    adViewNativeView = (NativeAdView) activity.getLayoutInflater().inflate(R.layout.admob_native, null);
                    populateNativeAdView(adViewNative, adViewNativeView);
                    ll.addView(adViewNativeView, UI.MPWC);
                    DEV("Admob setAdViewNative Loaded "+loadTimesAdmob);
                    FireBase.selectContent(context, "AD", "Admob Native Loaded "+loadTimesAdmob);
                    // Resets the shared counter so the next load, native or banner, starts from
                    // the first ad unit.
                    loadTimesAdmob = 0;
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                runOnMainThread(() -> {
                    isLoading = false;
                    String error = "code: " + loadAdError.getCode() + ", message: " + loadAdError.getMessage();
                    DEV("Admob setAdViewNative Failed "+loadTimesAdmob + " "+error);
                    FireBase.selectContent(context, "AD", "Admob Native Failed "+loadTimesAdmob);
                    // Retries run through resetAdViewNative, which reads the shared counter to
                    // choose the next step.
                    resetAdViewNative(ll, isMREC, isLarge);
                });
            }
        });
    }

    /**
     * Native attempts at index 0 and 1 retry with the next unit; after the third failure the
     * counter resets and the slot falls back to a banner chain. Passing false for isLarge there
     * keeps setAdView from routing straight back into native loading.
     */
    private void resetAdViewNative(final LinearLayout ll, final boolean isMREC, final boolean isLarge) {
        if(loadTimesAdmob<2)
        {
            loadTimesAdmob++;
            setAdViewNative(ll,isMREC,isLarge);
        }
        else {
            loadTimesAdmob=0;
            setAdView(ll, isMREC, false);
        }
    }

    /**
     * Populates a {@link NativeAdView} object with data from a given
     * {@link NativeAd}.
     *
     * @param nativeAd    the NativeAd associated with the NativeAdView that is being populated.
     * @param adView the NativeAdView that is being populated.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Each asset view must be registered with the NativeAdView before the ad is bound, so
        // clicks and impressions are tracked on these views.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        mediaView.setMediaContent(nativeAd.getMediaContent());

        // Missing text assets are hidden with INVISIBLE so they keep their space and the layout
        // does not shift.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            // A missing icon uses GONE instead, so the icon's space collapses.
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Registers the populated native ad view and its MediaView with the native ad.
        adView.registerNativeAd(nativeAd, mediaView);

        // Video events are received here but take no action; ads without video give no controller
        // and skip this.
        VideoController vc = nativeAd.getMediaContent().getVideoController();
        if (vc != null) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                }

                @Override
                public void onVideoMute(boolean b) {
                }

                @Override
                public void onVideoPause() {
                }

                @Override
                public void onVideoPlay() {
                }

                @Override
                public void onVideoStart() {
                }
            });
        }
    }

    /**
     * Starts a fresh banner chain in the Activity's fixed ad slot, using the current counter,
     * which is 0 unless a chain is still mid-retry; without that slot it does nothing.
     */
    public void setAdViewXml() {
        LinearLayout adview_layout = ((Activity) context).findViewById(R.id.ll_adview);
        if(adview_layout!=null){
            adview_layout.removeAllViews();
            setAdView(adview_layout, false, false);
        }
    }

    /**
     * Converts the screen width from pixels to density-independent pixels for an adaptive banner,
     * for example 1080 pixels at density 2.625 gives 411 after truncation.
     */
    private AdSize getAdSize(Context context) {
        // Determine the screen width to use for the ad width.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * Loads a banner or medium rectangle into ll and on failure walks up to four ad units by
     * loadTimesAdmob: "_h", "_m", the plain unit, then "_a". Phones in MREC mode with isLarge set
     * are sent to native loading instead.
     */
    public void setAdView(final LinearLayout ll, final boolean isMREC, final boolean isLarge) {
        if (!checkState("setAdView"))return;
        clear();
        try {
            // Created before the branch below, so the native path's own clear destroys this AdView
            // before loading.
            adView = new AdView(context);
            String adId;
            boolean isIconMode = !isMREC;
            AdSize adSize;
            boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
            // Tablets always get an adaptive banner, even when a medium rectangle was asked for.
            if (isIconMode || isTablet) {
                adId = context.getString(R.string.ads_id_banner);
                if (loadTimesAdmob == 0) {
                    adId = context.getString(R.string.ads_id_banner_h);
                } else if (loadTimesAdmob == 1) {
                    adId = context.getString(R.string.ads_id_banner_m);
                } else if (loadTimesAdmob == loadTimesAdmobBannerMax) {
                    adId = context.getString(R.string.ads_id_banner_a);
                }
                adSize = getAdSize(context);
            }
            else {
                if(isLarge){
                    setAdViewNative(ll, isMREC, isLarge);
                    return;
                }
                adId = context.getString(R.string.ads_id_mrec);
                if (loadTimesAdmob == 0) {
                    adId = context.getString(R.string.ads_id_mrec_h);
                } else if (loadTimesAdmob == 1) {
                    adId = context.getString(R.string.ads_id_mrec_m);
                } else if (loadTimesAdmob == loadTimesAdmobBannerMax) {
                    adId = context.getString(R.string.ads_id_mrec_a);
                }
                adSize = AdSize.MEDIUM_RECTANGLE;
            }

            // Set after the native hand-off above, so setAdViewNative's checkState is not refused
            // by this call.
            isLoading = true;
            // The last attempt, index 3, builds its request through getBannerAdRequestMediation;
            // the earlier ones use getBannerAdRequest.
            BannerAdRequest adRequest = loadTimesAdmob==loadTimesAdmobBannerMax ? getBannerAdRequestMediation(adId,adSize) : getBannerAdRequest(adId,adSize);
            adView.loadAd(adRequest, new AdLoadCallback<BannerAd>() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    runOnMainThread(() -> {
                        isLoading = false;
                        DEV("Admob setAdView "+getAdType(isMREC, isLarge)+" Failed "+loadTimesAdmob + " "+loadAdError.getMessage());
                        FireBase.selectContent(context, "AD","Admob "+getAdType(isMREC,isLarge)+" Failed "+loadTimesAdmob);
                        resetAdView(ll, isMREC, isLarge);
                    });
                }

                @Override
                public void onAdLoaded(BannerAd ad) {
                    runOnMainThread(() -> {
                        isLoading = false;
                        DEV("Admob setAdView "+getAdType(isMREC, isLarge)+" Loaded "+loadTimesAdmob);
                        GlobalVar cd = ((GlobalVar) context.getApplicationContext());
                        // For subscribers the loaded banner is not attached to ll.
                        if (cd.SUBSCRIBE) {
                            DEV("Admob setAdView "+getAdType(isMREC, isLarge)+" return SUBSCRIBE");
                            return;
                        }
                        // The parent check avoids adding the same view twice, which Android
                        // rejects with an exception.
                        if(adView != null && adView.getParent()==null){
                            ll.addView(adView, UI.MPWC);
                        }
                        FireBase.selectContent(context, "AD","Admob "+getAdType(isMREC,isLarge)+" Loaded "+loadTimesAdmob);
                        // A success resets the shared counter so the next chain starts from "_h".
                        loadTimesAdmob = 0;
                    });
                }
            });
        } catch (Exception e) {
            // A failure while building the view or request is treated like a load failure and goes
            // down the same retry path.
            isLoading = false;
            String log_text = "Admob setAdView "+getAdType(isMREC, isLarge)+" Exception "+loadTimesAdmob;
            DEV(log_text);
            FireBase.selectContent(context, "AD", "Admob "+getAdType(isMREC,isLarge)+" Exception "+loadTimesAdmob);
            resetAdView(ll, isMREC, isLarge);
            e.printStackTrace();
        }
    }

    /**
     * Failures at index 0 to 2 retry with the next unit; a failure at 3 resets to 0 and leaves the
     * slot empty.
     */
    private void resetAdView(final LinearLayout ll, final boolean isMREC, final boolean isLarge) {
        if(loadTimesAdmob<loadTimesAdmobBannerMax)
        {
            loadTimesAdmob++;
            setAdView(ll,isMREC,isLarge);
        }
        else {
            loadTimesAdmob = 0;
        }
    }

    /**
     * Label used only in log and analytics text; it follows the same tablet and isMREC test as
     * setAdView.
     */
    private String getAdType(boolean isMREC, boolean isLarge) {
        boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
        boolean isIconMode = !isMREC;
        if (isIconMode || isTablet) {
            return "Banner Store";
        }
        else if(isLarge){
            return "Banner Large";
        }
        else {
            return "MREC";
        }
    }

    private AdRequest getAdRequest(String adId) {
        return new AdRequest.Builder(adId).build();
    }

    private BannerAdRequest getBannerAdRequest(String adId, AdSize adSize) {
        return new BannerAdRequest.Builder(adId, adSize).build();
    }

    /**
     * Builds the request for the final banner attempt with the same builder call as
     * getBannerAdRequest.
     */
    private BannerAdRequest getBannerAdRequestMediation(String adId, AdSize adSize) {
        return new BannerAdRequest.Builder(adId, adSize).build();
    }
    /**
     * Logs at error level under the tag "AD:" while isDebug is true.
     */
    private void DEV(String log) {
        if (isDebug) {
            Log.e("AD:", log);
        }
    }
}
