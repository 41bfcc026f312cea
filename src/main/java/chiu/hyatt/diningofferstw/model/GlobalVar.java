/*
 * An Application subclass that holds app-wide mutable state, reached through the application
 * instance: user profile fields, location, flags, counters, the merchant list with its filtered
 * view, and the drawer rows. On startup it registers a lifecycle hook that finishes the billing
 * library's proxy activity when it is launched without a purchase extra, and it starts the Mobile
 * Ads SDK on a background thread. getStoreData supplies a fresh hard-coded merchant list.
 * setFilterData derives STORE_DATA_F from STORE_DATA and FILTER_TYPE, so both must be set before
 * it runs. setDrawerData rebuilds the drawer rows for the stored country.
 */
package chiu.hyatt.diningofferstw.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.item.ItemDrawer;
import chiu.hyatt.diningofferstw.item.ItemStore;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extending MultiDexApplication installs multidex support on older Android versions, for builds
 * whose code exceeds one dex file; the class only takes effect when it is registered as the
 * application class in the manifest.
 */
public class GlobalVar extends MultiDexApplication {
    private static final String URL = "";
    //Main Data
    public int USER_ID = 0;
    public String USER_NAME = "";
    public String USER_SEX = "2";
    public String USER_POSTS = "0";
    public String USER_VIEWS = "0";
    public String USER_SCORE = "0";

    /**
     * Latitude and longitude start at 0 and keep that value until a caller assigns them.
     */
    public double lat = 0;
    public double lon = 0;

    public boolean INIT_LOCALE = false;
    public boolean INIT_LOCALE_NEXT = false;
    public boolean FIRST_LOGIN_NOT_LOAD_MY = false;
    public boolean FIRST_LOGIN_BEFORE_SERVEN_DAYS = false;
    public boolean SUBSCRIBE = false;
    public boolean IS_LOCK = false;
    /**
     * This pairs a cap of 5 with a running count of image-loading threads. Nothing in this class
     * checks or changes them, so callers must compare and update the two themselves.
     */
    public int COUNT_THREAD_LOAD_IMAGE_MAX = 5;
    public int COUNT_THREAD_LOAD_IMAGE_NOW = 0;
    public int COUNT_LOAD_START = 0;
    public int COUNT_LOAD_END = 0;
    public int SHOW_INTERSTITIAL_COUNT = 0;   //已顯示廣告次數
    public int VIEW_INTERSTITIAL_COUNT = 0;   //已發生互動次數

    public int FILTER_TYPE = 0;               //過濾商家類型
    /**
     * STORE_DATA is the source list that setFilterData reads. getStoreData does not assign it, so
     * a caller must store a list here first.
     */
    public List<ItemStore> STORE_DATA = new ArrayList<>();
    /**
     * STORE_DATA_F is cleared and refilled in place by setFilterData, so any code holding this
     * same list object sees each new filter result.
     */
    public List<ItemStore> STORE_DATA_F = new ArrayList<>();
    /**
     * setDrawerData replaces this reference with a new list, so code that kept the old list keeps
     * the old rows.
     */
    public List<ItemDrawer> DRAWER_DATA = new ArrayList<>();

    /**
     * These are the 22 city and county names of Taiwan, with the cities listed before the
     * counties.
     */
    public String[] arrPostArea = new String[]{
            "臺北市", "新北市", "桃園市", "臺中市", "臺南市", "高雄市", "基隆市", "新竹市", "嘉義市", "新竹縣", "苗栗縣", "彰化縣", "南投縣",
            "雲林縣", "嘉義縣", "屏東縣", "宜蘭縣", "花蓮縣", "臺東縣", "澎湖縣", "金門縣", "連江縣",
    };

    /**
     * There are 14 cuisine categories, and the last one is a catch-all.
     */
    public String[] arrPostType = new String[]{
            "台式", "中式", "日式", "美式", "韓式", "火鍋", "燒烤", "異國料理", "亞洲料理", "麵包甜點", "飲料冰品", "咖啡簡餐", "主題餐廳", "其他美食",
    };

    //檢查網路狀態
    public boolean hasNetwork = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Close the billing proxy activity when it is started without a purchase intent
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                // onActivityPreCreated exists only from API 29, hence the SDK_INT check. It runs
                // before the activity's own onCreate, so the activity can be finished and its
                // intent changed before it reads them. The class is matched by its fully qualified
                // name as a string, so a rename of that class would make this check never match.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && "com.android.billingclient.api.ProxyBillingActivity".equals(activity.getClass().getName())) {
                    final Intent launchIntent = activity.getIntent();
                    // A launch that carries either purchase extra is a real purchase flow and is
                    // left untouched.
                    if (launchIntent != null && (launchIntent.hasExtra("buy_intent") || launchIntent.hasExtra("alternative_billing_only_intent"))) {
                        return;
                    }
                    // finish() only marks the activity to close, and it still goes through
                    // creation. The extra added below therefore puts a buy_intent into the intent
                    // that the activity reads next.
                    activity.finish();
                    if (launchIntent != null) {
                        try {
                            // This is a placeholder PendingIntent for an empty Intent with request
                            // code 0. A mutability flag such as FLAG_IMMUTABLE is required when
                            // targeting Android 12 or later.
                            launchIntent.putExtra(
                                    "buy_intent",
                                    PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                        } catch (Exception e) {
                            // A failure is only printed, and the activity has already been told to
                            // finish.
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The remaining callbacks are abstract in ActivityLifecycleCallbacks, so they must be
            // implemented even though they do nothing here.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }
            @Override
            public void onActivityStarted(Activity activity) {

            }
            @Override
            public void onActivityResumed(Activity activity) {

            }
            @Override
            public void onActivityPaused(Activity activity) {

            }
            @Override
            public void onActivityStopped(Activity activity) {

            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }
            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // Initialize the Mobile Ads SDK off the main thread
        new Thread(()->{
            // This list stays empty, so no test devices are registered. Ad requests from any
            // device are treated as normal unless IDs are added here.
            List<String> testDeviceIds = new ArrayList<>();

            // Running the call on its own thread keeps it off the main thread. The app ID comes
            // from the ads_id_app string resource.
            MobileAds.initialize(this,
                    new InitializationConfig.Builder(getString(R.string.ads_id_app)).setNativeValidatorDisabled().build(),
                    initializationStatus -> {
                        // Set the request configuration to use on future ad requests.
                        RequestConfiguration requestConfiguration =
                                new RequestConfiguration.Builder()
                                        .setTestDeviceIds(testDeviceIds)
                                        .build();
                        // The configuration applies only once the initialization callback has run.
                        // Ad requests made before that use the SDK defaults.
                        MobileAds.setRequestConfiguration(requestConfiguration);
                    });

        }).start();
    }

    /**
     * Each call builds a new mutable ArrayList of 35 new ItemStore objects. Callers can therefore
     * add, remove or edit entries without changing what later calls return.
     */
    public List<ItemStore> getStoreData() {

        return new ArrayList<>(Arrays.asList(
                new ItemStore("麥當勞", R.drawable.dsd001, "dsd001", "S001_mcd/index.html", 1, false, "", null, "1", "http://www.mcdonalds.com.tw"),
                new ItemStore("漢堡王", R.drawable.dsd002, "dsd002", "S002_bking/index.html", 1, false, "", null, "1", "http://www.burgerking.com.tw"),
                new ItemStore("肯德基", R.drawable.dsd003, "dsd003", "S003_kfc/index.html", 1, false, "", null, "1", "http://www.kfcclub.com.tw"),
                new ItemStore("摩斯漢堡", R.drawable.dsd004, "dsd004", "S004_mos/index.html", 1, false, "", null, "1", "http://www.mos.com.tw"),
                new ItemStore("星巴克", R.drawable.dsd013, "dsd013", "S013_starbucks/index.html", 1, false, "", null, "4", "http://www.starbucks.com.tw"),
                new ItemStore("全聯福利中心", R.drawable.dsd062, "dsd062", "S062_pxmart/index.html", 1, false, "", null, "6", "http://www.pxmart.com.tw"),
                new ItemStore("美廉社", R.drawable.dsd063, "dsd063", "S063_simplemart/index.html", 1, false, "", null, "6", "http://www.simplemart.com.tw"),
                new ItemStore("頂呱呱", R.drawable.dsd005, "dsd005", "S005_tkk/index.html", 0, false, "", null, "1", "http://tkkinc.com.tw"),
                new ItemStore("MisterDonut", R.drawable.dsd006, "dsd006", "S006_dount/index.html", 0, false, "", null, "1", "http://www.misterdonut.com.tw"),
                new ItemStore("吉野家", R.drawable.dsd007, "dsd007", "S007_yoshinoya/index.html", 0, false, "", null, "5", "http://yoshinoya.com.tw"),
                new ItemStore("三商巧福", R.drawable.dsd008, "dsd008", "S008_3375/index.html", 0, false, "", null, "6", "http://www.3375.com.tw"),
                new ItemStore("SUBWAY堡", R.drawable.dsd009, "dsd009", "S009_subway/index.html", 0, false, "", null, "1", "http://www.twsubway.com"),
                new ItemStore("必勝客", R.drawable.dsd010, "dsd010", "S010_pizzahut/index.html", 0, false, "", null, "1", "http://www.pizzahut.com.tw"),
                new ItemStore("拿坡里披薩", R.drawable.dsd011, "dsd011", "S011_666/index.html", 0, false, "", null, "1", "https://www.0800076666.com.tw"),
                new ItemStore("達美樂", R.drawable.dsd012, "dsd012", "S012_dominos/index.html", 0, false, "", null, "1", "http://www.dominos.com.tw"),
                new ItemStore("85度c", R.drawable.dsd019, "dsd019", "S019_85cafe/index.html", 0, false, "", null, "4", "http://www.85cafe.com"),
                new ItemStore("伯朗咖啡", R.drawable.dsd020, "dsd020", "S020_mrbrown/index.html", 0, false, "", null, "4", "http://www.mrbrown.com.tw"),
                new ItemStore("丹堤咖啡", R.drawable.dsd021, "dsd021", "S021_dante/index.html", 0, false, "", null, "4", "http://www.dante.com.tw"),
                new ItemStore("西雅圖咖啡", R.drawable.dsd022, "dsd022", "S022_barista/index.html", 0, false, "", null, "4", "http://www.barista.com.tw"),
                new ItemStore("陶板屋", R.drawable.dsd028, "dsd028", "S028_tokiya/index.html", 0, false, "", null, "5", "http://www.tokiya.com.tw"),
                new ItemStore("西堤牛排", R.drawable.dsd029, "dsd029", "S029_tasty/index.html", 0, false, "", null, "2", "http://www.tasty.com.tw"),
                new ItemStore("夏慕尼", R.drawable.dsd030, "dsd030", "S030_chamonix/index.html", 0, false, "", null, "5", "http://www.chamonix.com.tw"),
                new ItemStore("原燒", R.drawable.dsd031, "dsd031", "S031_yuanshao/index.html", 0, false, "", null, "5", "http://www.yakiyan.com"),
                new ItemStore("藝奇新日本料理", R.drawable.dsd032, "dsd032", "S032_ikki/index.html", 0, false, "", null, "5", "http://www.ikki.com.tw"),
                new ItemStore("聚北海道昆布鍋", R.drawable.dsd033, "dsd033", "S033_giguo/index.html", 0, false, "", null, "3", "http://www.giguo.com.tw"),
                new ItemStore("品田牧場", R.drawable.dsd035, "dsd035", "S035_pintian/index.html", 0, false, "", null, "5", "http://www.pinnada.com.tw"),
                new ItemStore("福勝亭", R.drawable.dsd036, "dsd036", "S036_tonkatsu/index.html", 0, false, "", null, "5", "http://www.tonkatsu.com.tw"),
                new ItemStore("鮮五井", R.drawable.dsd037, "dsd037", "S037_donmono/index.html", 0, false, "", null, "5", "http://www.donmono.com.tw"),
                new ItemStore("金色三麥", R.drawable.dsd041, "dsd041", "S041_lebledor/index.html", 0, false, "", null, "2", "http://www.lebledor.com.tw"),
                new ItemStore("王品牛排", R.drawable.dsd043, "dsd043", "S043_wangsteak/index.html", 0, false, "", null, "2", "http://www.wangsteak.com.tw"),
                new ItemStore("老四川", R.drawable.dsd045, "dsd045", "S045_oldsichuan/index.html", 0, false, "", null, "3", "http://www.oldsichuan.com.tw"),
                new ItemStore("鼎王", R.drawable.dsd046, "dsd046", "S046_tripodking/index.html", 0, false, "", null, "3", "http://www.tripodking.com.tw"),
                new ItemStore("21世紀風味館", R.drawable.dsd047, "dsd047", "S047_pec21c/index.html", 0, false, "", null, "1", "http://www.pec21c.com.tw"),
                new ItemStore("酷聖石冰淇淋", R.drawable.dsd056, "dsd056", "S056_coldstone/index.html", 0, false, "", null, "6", "https://www.coldstone.com.tw"),
                new ItemStore("老先覺", R.drawable.dsd071, "dsd071", "S071_oldgod/index.html", 0, false, "", null, "3", "http://www.oldgod.com.tw")
        ));
    }

    /**
     * Builds the settings drawer rows in display order and stores them in DRAWER_DATA. Four rows
     * with first argument 0, an empty second text and false split the list into groups.
     */
    public void setDrawerData(Context mContext) {
        // This reads the value stored under Key.COUNTRY and falls back to Key.COUNTRY_TW, so a
        // fresh install gets the TW-only rows.
        String country = C.SP(mContext).getString(Key.COUNTRY, Key.COUNTRY_TW);

        List<ItemDrawer> list = new ArrayList<>();
        list.add(new ItemDrawer(0, Lang.getString(mContext, R.string.drawer_setting), "", false));
        list.add(new ItemDrawer(2, Lang.getString(mContext, R.string.drawer_notify),
                Lang.getString(mContext, R.string.drawer_notify_disable), true));
        list.add(new ItemDrawer(3, Lang.getString(mContext, R.string.drawer_show_alert_when_close_app),
                Lang.getString(mContext, R.string.drawer_show_alert_when_close_app_disable), true));
        // The UI-setting row is added only for TW, so later rows shift position in other
        // countries.
        if (country.equals(Key.COUNTRY_TW)) {
            list.add(new ItemDrawer(4, Lang.getString(mContext, R.string.drawer_ui_setting),
                    Lang.getString(mContext, R.string.drawer_ui_coupon_only), true));
        }
        list.add(new ItemDrawer(5, Lang.getString(mContext, R.string.drawer_locale_setting),
                Lang.getString(mContext, R.string.drawer_locale_setting_content), true));

        list.add(new ItemDrawer(0, Lang.getString(mContext, R.string.drawer_application), "", false));
        // The version text is the app name plus a hard-coded suffix, so it does not follow the
        // build's version.
        list.add(new ItemDrawer(1, Lang.getString(mContext, R.string.drawer_version),
                Lang.getString(mContext, R.string.app_name) + " Android - v4.99", false));
        list.add(new ItemDrawer(1, Lang.getString(mContext, R.string.drawer_instructions),
                Lang.getString(mContext, R.string.drawer_instructions_content), true));
        list.add(new ItemDrawer(1, Lang.getString(mContext, R.string.drawer_private_policy),
                Lang.getString(mContext, R.string.drawer_private_policy_content), true));

        list.add(new ItemDrawer(0, Lang.getString(mContext, R.string.drawer_more), "", false));
        list.add(new ItemDrawer(1, Lang.getString(mContext, R.string.drawer_cooperation_proposal),
                Lang.getString(mContext, R.string.drawer_cooperation_proposal_content), true));
        list.add(new ItemDrawer(1, Lang.getString(mContext, R.string.drawer_provide_coupon),
                Lang.getString(mContext, R.string.drawer_provide_coupon_content), true));
        list.add(new ItemDrawer(1, Lang.getString(mContext, R.string.drawer_suggestion),
                Lang.getString(mContext, R.string.drawer_suggestion_content), true));
        list.add(new ItemDrawer(1, Lang.getString(mContext, R.string.drawer_use_question),
                Lang.getString(mContext, R.string.drawer_use_question_content), true));
        list.add(new ItemDrawer(1, Lang.getString(mContext, R.string.drawer_facebook_fan_group),
                Lang.getString(mContext, R.string.drawer_facebook_fan_group_content), true));

        list.add(new ItemDrawer(0, Lang.getString(mContext, R.string.drawer_other), "", false));
        if (country.equals(Key.COUNTRY_TW)) {
            // This TW-only row uses literal Chinese text instead of resources, so it is not
            // localized.
            list.add(new ItemDrawer(1, "樂透一下APP",
                    "最方便的樂透開獎程式，自動對獎提醒，幸運牌組推薦", true));
        }
        list.add(new ItemDrawer(1, Lang.getString(mContext, R.string.drawer_share_this_app),
                Lang.getString(mContext, R.string.drawer_share_this_app_content), true));
        list.add(new ItemDrawer(1, Lang.getString(mContext, R.string.drawer_more_app),
                Lang.getString(mContext, R.string.drawer_more_app_content), true));
        list.add(new ItemDrawer(1, Lang.getString(mContext, R.string.drawer_give_us_encouragement),
                Lang.getString(mContext, R.string.drawer_give_us_encouragement_content), true));
        // Assigning a new list, rather than mutating the old one, means readers holding the
        // previous list see no change.
        DRAWER_DATA = list;
    }

    /**
     * Keeps only the stores whose space-separated type tokens include FILTER_TYPE. It uses exact
     * string matches, not substrings.
     */
    public void setFilterData() {
        // For example, FILTER_TYPE 4 becomes "4". A type of "1 4" matches, while "14" does not.
        String type = FILTER_TYPE + "";
        // The list is cleared first, so a filter that matches nothing leaves STORE_DATA_F empty.
        STORE_DATA_F.clear();
        for (ItemStore item : STORE_DATA) {
            boolean add = false;
            try {
                // The split is on single spaces, so with "1  4" the empty token between the spaces
                // never matches. A null type throws, the exception is caught, and that store is
                // skipped.
                String[] arrType = item.type.split(" ");
                for (String s:arrType) {
                    if (s.equals(type)) {
                        add = true;
                        break;
                    }
                }
            } catch (Exception e) {e.printStackTrace();}
            // Each store is added at most once because the inner loop breaks on the first match,
            // and the order of STORE_DATA is kept.
            if (add) STORE_DATA_F.add(item);
        }
    }
}
