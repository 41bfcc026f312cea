/*
 * Runs a coupon screen: a ViewPager of fragments from TabsPagerAdapter, plus filter and sort
 * dialogs that rebuild the coupon fragment. onCreate sets up the ad object, inflates the layout
 * and calls init, which prepares filter data on the application object before the pager is built.
 * The filter choice lives in C.A(context).FILTER_TYPE and the sort choice in the "SORT_TYPE"
 * preference. After either one changes, resetCoupon makes the adapter's coupon fragment reset its
 * UI and, one second later, prepare its interstitial again. The same reset runs on every resume
 * except the first.
 */
package chiu.hyatt.diningofferstw;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.EdgeToEdge;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import chiu.hyatt.diningofferstw.adapter.TabsPagerAdapter;
import chiu.hyatt.diningofferstw.face.OnADLoad;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.AD;
import chiu.hyatt.diningofferstw.ui.PB;

public class CouponActivity extends FragmentActivity implements OnADLoad {

    /**
     * Stays true until the first onResume after onCreate, so the pager built in init is not reset
     * right away.
     */
    private boolean isFirstOpenAndNotReset = true;
    private AD ad;
    private Context context;
    private PB pb;
    TabsPagerAdapter tabsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        context = this;
        ad = new AD(context);
        // The activity registers itself, as it implements OnADLoad.
        ad.setListener(context);
        setContentView(R.layout.activity_coupon);
        init();
        FireBase.selectContent(context, "onCreate", "view coupon");
    }

    private void init() {
        setTitleAppName();
        ((GlobalVar) getApplicationContext()).setFilterData();
        setPagerLayout();
        pb = new PB(findViewById(R.id.pb_loading));
    }

    private void setTitleAppName() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(Lang.getString(context, R.string.titlebar_coupon));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }
    }

    private void setPagerLayout() {
        ViewPager viewPager = findViewById(R.id.pager);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        // The adapter exposes couponFragment, which resetCoupon uses later.
        tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), context, 9);
        viewPager.setAdapter(tabsPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Does nothing while the adapter has no coupon fragment; exceptions thrown during the reset
     * are caught and printed.
     */
    private void resetCoupon(final String where) {
        try {
            if (tabsPagerAdapter.couponFragment != null) {
                tabsPagerAdapter.couponFragment.resetUI();
                // Runs 1000 ms after resetUI; the lambda reads couponFragment again when it fires.
                new Handler().postDelayed(() -> tabsPagerAdapter.couponFragment.initInterstitial(), 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirstOpenAndNotReset) {
            isFirstOpenAndNotReset = false;
        } else {
            resetCoupon("CouponA");
        }
        // When ads are allowed, the ad view is removed one second after each resume, and ad is
        // checked again when the delay ends.
        if (C.checkShowAds(context) && ad != null) {
            new Handler().postDelayed(() -> {
                if (ad != null) {
                    ad.removeAdView();
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // The ad is released before super.onDestroy.
        if (ad != null) {
            ad.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences sp = C.SP(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        AlertDialog dialog;
        final int id = item.getItemId();
        if (id == R.id.item_filter) {
            // The current FILTER_TYPE is also the checked index, so list position i is filter
            // value i and 0 means all.
            final int currentType = C.A(context).FILTER_TYPE;
            final String[] types = new String[]{
                    Lang.getString(context, R.string.item_filter_all),
                    Lang.getString(context, R.string.item_filter_1),
                    Lang.getString(context, R.string.item_filter_2),
                    Lang.getString(context, R.string.item_filter_3),
                    Lang.getString(context, R.string.item_filter_4),
                    Lang.getString(context, R.string.item_filter_5),
                    Lang.getString(context, R.string.item_filter_6)};
            builder.setTitle(Lang.getString(context, R.string.title_dialog_filter))
                    .setSingleChoiceItems(types, currentType, (dialog1, which) -> {
                        dialog1.dismiss();
                        // Picking the current choice only closes the dialog, with no logging and
                        // no reset.
                        if (currentType == which) {
                            return;
                        }
                        FireBase.selectContent(context, "MenuItem", "sort " + types[which]);
                        C.A(context).FILTER_TYPE = which;
                        C.A(context).setFilterData();
                        resetCoupon("item_filter");
                    });
            dialog = builder.create();
            dialog.show();
        } else if (id == R.id.item_sort) {
            // Sort defaults to 0, the first entry, when nothing has been saved yet.
            final int currentType = sp.getInt("SORT_TYPE", 0);
            final String[] sorts = new String[]{
                    Lang.getString(context, R.string.item_sort_frequency),
                    Lang.getString(context, R.string.item_sort_new),
                    Lang.getString(context, R.string.item_sort_number)};
            builder.setTitle(Lang.getString(context, R.string.title_dialog_sort))
                    .setSingleChoiceItems(sorts, currentType, (dialog1, which) -> {
                        dialog1.dismiss();
                        if (currentType == which) {
                            return;
                        }
                        FireBase.selectContent(context, "MenuItem", "sort " + sorts[which]);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("SORT_TYPE", which);
                        // apply saves asynchronously, but the in-memory preference value changes
                        // at once, before resetCoupon runs.
                        editor.apply();
                        resetCoupon("item_sort");
                    });
            dialog = builder.create();
            dialog.show();
        } else {
            // Any other item, including the home/up button enabled in setTitleAppName, finishes
            // the activity.
            finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_coupon, menu);
        return true;
    }

    @Override
    public void onAd2FloatLoaded() {
        // Only logs the callback; it makes no change to the screen.
        Log.e("MM", "onAd2FloatLoaded");
    }

    @Override
    public void onAd2FloatDismissed() {

    }
}
