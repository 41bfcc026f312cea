/*
 * Runs the app's main screen: a ViewPager with a matching bottom tab bar, a settings drawer and an
 * action bar menu. The layout has five, four or three pages depending on fullVersion and country.
 * getHtmlData starts staggered network loads on timers and caches the results in preferences. The
 * reset helpers then forward the results to whichever fragment the current TabsPagerAdapter holds.
 * A news ticker rotates items gathered from the info request and remote config. setBottom and
 * setPagerLayout must be rerun together whenever fullVersion or country changes, because listBars
 * indices, page titles and adapter pages all assume the same layout.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import chiu.hyatt.diningofferstw.adapter.DrawerListAdapter;
import chiu.hyatt.diningofferstw.adapter.TabsPagerAdapter;
import chiu.hyatt.diningofferstw.dialog.HDialog;
import chiu.hyatt.diningofferstw.face.OnBilling3;
import chiu.hyatt.diningofferstw.face.OnLoading;
import chiu.hyatt.diningofferstw.item.ItemBar;
import chiu.hyatt.diningofferstw.item.ItemCard;
import chiu.hyatt.diningofferstw.item.ItemNew;
import chiu.hyatt.diningofferstw.item.ItemPost;
import chiu.hyatt.diningofferstw.listener.DrawerItemClickListener;
import chiu.hyatt.diningofferstw.model.AES;
import chiu.hyatt.diningofferstw.model.AnalysisData;
import chiu.hyatt.diningofferstw.model.Badge;
import chiu.hyatt.diningofferstw.model.Billing3;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.model.Notify;
import chiu.hyatt.diningofferstw.model.RequestCode;
import chiu.hyatt.diningofferstw.ui.AD;
import chiu.hyatt.diningofferstw.ui.PB;
import chiu.hyatt.diningofferstw.ui.UI;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.theartofdev.edmodo.cropper.CropImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

/**
 * Implements OnLoading so onLoaded refreshes the post and profile pages, and OnBilling3 so a
 * positive subscription check can switch ads off.
 */
public class MainActivity extends FragmentActivity implements OnLoading, OnBilling3 {

    /**
     * Replaced by every setPagerLayout call; its fragment fields can be null until the pager has
     * created those pages, so every use here checks them first.
     */
    TabsPagerAdapter tabsPagerAdapter;
    private ViewPager vp;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set by onPrepareOptionsMenu; addItemMenu and the page listener use it, so they rely on that
     * callback having run first.
     */
    private Menu menu;
    private Context context;
    /**
     * Created at the end of init; getHtmlData and its response handlers show and hide it.
     */
    private PB pb;
    /**
     * Drives only the news ticker and is cancelled in onDestroy; the one-shot load timers in
     * getHtmlData are separate Timer objects.
     */
    private Timer timer = new Timer();
    private BroadcastReceiver mReceiver;
    /**
     * Keeps scheduleTask from starting the ticker more than once during this activity's life.
     */
    private boolean timerTaskRun = false;
    /**
     * Set while a data update is in flight so a second getHtmlData call returns at once; cleared
     * by getHtmlDataDo on failure or by the background step of getHtmlDataDoResult on success.
     */
    private boolean isLoadingHtmlData = false;
    /**
     * Ticker items; addNews keeps at most one entry per id and type pair.
     */
    private List<ItemNew> listNews = new ArrayList<>();
    /**
     * One ItemBar per bottom button, in page order, rebuilt by setBottom; setViewPagerStatus reads
     * it by page index.
     */
    private List<ItemBar> listBars = new ArrayList<>();
    /**
     * Index of the ticker item shown last; it is also stored as the ticker view's tag for the
     * click handler.
     */
    private int listIndex = 0;
    /**
     * Region code such as TW, JP or US; it picks the page layout, the title suffix and the region
     * used in slide and card URLs.
     */
    private String country;
    /**
     * True only for the five-page layout; initSetState, resetUI and the region dialog keep it
     * false outside TW.
     */
    boolean fullVersion = true;
    /**
     * Set first thing in onDestroy so delayed timer tasks and handlers that fire afterwards return
     * without doing anything.
     */
    boolean isDestroy = false;
    /**
     * Enables DEV logging; left false, DEV prints nothing.
     */
    boolean debug = false;
    private AD ad;
    private Billing3 bill3;
    /**
     * Holds the exit alert created in onBackPressed.
     */
    AlertDialog dialog ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Turned on before super.onCreate and setContentView so the window draws behind the system
        // bars from the start.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        context = this;
        ad = new AD(context);
        // Saved region, falling back to TW when none is stored; it must be known before init,
        // which builds the layout from it.
        country = C.SP(context).getString("COUNTRY", "TW");

        setContentView(R.layout.activity_main);

        C.initImageLoader(context);
        // init needs the content view set above, since it looks up the drawer, pager, bottom bar
        // and progress bar by id.
        init();
        // Registered after init because the receiver calls getHtmlData, which uses pb and the
        // pager adapter built there.
        networkMonitor();

        // ad is created earlier in this method, so onBilling3CheckSubscribe can use it whenever it
        // is called.
        bill3 = new Billing3(context);
        Log.e("MM", "Main onCreate bill3 setup");

        FireBase.selectContent(context, "onCreate", "view main");

        // Looks up the platform's action bar title view by name; when it exists, tapping the title
        // opens the region dialog, and when the id or view is missing no listener is attached.
        int resIdActionBarTitle = getResources().getIdentifier("action_bar_title", "id", "android");
        if (findViewById(resIdActionBarTitle) != null) {
            findViewById(resIdActionBarTitle).setOnClickListener(v -> showDialogLocale());
        }
        // Runs after init because the region dialog it may open works on the drawer and pager
        // built there.
        checkFirstOpenApp();
        setLoginedStatus();
    }

    /**
     * When true, getHtmlData loads even if C.checkDateUpdateValid says no; a starting load clears
     * it, and the network receiver sets it again when the coupon page shows its reload button.
     */
    public boolean isFirstOpen = true;
    /**
     * Lets the first onResume, which directly follows onCreate, skip refreshing a page that was
     * just built.
     */
    public boolean isFirstOpenAndNotReset = true;

    /**
     * Restores the login fields from preferences only while the in-memory USER_ID is still 0, so a
     * login already held in memory is left untouched.
     */
    private void setLoginedStatus(){
        if(context == null)
            return;
        if(C.A(context).USER_ID == 0) {
            SharedPreferences sp = C.SP(context);
            C.A(context).USER_ID = sp.getInt("USER_ID", 0);
            C.A(context).USER_NAME = sp.getString("USER_NAME", "");
            C.A(context).USER_SEX = sp.getString("USER_SEX", "2");
            C.A(context).USER_VIEWS = sp.getString("USER_VIEWS", "");
            C.A(context).USER_POSTS = sp.getString("USER_POSTS", "");
            C.A(context).USER_SCORE = sp.getString("USER_SCORE", "");
            // A stored USER_ID above 0 marks a returning login, so FIRST_LOGIN_NOT_LOAD_MY is set.
            if (C.A(context).USER_ID > 0)
                C.A(context).FIRST_LOGIN_NOT_LOAD_MY = true;

            // The first-use time is written once, on the first start. On later starts, when
            // C.compareBeforeDays with 7 returns -1, FIRST_LOGIN_BEFORE_SERVEN_DAYS is set, and
            // onBackPressed uses that flag to decide on the exit alert.
            String DATE_FIRST_USE = sp.getString("DATE_FIRST_USE", "");
            if (DATE_FIRST_USE.length() == 0) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sp.edit().putString("DATE_FIRST_USE", df.format(new Date())).apply();
            } else {
                int d = C.compareBeforeDays(DATE_FIRST_USE, 7);
                if (d == -1) {
                    C.A(context).FIRST_LOGIN_BEFORE_SERVEN_DAYS = true;
                }
            }
        }
    }

    /**
     * Shows the region dialog at most once while this preference survives. SHOW_REGION_DIALOG_SET
     * is cleared after the first check whether or not the dialog appeared. The dialog only appears
     * when the saved country is neither TW nor JP, for example US.
     */
    private void checkFirstOpenApp() {
        SharedPreferences sp = C.SP(context);
        boolean isShowAlertWhenFirstOpenApp = sp.getBoolean("SHOW_REGION_DIALOG_SET", true);
        if (!isShowAlertWhenFirstOpenApp)
            return;
        if (!country.equals("TW")
                && !country.equals("JP")) {
            showDialogLocale();
        }
        sp.edit().putBoolean("SHOW_REGION_DIALOG_SET", false).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DEV("onActivityResult "+requestCode + "," + resultCode + "," + data);
        // Cancelled or failed results are ignored; every branch also does nothing when the post
        // fragment has not been created.
        if (resultCode == Activity.RESULT_OK) {
            // The three text editors return their text in the value extra, and requestCode is
            // passed along so setETValue can tell which field the text belongs to.
            if (requestCode == RequestCode.EDIT_CONTENT) {
                if (tabsPagerAdapter.postFragment != null)
                    tabsPagerAdapter.postFragment.setETValue(requestCode, data.getStringExtra("value"));
            } else if (requestCode == RequestCode.EDIT_AREA) {
                if (tabsPagerAdapter.postFragment != null)
                    tabsPagerAdapter.postFragment.setETValue(requestCode, data.getStringExtra("value"));
            } else if (requestCode == RequestCode.EDIT_TYPE) {
                if (tabsPagerAdapter.postFragment != null)
                    tabsPagerAdapter.postFragment.setETValue(requestCode, data.getStringExtra("value"));
            } else if (requestCode == RequestCode.EDIT_PHOTO) {
                // Photo editing returns only the number of uploaded images, taken as 0 when the
                // extra is absent.
                if (tabsPagerAdapter.postFragment != null)
                    tabsPagerAdapter.postFragment.setPhoto(data.getIntExtra("countUploadImage", 0));
            } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                // Resolves the chooser result to a URI. When reading it needs storage permission,
                // the URI is kept in uriImage and delivery waits for onRequestPermissionsResult.
                Uri imageUri = CropImage.getPickImageResultUri(this, data);

                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    uriImage = imageUri;
                    requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                } else {
                    if (tabsPagerAdapter.postFragment != null)
                        tabsPagerAdapter.postFragment.setImageUri(imageUri);
                }
            }
        }
    }

    private Uri uriImage;
    /**
     * Request code for that deferred storage permission; it has to differ from the CropImage codes
     * handled in the same callback.
     */
    private static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After camera permission is granted the image chooser is started again; on refusal only a
        // log line is written.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                Log.e("MM", "Cancelling, required " +
                        "CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE permissions are not granted");
            }
        }
        if (requestCode == PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // uriImage must still hold the URI saved by onActivityResult and the first grant
            // result must be a grant; otherwise the image is dropped and a log line written.
            if (uriImage != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (tabsPagerAdapter.postFragment != null)
                    tabsPagerAdapter.postFragment.setImageUri(uriImage);
            } else {
                Log.e("MM", "Cancelling, required " +
                        "PICK_IMAGE_PERMISSIONS_REQUEST_CODE permissions are not granted");
            }
        }
    }


    /**
     * Rebuilds the layout when the wanted mode, UI_SET combined with country TW, no longer matches
     * fullVersion. For example, switching UI off in the drawer while in TW gives v false against
     * fullVersion true, so the four-page layout is built. Called when the drawer closes and after
     * a reduced-mode data load.
     */
    private void resetUI() {
        boolean v = C.SP(context).getBoolean("UI_SET", true) && country.equals("TW"); // no full UI outside TW
        if (v != fullVersion) {
            // A rebuilt pager opens on page 0, the coupon page that carries the sort and filter
            // actions, so they are added here; this needs menu to be set.
            if(!v){
                addItemMenu();
                alwaysShowMenu();
            }
            // fullVersion is assigned after resetFragment and before setBottom and setPagerLayout,
            // which both read it.
            tabsPagerAdapter.resetFragment();
            fullVersion = v;
            setBottom();
            setPagerLayout();
            setTitleAppName(); // a new pager starts on its first page; otherwise the page keeps its title
        }
    }

    /**
     * Only reacts when ads are already off, telling the user there is nothing to remove; otherwise
     * it does nothing.
     */
    public void payNoADS() {
        DEV("payNoADS");
        if(!C.checkShowAds(context)){
            Toast.makeText(this, Lang.getString(context, R.string.msg_no_ads_current), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a subscription purchase for id through Billing3, unless ads are already off, in which
     * case it shows the same message and stops.
     */
    public void subscribeNoADS(String id) {
        DEV("subscribeNoADS " + id+" "+((GlobalVar)getApplicationContext()).SUBSCRIBE);
        if(!C.checkShowAds(context)){
            Toast.makeText(this, Lang.getString(context, R.string.msg_no_ads_current), Toast.LENGTH_LONG).show();
            return;
        }
        if(bill3!=null){
            bill3.subscribe(id);
        }
    }

    /**
     * Offers three regions; the preselected entry is the current country, or entry 0 when the
     * country is not in the list.
     */
    public void showDialogLocale() {
        DEV("showDialogLocale");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        final CharSequence[] items = {"台灣", "日本", "United States"};
        final String[] setting = {"TW", "JP", "US"};
        int checkedItem = 0;
        for (int i = 0; i < setting.length; i++) {
            if (setting[i].equals(country)) {
                checkedItem = i;
                break;
            }
        }
        builder.setTitle(Lang.getString(context, R.string.drawer_locale_setting))
                .setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
                    dialog.dismiss();
                    String item = setting[which];
                    if (item.equals(country)) {
                        return;
                    }
                    // Switching region resets the filter choice to 0, closes the drawer, rebuilds
                    // the drawer data and its adapter, and then applies the language for the new
                    // region.
                    country = item;
                    SharedPreferences sp = C.SP(context);
                    C.A(context).FILTER_TYPE = 0;// when change country FILTER_TYPE show 0
                    FireBase.selectContent(context, "MenuItem", "set locale "+item);
                    mDrawerLayout.closeDrawer(mDrawerList);
                    ((GlobalVar) getApplicationContext()).setDrawerData(context);
                    mDrawerList.setAdapter(new DrawerListAdapter(context));

                    // fullVersion is recomputed for the new region: false for JP and US, and for
                    // TW the saved UI_SET value, which defaults to true.
                    fullVersion = false;
                    switch (item) {
                        case "JP":
                            new Lang(context).setJP();
                            break;
                        case "US":
                            new Lang(context).setUS();
                            break;
                        default:
                            new Lang(context).setTW();
                            fullVersion = sp.getBoolean("UI_SET", true);
                            break;
                    }

                    // The bottom bar and pager are rebuilt together so listBars and the pages
                    // follow the same new layout.
                    setBottom();
                    setPagerLayout();
                });
        builder.create().show();
    }

    /**
     * Order matters: drawer data must exist before initSetState writes into DRAWER_DATA.
     * initSetState must set fullVersion before setBottom and setPagerLayout read it.
     * DATE_RELOAD_MY is emptied on every creation of this activity.
     */
    private void init() {
        setTitleAppName();
        C.SP(context).edit().putString("DATE_RELOAD_MY", "").apply();
        ((GlobalVar) getApplicationContext()).setFilterData();
        ((GlobalVar) getApplicationContext()).setDrawerData(context);
        initSetState();
        setDrawerLayout();
        setBottom();
        setPagerLayout();
        pb = new PB((ProgressBar) findViewById(R.id.pb_loading));
    }


    /**
     * Shows the app name followed by the region code, so with country US the title ends in " US";
     * JP shows the name alone. Nothing happens when there is no action bar.
     */
    private void setTitleAppName() {
        if (getActionBar() != null) {
            String appName = Lang.getString(context, R.string.app_name);
            if(!country.equals("JP")){
                appName+=" "+country;
            }
            getActionBar().setTitle(appName);
        }
    }

    /**
     * Builds the settings drawer and a toggle that swaps the action bar title. While the drawer is
     * open the title reads as settings. When it closes, the title is the current page's, and
     * resetUI runs so a changed UI toggle takes effect.
     */
    private void setDrawerLayout() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerList = findViewById(R.id.left_drawer);

        mDrawerList.setAdapter(new DrawerListAdapter(this));
        mDrawerList.setItemsCanFocus(true);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener(this));
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }


        mDrawerToggle = new ActionBarDrawerToggle(
                this,                         // 與Activity
                mDrawerLayout,                // 整合DrawerLayout
                R.string.drawer_open,         // drawer open
                R.string.drawer_close         // drawer close
        ) {
            public void onDrawerClosed(View view) {
                if (getActionBar() != null) {
                    // The title arrays mirror the three page layouts, so the pager index picks the
                    // matching title, while page 0 uses the app name instead. For example, TW in
                    // reduced mode on page 2 shows titlebar_save.
                    String[] menuItems = {};
                    if (fullVersion) {
                        menuItems = new String[]{
                                Lang.getString(context, R.string.titlebar_food_coupon),
                                Lang.getString(context, R.string.titlebar_card),
                                Lang.getString(context, R.string.titlebar_food_post),
                                Lang.getString(context, R.string.titlebar_save),
                                Lang.getString(context, R.string.titlebar_my)};

                    } else if (country.equals("TW")) {
                        menuItems = new String[]{
                                Lang.getString(context, R.string.titlebar_food_coupon),
                                Lang.getString(context, R.string.titlebar_card),
                                Lang.getString(context, R.string.titlebar_save),
                                Lang.getString(context, R.string.titlebar_my)};
                    } else {
                        menuItems = new String[]{
                                Lang.getString(context, R.string.titlebar_food_coupon),
                                Lang.getString(context, R.string.titlebar_save),
                                Lang.getString(context, R.string.titlebar_my)};

                    }
                    if (vp.getCurrentItem() == 0) {
                        setTitleAppName();
                    } else {
                        getActionBar().setTitle(menuItems[vp.getCurrentItem()]);
                    }
                }
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                // Runs after the title was chosen for the old layout; if resetUI rebuilds, its own
                // setTitleAppName call corrects the title.
                resetUI();
            }

            public void onDrawerOpened(View drawerView) {
                if (getActionBar() != null) {
                    getActionBar().setTitle(Lang.getString(context, R.string.titlebar_setting));
                }
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Recreates the adapter for the current mode, passing 1 for full and 0 otherwise. The old
     * adapter is detached first so the pager drops its pages. The listener is removed before being
     * added because this method runs again on each layout change and would otherwise register it
     * twice.
     */
    private void setPagerLayout() {
        vp =  findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one attached.
        vp.setOffscreenPageLimit(3);
        vp.setAdapter(null);
        tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), context, fullVersion ? 1 : 0);
        vp.setAdapter(tabsPagerAdapter);
        vp.removeOnPageChangeListener(listenerViewPager);
        vp.addOnPageChangeListener(listenerViewPager);
    }

    /**
     * Replaces whatever the menu holds with just the sort and filter actions, in groups 0 and 1;
     * onOptionsItemSelected handles both ids.
     */
    private void addItemMenu() {
        menu.clear();
        menu.add(0, R.id.item_sort, 0, Lang.getString(context, R.string.item_sort))
                .setIcon(R.drawable.ic_menu_sort);
        menu.add(1, R.id.item_filter, 0, Lang.getString(context, R.string.item_filter))
                .setIcon(R.drawable.ic_menu_filter);
    }

    /**
     * Forces every current item into the action bar instead of the overflow; with menu still null
     * it does nothing.
     */
    private void alwaysShowMenu() {
        if (menu != null)
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                mi.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS); //or SHOW_AS_ACTION_IF_ROOM
            }
    }

    /**
     * On each page change it highlights the bottom button, clears the menu and sets the title for
     * that page in the current layout. It refreshes the saved list or profile page when one of
     * those is shown, and on page 0 of the reduced layouts it adds sort and filter. Any exception,
     * for example from a menu not yet set, is printed instead of thrown.
     */
    ViewPager.OnPageChangeListener listenerViewPager =
            new ViewPager.OnPageChangeListener() {
                public void onPageSelected(int position) {
                    try {
                        // Runs first so the tab highlight follows the page even if a later step
                        // throws.
                        setViewPagerStatus(position);
                        menu.clear();
                        // Full layout pages: 0 home, 1 card, 2 post, 3 saved, 4 profile.
                        if (fullVersion) {
                            switch (position) {
                                case 0:
                                    setTitleAppName();
                                    break;
                                case 1:
                                    if (getActionBar() != null) {
                                        getActionBar().setTitle(Lang.getString(context, R.string.titlebar_card));
                                    }
                                    break;
                                case 2:
                                    if (getActionBar() != null) {
                                        getActionBar().setTitle(Lang.getString(context, R.string.titlebar_food_post));
                                    }
                                    break;
                                case 3:
                                    if (getActionBar() != null) {
                                        getActionBar().setTitle(Lang.getString(context, R.string.titlebar_save));
                                    }
                                    if (tabsPagerAdapter.saveFragment != null)
                                        tabsPagerAdapter.saveFragment.updateData();
                                    break;
                                case 4:
                                    if (getActionBar() != null) {
                                        getActionBar().setTitle(Lang.getString(context, R.string.titlebar_my));
                                    }
                                    resetMy();
                                    break;
                            }
                        } else if (country.equals("TW")) {
                            // The TW reduced layout drops the post page: 0 coupons, 1 card, 2
                            // saved, 3 profile.
                            switch (position) {
                                case 0:
                                    setTitleAppName();
                                    addItemMenu();
                                    break;
                                case 1:
                                    if (getActionBar() != null) {
                                        getActionBar().setTitle(Lang.getString(context, R.string.titlebar_card));
                                    }
                                    break;
                                case 2:
                                    if (getActionBar() != null) {
                                        getActionBar().setTitle(Lang.getString(context, R.string.titlebar_save));
                                    }
                                    if (tabsPagerAdapter.saveFragment != null)
                                        tabsPagerAdapter.saveFragment.updateData();
                                    break;
                                case 3:
                                    if (getActionBar() != null) {
                                        getActionBar().setTitle(Lang.getString(context, R.string.titlebar_my));
                                    }
                                    resetMy();
                                    break;
                            }
                        } else {
                            // Other regions have no card or post page: 0 coupons, 1 saved, 2
                            // profile.
                            switch (position) {
                                case 0:
                                    setTitleAppName();
                                    addItemMenu();
                                    break;
                                case 1:
                                    if (getActionBar() != null) {
                                        getActionBar().setTitle(Lang.getString(context, R.string.titlebar_save));
                                    }
                                    if (tabsPagerAdapter.saveFragment != null)
                                        tabsPagerAdapter.saveFragment.updateData();
                                    break;
                                case 2:
                                    if (getActionBar() != null) {
                                        getActionBar().setTitle(Lang.getString(context, R.string.titlebar_my));
                                    }
                                    resetMy();
                                    break;
                            }
                        }
                        alwaysShowMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Scroll progress and scroll state are not used.
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                public void onPageScrollStateChanged(int arg0) {
                }
            };

    /**
     * Rebuilds the bottom bar for the current layout and starts listBars afresh, so button n,
     * listBars entry n and page n all match. The home button starts highlighted because a rebuilt
     * pager opens on page 0.
     */
    private void setBottom() {
        LinearLayout ll = findViewById(R.id.ll_bottom);
        ll.removeAllViews();
        listBars = new ArrayList<>();
        if (fullVersion) {
            ll.addView(getBottomButton(0, Lang.getString(context, R.string.bar_home), R.drawable.bar_home_hl), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            ll.addView(getBottomButton(1, Lang.getString(context, R.string.bar_card), R.drawable.bar_card), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            ll.addView(getBottomButton(2, Lang.getString(context, R.string.bar_post), R.drawable.bar_note), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            ll.addView(getBottomButton(3, Lang.getString(context, R.string.bar_save), R.drawable.bar_like), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            ll.addView(getBottomButton(4, Lang.getString(context, R.string.bar_my), R.drawable.bar_my), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
        } else if (country.equals("TW")) {
            ll.addView(getBottomButton(0, Lang.getString(context, R.string.bar_home), R.drawable.bar_home_hl), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            ll.addView(getBottomButton(1, Lang.getString(context, R.string.bar_card), R.drawable.bar_card), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            ll.addView(getBottomButton(2, Lang.getString(context, R.string.bar_save), R.drawable.bar_like), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            ll.addView(getBottomButton(3, Lang.getString(context, R.string.bar_my), R.drawable.bar_my), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
        } else {
            ll.addView(getBottomButton(0, Lang.getString(context, R.string.bar_home), R.drawable.bar_home_hl), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            ll.addView(getBottomButton(1, Lang.getString(context, R.string.bar_save), R.drawable.bar_like), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            ll.addView(getBottomButton(2, Lang.getString(context, R.string.bar_my), R.drawable.bar_my), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
        }
    }

    /**
     * Builds one bottom button whose tag holds its page index. A tap hides the keyboard and
     * switches the pager, which fires onPageSelected for highlighting and titles. The ItemBar is
     * appended to listBars, so callers must create buttons in page order.
     */
    private LinearLayout getBottomButton(int flag, String text, int imageRes) {
        LinearLayout ll = UI.getVerticalLayout(context);
        ll.setTag(flag);
        ll.setOnClickListener(v -> {
            if (v != null && v.getTag() != null) {
                C.keyboardHide((Activity) context);
                int index = (int) v.getTag();
                vp.setCurrentItem(index);
            }
        });
        ImageView iv = UI.getImageView(context, imageRes);
        ll.addView(iv, UI.getParams(C.getDP(32), C.getDP(32)));

        // Only button 0 starts in the highlight colour, matching the pager's first page.
        TextView textView = UI.getTextView(context, text, 12, flag == 0 ? HColor.barhighlight : HColor.bar, Gravity.CENTER);
        // The size is set again in dip so the label does not follow the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        ll.addView(textView, UI.WCWC);

        listBars.add(new ItemBar(iv, textView));
        return ll;
    }


    /**
     * Highlights the icon and label of the selected page and resets all the others. ivs and ivsHL
     * list icons by kind, in the order home, card, note, like, my, so reduced layouts skip
     * entries.
     */
    private void setViewPagerStatus(int flag) {
        if (listBars.get(flag) == null)
            return;
        int[] ivs = {R.drawable.bar_home, R.drawable.bar_card, R.drawable.bar_note, R.drawable.bar_like, R.drawable.bar_my};
        int[] ivsHL = {R.drawable.bar_home_hl, R.drawable.bar_card_hl, R.drawable.bar_note_hl, R.drawable.bar_like_hl, R.drawable.bar_my_hl};
        if (fullVersion) {
            ItemBar bar0 = listBars.get(0);
            ItemBar bar1 = listBars.get(1);
            ItemBar bar2 = listBars.get(2);
            ItemBar bar3 = listBars.get(3);
            ItemBar bar4 = listBars.get(4);
            bar0.iv.setImageResource(flag == 0 ? ivsHL[0] : ivs[0]);
            bar1.iv.setImageResource(flag == 1 ? ivsHL[1] : ivs[1]);
            bar2.iv.setImageResource(flag == 2 ? ivsHL[2] : ivs[2]);
            bar3.iv.setImageResource(flag == 3 ? ivsHL[3] : ivs[3]);
            bar4.iv.setImageResource(flag == 4 ? ivsHL[4] : ivs[4]);
            bar0.tv.setTextColor(flag == 0 ? HColor.barhighlight : HColor.bar);
            bar1.tv.setTextColor(flag == 1 ? HColor.barhighlight : HColor.bar);
            bar2.tv.setTextColor(flag == 2 ? HColor.barhighlight : HColor.bar);
            bar3.tv.setTextColor(flag == 3 ? HColor.barhighlight : HColor.bar);
            bar4.tv.setTextColor(flag == 4 ? HColor.barhighlight : HColor.bar);
        } else if (country.equals("TW")) {
            // Without the post page, positions 2 and 3 take the like and my icons, entries 3 and
            // 4; for example, flag 2 gives bar2 ivsHL[3].
            ItemBar bar0 = listBars.get(0);
            ItemBar bar1 = listBars.get(1);
            ItemBar bar2 = listBars.get(2);
            ItemBar bar3 = listBars.get(3);
            bar0.iv.setImageResource(flag == 0 ? ivsHL[0] : ivs[0]);
            bar1.iv.setImageResource(flag == 1 ? ivsHL[1] : ivs[1]);
            bar2.iv.setImageResource(flag == 2 ? ivsHL[3] : ivs[3]);
            bar3.iv.setImageResource(flag == 3 ? ivsHL[4] : ivs[4]);
            bar0.tv.setTextColor(flag == 0 ? HColor.barhighlight : HColor.bar);
            bar1.tv.setTextColor(flag == 1 ? HColor.barhighlight : HColor.bar);
            bar2.tv.setTextColor(flag == 2 ? HColor.barhighlight : HColor.bar);
            bar3.tv.setTextColor(flag == 3 ? HColor.barhighlight : HColor.bar);
        } else {
            // With card and post both absent, position 1 uses entry 3 and position 2 entry 4.
            ItemBar bar0 = listBars.get(0);
            ItemBar bar1 = listBars.get(1);
            ItemBar bar2 = listBars.get(2);
            bar0.iv.setImageResource(flag == 0 ? ivsHL[0] : ivs[0]);
            bar1.iv.setImageResource(flag == 1 ? ivsHL[3] : ivs[3]);
            bar2.iv.setImageResource(flag == 2 ? ivsHL[4] : ivs[4]);
            bar0.tv.setTextColor(flag == 0 ? HColor.barhighlight : HColor.bar);
            bar1.tv.setTextColor(flag == 1 ? HColor.barhighlight : HColor.bar);
            bar2.tv.setTextColor(flag == 2 ? HColor.barhighlight : HColor.bar);
        }
    }

    /**
     * Reads the three drawer toggles, with notify and the close alert defaulting to true; UI_SET
     * decides fullVersion only in TW. The values go as the strings true or false into initSet of
     * drawer entries 1, 2 and 3, the same entries onToggleClicked updates.
     */
    private void initSetState() {
        SharedPreferences sp = C.SP(context);
        boolean notify = sp.getBoolean("NOTIFY_SET", true);
        boolean alert_close = sp.getBoolean("ALERT_SET",true);
        boolean ui = sp.getBoolean("UI_SET", true);
        fullVersion = ui;
        if (!country.equals("TW")) {
            fullVersion = false;
        }

        ((GlobalVar) getApplicationContext()).DRAWER_DATA.get(1).initSet = "" + notify;
        ((GlobalVar) getApplicationContext()).DRAWER_DATA.get(2).initSet = "" + alert_close;
        ((GlobalVar) getApplicationContext()).DRAWER_DATA.get(3).initSet = "" + ui;
    }

    /**
     * POSTs to the info endpoint; on HTTP 200 the Infos array feeds the ticker, which starts once
     * at least one item is present. Remote config is requested right away alongside the request,
     * not after its response.
     */
    private void getInfo() {
        String url = getString(R.string.config_post_base) + "/a/info?os=a";
        Ion.with(context)
                .load("POST", url)
                .noCache()
                .asString()
                .withResponse()
                .setCallback((e, result) -> {
                    // A failed request or missing body ends silently; a JSON error skips new
                    // items, but the size check still runs on items added earlier.
                    if (result != null && result.getResult() != null) {
                        int code = result.getHeaders().code();
                        if (code == 200) {
                            try {
                                JSONObject json = new JSONObject(result.getResult());
                                getNewsFromJson(json.getString("Infos"));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            if (listNews.size() > 0)
                                scheduleTask();
                        }
                    }
                });

        initFirebaseRemoteConfig();
    }

    /**
     * Fetches remote config at most once per hour, a 3600 second minimum interval. On success it
     * may add a version ticker item and saves two rates.
     */
    private void initFirebaseRemoteConfig() {
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this,
                        new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(@NonNull Task<Boolean> task) {
                                if (task.isSuccessful()) {
                                    // An empty value is skipped. Otherwise, when C.compareVersion
                                    // with 4.99 returns true, a notice is added as VERSION item id
                                    // 1, replacing any earlier one.
                                    String version = mFirebaseRemoteConfig.getString("VERSION_COUPON_ANDROID");
                                    if (version.length() > 0) {
                                        if (C.compareVersion(version, "4.99")) {
                                            addNews(ItemNew.Enum.VERSION, 1, Lang.getString(context, R.string.new_find_new_version), "");
                                            if (listNews.size() > 0)
                                                scheduleTask();
                                        }
                                    }

                                    String rateRewarded = mFirebaseRemoteConfig.getString("RATE_REWARDED_ANDROID");
                                    String rateTAVideo = mFirebaseRemoteConfig.getString("RATE_TA_VIDEO_ANDROID");
                                    // Each rate is stored only when it parses and lies between 0
                                    // and 100 inclusive; because both share one try, a bad first
                                    // value also skips the second.
                                    try {
                                        int reward = Integer.parseInt(rateRewarded);
                                        if(reward >= 0 && reward <= 100){
                                            C.SP(context).edit().putInt("RATE_REWARDED_ANDROID", reward).apply();
                                        }
                                        int ta = Integer.parseInt(rateTAVideo);
                                        if(ta >= 0 && ta <= 100){
                                            C.SP(context).edit().putInt("RATE_TA_VIDEO_ANDROID", ta).apply();
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
    }

    /**
     * Adds only items whose date window includes today. now is today's date at 00:00:00, compared
     * with the start and end dates through C.compareToDay. A malformed entry ends the loop, so
     * entries after it are not read while earlier ones stay added.
     */
    private void getNewsFromJson(String data) {
        try {
            JSONArray jar = new JSONArray(data);
            for (int i = 0; i < jar.length(); i++) {
                JSONObject jo = jar.getJSONObject(i);
                int id = jo.getInt("Id");
                String title = jo.getString("Title").trim();
                String url = jo.getString("Url").trim();
                String sdate = jo.getString("Sdate").trim();
                String edate = jo.getString("Edate").trim();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String now = dateFormat.format(new Date()) + " 00:00:00";
                if (C.compareToDay(now, sdate) != -1
                        && C.compareToDay(edate, now) != -1) {
                    addNews(ItemNew.Enum.NEWS, id, title, url);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the ticker text for tablet or phone, 32 or 18 sp. It starts the ticker timer once,
     * first tick after 2 s and then every 5 s. The click handler is set each call, replacing the
     * previous one.
     */
    private void scheduleTask() {
        TextView tv = findViewById(R.id.tv_news);
        if (getResources().getBoolean(R.bool.is_tablet))
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        else
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        if (!timerTaskRun && listNews.size() > 0) {
            timerTaskRun = true;
            tv.setVisibility(View.VISIBLE);
            timer.schedule(getTimerTask(), 2000, 5000);
        }
        tv.setOnClickListener(v -> {
            // Before the first tick the view has no tag, so a tap does nothing; afterwards the tag
            // is the index of the item on screen.
            if (v == null || v.getTag() == null)
                return;
            ItemNew n = listNews.get((int) v.getTag());
            // Version items open the store page by market URI and fall back to the web address
            // when that fails. News items open in WebActivity, and only when they carry a URL.
            if (n.type == ItemNew.Enum.VERSION) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.config_app_id))));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getString(R.string.config_app_id))));
                }
                FireBase.selectContent(context, "News", "update app version");
            } else {
                if (n.url.length() > 0) {
                    try {
                        Intent newintent = new Intent(context, WebActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", n.url);
                        bundle.putString("title", n.title);
                        newintent.putExtras(bundle);
                        context.startActivity(newintent);
                        FireBase.selectContent(context, "News", "go news " + n.title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds the ticker task. It runs on the timer thread, so all view changes are posted with
     * runOnUiThread.
     */
    private TimerTask getTimerTask() {
        return new TimerTask() {
            public void run() {
                // animate
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.1f);
                fadeOut.setDuration(1000);// 设置动画持续时间
                fadeOut.setFillAfter(true);

                AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
                fadeIn.setDuration(1000);// 设置动画持续时间
                fadeIn.setFillAfter(true);

                runOnUiThread(() -> {
                    if (listNews.size() > 0) {
                        TextView tv = findViewById(R.id.tv_news);
                        tv.setAnimation(fadeOut);
                        // The index advances before display and wraps, so with three items the
                        // order shown is 1, 2, 0, 1, and with one item it stays 0.
                        listIndex++;
                        if (listIndex >= listNews.size())
                            listIndex = 0;
                        tv.setText(C.getHtml(listNews.get(listIndex).title));
                        // The tag lets the click handler find the item currently shown.
                        tv.setTag(listIndex);
                        tv.setAnimation(fadeIn);
                    }
                });
            }
        };
    }

    /**
     * Appends an item after removing an existing one with the same id and type, so repeated loads
     * do not duplicate it and the replacement moves to the end. The backward scan leaves index at
     * the lowest match, and only that one entry is removed.
     */
    private void addNews(ItemNew.Enum type, int id, String title, String url) {
        int index = -1;
        for (int i = listNews.size() - 1; i >= 0; i--) {
            ItemNew n = listNews.get(i);
            if (n.id == id && n.type == type) {
                index = i;
            }
        }
        if (index != -1)
            listNews.remove(index);
        listNews.add(new ItemNew(type, id, title, url));
    }

    /**
     * Listens for connectivity broadcasts on the application context. Losing the network shows a
     * toast and clears hasNetwork; any other change sets hasNetwork and asks for fresh data.
     */
    private void networkMonitor() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                if (noConnectivity) {
                    Toast.makeText(context, Lang.getString(context, R.string.no_network_not_updated), Toast.LENGTH_LONG).show();
                    C.A(context).hasNetwork = false;
                } else {
                    C.A(context).hasNetwork = true;
                    // When the coupon page shows its reload button, isFirstOpen is set so
                    // getHtmlData loads even if the date check would skip it.
                    if (getButtonReloadVisible())
                        isFirstOpen = true;
                    getHtmlData(true);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // ApplicationContextを利用して受信登録する
        try {
            getApplicationContext().registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            DEV(e.getMessage());
        }
    }

    /**
     * Starts one round of data loading unless one is already running, and only when the date check
     * passes or isFirstOpen is set. The requests are spread over time: info at 1 s, main data at 2
     * s, slides at 5 s, posts at 8 s in the full layout only, and cards at 15 s in TW only.
     */
    public void getHtmlData(boolean needShowPB) {
        if (isLoadingHtmlData) {
            return;
        }
        // Updates the coupon page's reload button before deciding whether to load.
        setButtonReloadVisible();

        if (C.checkDateUpdateValid(C.SP(context))
                || isFirstOpen) {
            isFirstOpen = false;
            if(needShowPB) {
                pb.showStart();
            }

            // Set before the timers start; getHtmlDataDo's failure path or the background step in
            // getHtmlDataDoResult clears it again.
            isLoadingHtmlData = true;
            new Timer().schedule(new TimerTask() {
                public void run() {
                    if (isDestroy)
                        return;
                    Log.e("MM", "delay getInfo");
                    getInfo();
                }
            }, 1000);
            new Timer().schedule(new TimerTask() {
                public void run() {
                    if (isDestroy)
                        return;
                    Log.e("MM", "delay getHtmlDataDo");
                    getHtmlDataDo(needShowPB);
                }
            }, 2000);
            // load slide data
            new Timer().schedule(new TimerTask() {
                public void run() {
                    if (isDestroy)
                        return;
                    Log.e("MM", "delay loadSlide");
                    loadSlide();
                }
            }, 5000);

            // load post data
            new Timer().schedule(new TimerTask() {
                public void run() {
                    if (isDestroy)
                        return;
                    Log.e("MM", "delay loadPost");
                    // fullVersion and country are read when each task fires, not when it was
                    // scheduled, so a layout or region change in between decides the outcome.
                    if(fullVersion)
                        loadPost();
                }
            }, 8000);

            // load card data
            new Timer().schedule(new TimerTask() {
                public void run() {
                    if (isDestroy)
                        return;
                    Log.e("MM", "delay loadCard");
                    if(country.equals("TW"))
                        loadCard();
                }
            }, 15000);

        }
    }

    /**
     * GETs the URL built by AnalysisData. A non-empty 200 body goes to getHtmlDataDoResult; every
     * other outcome clears the loading flag and hides the progress bar at once.
     */
    private void getHtmlDataDo(boolean b) {
        String strUrl = AnalysisData.getUpdateUrl(context);
        Ion.with(context)
                .load("GET", C.getSSLFixUrl(strUrl))
                .noCache()
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback((e, result) -> {
                    if (result != null) {
                        int code = result.getHeaders().code();
                        if (code == 200) {
                            if (result.getResult() != null && result.getResult().length() > 0) {
                                getHtmlDataDoResult(result.getResult());
                            }
                        }
                    }
                    // This condition is the exact negation of the success test above, so each
                    // response takes one of the two paths, never both.
                    if (result == null || result.getHeaders().code() != 200 || result.getResult() == null || result.getResult().length() == 0) {
                        isLoadingHtmlData = false; // a failed update may be tried again
                        pb.showFinish();
                    }
                    Log.e("MM", "getHtmlDataDo end");
                });
    }


    /**
     * Hands the body to AnalysisData.getNewCount on a new thread, then clears the loading flag.
     * The refresh is posted to the main thread only when the home or coupon fragment exists. The
     * full layout refreshes home, while the others refresh coupons and call resetUI, which may
     * switch layout.
     */
    private void getHtmlDataDoResult(String res) {
        pb.showFinish();
        try {
            new Thread(() -> {
                AnalysisData.getNewCount(res, context, 0);
                isLoadingHtmlData = false;
                if (tabsPagerAdapter.couponFragment != null || tabsPagerAdapter.homeFragment != null) {
                    runOnUiThread(() -> {
                        if (fullVersion) {
                            resetHomeCoupon();
                        } else {
                            resetCoupon("getHtmlDataDo");
                            resetUI();
                        }
                        setButtonReloadVisible();
                        if (tabsPagerAdapter.couponFragment != null) {
                            tabsPagerAdapter.couponFragment.checkUIIFDidNotCreate();
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the region's slide file, decrypts it with AES.decrypt, saves the text under
     * DATA_SLIDE_TW and lets resetSlide pass it to the home or coupon page. When decryption
     * throws, nothing is saved and the previous text stays.
     */
    private void loadSlide() {
        String slide_url = C.getRandomUrl(context) + "ads/" + this.country + "/data2.js";
        Ion.with(context)
                .load("GET", slide_url)
                .noCache()
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback((e, result) -> {
                    if (result != null) {
                        int code = result.getHeaders().code();
                        if (code == 200) {
                            if (result.getResult() != null && result.getResult().length() > 0) {
                                ObjectMapper mapper = new ObjectMapper();
                                try {
                                    String slideData = AES.decrypt(result.getResult());
                                    C.SP(context).edit().putString("DATA_SLIDE_TW", slideData).apply();
                                    resetSlide();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The body is parsed as a list of ItemPost only as a check. It is cached in DATA_POSTS and
     * shown only when that parse succeeds, so a malformed reply leaves the old cache in place.
     */
    private void loadPost() {
        String url = getString(R.string.config_post_base) + getString(R.string.config_posts_url);
        Ion.with(context)
                .load("POST", url)
                .noCache()
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback((e, result) -> {
                    if (result != null) {
                        int code = result.getHeaders().code();
                        if (code == 200) {
                            if (result.getResult() != null && result.getResult().length() > 0) {
                                ObjectMapper mapper = new ObjectMapper();
                                try {
                                    List<ItemPost> posts = mapper.readValue(result.getResult(), new TypeReference<List<ItemPost>>() {
                                    });
                                    C.SP(context).edit().putString("DATA_POSTS", result.getResult()).apply();
                                    resetHomePost();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Loads the current region's card data the same way: an ItemCard parse checks the body, which
     * is then cached under DATA_CARD plus the country, for example DATA_CARDTW.
     */
    private void loadCard() {
        String url = getString(R.string.config_campaign_base) + "/a/home?c=" + this.country;
        Ion.with(context)
                .load("POST", url)
                .noCache()
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback((e, result) -> {
                    if (result != null) {
                        int code = result.getHeaders().code();
                        if (code == 200) {
                            if (result.getResult() != null && result.getResult().length() > 0) {
                                ObjectMapper mapper = new ObjectMapper();
                                try {
                                    ItemCard card = mapper.readValue(result.getResult(), ItemCard.class);
                                    C.SP(context).edit().putString("DATA_CARD" + country, result.getResult()).apply();
                                    resetCard();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Handles the drawer toggles by view tag: each saves its preference, updates the matching
     * drawer entry and rewrites the description beside the switch. The editor is applied even for
     * an unknown or missing tag, when nothing was written. A changed UI_SET takes effect through
     * resetUI when the drawer closes.
     */
    public void onToggleClicked(View view) {
        String tag = (String) view.getTag();
        SharedPreferences.Editor ed = C.SP(context).edit();
        boolean on = ((ToggleButton) view).isChecked();
        if(tag != null) {
            switch (tag){
                case "Notify":
                    ed.putBoolean("NOTIFY_SET", on);
                    ((GlobalVar) getApplicationContext()).DRAWER_DATA.get(1).initSet = "" + on;

                    // The description view is found through the toggle's parent row.
                    TextView tv = ((View)view.getParent()).findViewById(R.id.tv_descript);
                    tv.setText(on ? Lang.getString(context, R.string.drawer_notify_enable) : Lang.getString(context, R.string.drawer_notify_disable));
                    break;
                case "Alert":
                    ed.putBoolean("ALERT_SET", on);
                    ((GlobalVar) getApplicationContext()).DRAWER_DATA.get(2).initSet = "" + on;

                    TextView tv2 = ((View)view.getParent()).findViewById(R.id.tv_descript);
                    tv2.setText(on ? Lang.getString(context, R.string.drawer_show_alert_when_close_app_enable) : Lang.getString(context, R.string.drawer_show_alert_when_close_app_disable));

                    break;
                case "UI":
                    ed.putBoolean("UI_SET", on);
                    ((GlobalVar) getApplicationContext()).DRAWER_DATA.get(3).initSet = "" + on;

                    TextView tv3 = ((View)view.getParent()).findViewById(R.id.tv_descript);
                    tv3.setText(on ? Lang.getString(context, R.string.drawer_ui_full) : Lang.getString(context, R.string.drawer_ui_coupon_only));

                    break;
            }
        }
        ed.apply();
    }

    /**
     * The first resume after onCreate only clears its flag; later ones refresh the visible page.
     * Page 0 gets coupons or home, and page 1 in TW is the card page in both TW layouts. After
     * that, badges and notifications are cleared, data is requested and the ad view is rebuilt.
     */
    public void onResume() {
        super.onResume();
        Log.e("MM", "Main onResume");
        if (isFirstOpenAndNotReset) {
            isFirstOpenAndNotReset = false;
        } else {
            int p = vp.getCurrentItem();
            if (p == 0) {
                if(fullVersion)
                    resetHomeCoupon();
                else
                    resetCoupon("onResume");
            }else if (p == 1 && country.equals("TW")) {
                resetCard();
            } else if (p == tabsPagerAdapter.getCount()-1) {
                resetMy();
            }
        }
        Badge.clearBadge(this);
        Notify.cancelNotification(this);
        getHtmlData(true);

        // The ad view is removed on each resume and added back 500 ms later only when ads are
        // still to be shown, so a change in ad status since the last resume is reflected.
        if(ad!=null){
            ad.removeAdView();
            if(C.checkShowAds(context))
                new Handler().postDelayed(() -> {
                    if(ad != null)
                        ad.setAdViewXml();
                }, 500);
        }
    }

    /**
     * isDestroy is set first so delayed tasks see it. Then the ticker stops, and the receiver from
     * networkMonitor is removed from the application context, where a failure is only logged.
     * Last, the ad helper is released.
     */
    @Override
    protected void onDestroy() {
        Log.e("MM", "Main onDestroy");

        isDestroy = true;
        timer.cancel();
        try {
            getApplicationContext().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            DEV(e.getMessage());
        }
        if(ad!=null){
            Log.e("MM", "Main onDestroy ad");
            ad.onDestroy();
            ad = null;
        }
        super.onDestroy();
    }

    /**
     * Keeps the menu reference for later use; in the reduced layouts page 0 gets sort and filter
     * each time the menu is prepared.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        if(!fullVersion) {
            if (vp.getCurrentItem() == 0) {
                addItemMenu();
                alwaysShowMenu();
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This will sync the toggle state after the onRestoreInstanceState
        // has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Drawer toggle clicks are handled first. Sort saves its choice, 0 to 2, as SORT_TYPE. Filter
     * keeps its choice, 0 to 6, in FILTER_TYPE without saving it to preferences and rebuilds the
     * filter data. Picking the current choice only closes the dialog; any other choice resets the
     * coupon page.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        int itemId = item.getItemId();
        if (itemId == R.id.item_sort) {
            int sortType = C.SP(context).getInt("SORT_TYPE", 0);
            final CharSequence[] items = {
                    Lang.getString(context, R.string.item_sort_frequency),    // 按商家人気から
                    Lang.getString(context, R.string.item_sort_new),          // 按提供時間から
                    Lang.getString(context, R.string.item_sort_number)};      // お得コード順
            builder.setTitle(Lang.getString(context, R.string.title_dialog_sort))
                    .setSingleChoiceItems(items, sortType, (dialog, which) -> {
                        dialog.dismiss();
                        if (sortType == which)
                            return;
                        FireBase.selectContent(context, "MenuItem", "sort " + items[which]);
                        C.SP(context).edit().putInt("SORT_TYPE", which).apply();
                        resetCoupon("item_sort");
                    });

            builder.create().show();
            return true;
        } else if (itemId == R.id.item_filter) {
            // The filter choice lives only in FILTER_TYPE and is reset to 0 when the region
            // changes.
            int filterType = C.A(context).FILTER_TYPE;
            final CharSequence[] items1 = {
                    Lang.getString(context, R.string.item_filter_all),
                    Lang.getString(context, R.string.item_filter_1),
                    Lang.getString(context, R.string.item_filter_2),
                    Lang.getString(context, R.string.item_filter_3),
                    Lang.getString(context, R.string.item_filter_4),
                    Lang.getString(context, R.string.item_filter_5),
                    Lang.getString(context, R.string.item_filter_6)};
            builder.setTitle(Lang.getString(context, R.string.title_dialog_filter))
                    .setSingleChoiceItems(items1, filterType, (dialog, which) -> {
                        dialog.dismiss();
                        if (filterType == which)
                            return;
                        FireBase.selectContent(context, "MenuItem", "sort " + items1[which]);
                        C.A(context).FILTER_TYPE = which;
                        C.A(context).setFilterData();
                        resetCoupon("item_filter");
                    });
            builder.create().show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }
    /**
     * Reports the coupon page's reload button state, or false when that page does not exist or the
     * call throws.
     */
    private boolean getButtonReloadVisible() {
        try {
            if (tabsPagerAdapter != null && tabsPagerAdapter.couponFragment != null)
                return tabsPagerAdapter.couponFragment.getButtonReloadVisible();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setButtonReloadVisible() {
        try {
            if (tabsPagerAdapter != null && tabsPagerAdapter.couponFragment != null)
                tabsPagerAdapter.couponFragment.setButtonReloadVisible();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the coupon page after 100 ms and prepares its interstitial after 1500 ms. Each
     * delayed step checks isDestroy and the fragment again, since the adapter can be replaced in
     * between. from is used only in the debug log.
     */
    private void resetCoupon(String from) {
        DEV("Main resetCoupon " + from);
        try {
            if (tabsPagerAdapter != null && tabsPagerAdapter.couponFragment != null) {
                new Handler().postDelayed(() -> {
                    if(isDestroy)
                        return;
                    if (tabsPagerAdapter != null && tabsPagerAdapter.couponFragment != null)
                        tabsPagerAdapter.couponFragment.resetUI();
                }, 100);
                new Handler().postDelayed(() -> {
                    if(isDestroy)
                        return;
                    if (tabsPagerAdapter != null && tabsPagerAdapter.couponFragment != null)
                        tabsPagerAdapter.couponFragment.initInterstitial();
                }, 1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes home coupons at once and prepares the home interstitial one second later, with the
     * same checks repeated before that delayed step.
     */
    private void resetHomeCoupon() {
        try {
            if (tabsPagerAdapter != null && tabsPagerAdapter.homeFragment != null) {
                tabsPagerAdapter.homeFragment.resetCoupon();
                new Handler().postDelayed(() -> {
                    if(isDestroy)
                        return;
                    if (tabsPagerAdapter != null && tabsPagerAdapter.homeFragment != null)
                        tabsPagerAdapter.homeFragment.initInterstitial();
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides live on the home page in the full layout and on the coupon page in the others.
     */
    private void resetSlide() {
        try {
            if(fullVersion) {
                if (tabsPagerAdapter != null && tabsPagerAdapter.homeFragment != null)
                    tabsPagerAdapter.homeFragment.resetSlide();
            }else{
                if (tabsPagerAdapter != null && tabsPagerAdapter.couponFragment != null)
                    tabsPagerAdapter.couponFragment.resetSlide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetHomePost() {
        try {
            if (tabsPagerAdapter != null && tabsPagerAdapter.homeFragment != null)
                tabsPagerAdapter.homeFragment.resetPost();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the card page data and then its interstitial, when the card page exists.
     */
    private void resetCard() {
        try {
            if (tabsPagerAdapter != null && tabsPagerAdapter.cardFragment != null) {
                tabsPagerAdapter.cardFragment.resetData();
                tabsPagerAdapter.cardFragment.initInterstitial();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void resetPost() {
        try {
            if (tabsPagerAdapter != null && tabsPagerAdapter.postFragment != null)
                tabsPagerAdapter.postFragment.resetPost();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the current login status again on the profile page when it exists.
     */
    private void resetMy() {
        if (tabsPagerAdapter != null && tabsPagerAdapter.myFragment != null) {
            tabsPagerAdapter.myFragment.setLoginedStatus();
        }
    }

    /**
     * The hardware menu key opens the drawer and is consumed even when the drawer is already open.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:// 設定鍵
                if (!mDrawerLayout.isDrawerOpen(mDrawerList)) {
                    mDrawerLayout.openDrawer(mDrawerList);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * While ALERT_SET is on and FIRST_LOGIN_BEFORE_SERVEN_DAYS is set, Back shows the exit dialog
     * instead of leaving; the dialog is kept in the dialog field.
     */
    public void onBackPressed() {
        if(C.SP(context).getBoolean("ALERT_SET",true)
                && C.A(context).FIRST_LOGIN_BEFORE_SERVEN_DAYS){
            dialog = HDialog.getAlertDialog(context);
            dialog.show();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Whatever success holds, both the post and profile pages are refreshed.
     */
    @Override
    public void onLoaded(int success) {
        resetPost();
        resetMy();
    }

    /**
     * Only a positive result changes state: SUBSCRIBE is set on the application object and the ad
     * view is removed; false leaves both as they were.
     */
    @Override
    public void onBilling3CheckSubscribe(boolean isSubscribe) {
        Log.e("MM", "Main onBilling3CheckSubscribe isSubscribe = " + isSubscribe);
        if (isSubscribe) {
            ((GlobalVar) getApplicationContext()).SUBSCRIBE = true;
            if(ad!=null)
                ad.removeAdView();
        }
    }

    /**
     * Debug logging that prints only while debug is true.
     */
    private void DEV(String msg){
        if(debug)
            Log.e("Main", msg);
    }
}
