/*
 * Shows the offers of one store or convenience-store chain, or a product comparison list, as a
 * scrolling column of image or text rows that are built on the main thread from messages. run()
 * picks a data address on a background thread and fetches it with Ion or Volley. handleGetData
 * then parses it on another thread into listHtml, which holds ItemData for dining stores and
 * ItemCVS otherwise, as isCVS() decides. setUI starts one LoadImgThread per row, and HandlerData
 * turns each returned bitmap or text into a row, then adds ads, comment blocks, the official-site
 * button and progress. The isFinish and isLoading flags let a new search or category cancel the
 * running pass. Images are kept as temp files, and the scroll listener loads or releases them as
 * rows enter or leave the viewport.
 */
package chiu.hyatt.diningofferstw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import chiu.hyatt.diningofferstw.data.HProvider;
import chiu.hyatt.diningofferstw.dialog.CouponCommentDialog;
import chiu.hyatt.diningofferstw.dialog.LoginDialog;
import chiu.hyatt.diningofferstw.dialog.SelectDialogCategory;
import chiu.hyatt.diningofferstw.face.OnCouponComment;
import chiu.hyatt.diningofferstw.face.OnLogin;
import chiu.hyatt.diningofferstw.item.ItemCVS;
import chiu.hyatt.diningofferstw.item.ItemCouponComment;
import chiu.hyatt.diningofferstw.item.ItemCouponComments;
import chiu.hyatt.diningofferstw.item.ItemData;
import chiu.hyatt.diningofferstw.item.ItemIFind;
import chiu.hyatt.diningofferstw.item.ItemIFindItem;
import chiu.hyatt.diningofferstw.item.ItemIFindSubject;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.AES;
import chiu.hyatt.diningofferstw.model.AnalysisData;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.FormatCVSData;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.model.LoadImgThread;
import chiu.hyatt.diningofferstw.model.UTF8StringRequest;
import chiu.hyatt.diningofferstw.ui.AD;
import chiu.hyatt.diningofferstw.ui.PB;
import chiu.hyatt.diningofferstw.ui.SearchBar;
import chiu.hyatt.diningofferstw.ui.UI;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class StoreActivity extends BaseAppCompatActivity implements Runnable, OnCouponComment, OnLogin, SelectDialogCategory.OnSelectDialogCategoryListener {
    /**
     * Created only for the comparison-list address and null on every other screen, so its
     * callbacks and OnSelectDialogCategory assume that mode.
     */
    private SearchBar sb;
    /**
     * Country code read from shared preferences, defaulting to "TW"; it picks the ad method and
     * the comment label order, and it is sent with comment requests.
     */
    private String country = "";
    /**
     * llMain is the column of rows inside the scroll view; llMsg is a full-size overlay that
     * replaces the list with one centered message.
     */
    private LinearLayout llMain, llMsg;
    private ScrollView sv;
    private ProgressBar loadingView;
    /**
     * url comes from the intent and selects the mode in many checks; urlSubject is non-empty only
     * while a comparison category is shown; title is the action bar text.
     */
    private String url = "", urlSubject = "", title = "";
    /**
     * Every image view created so far, paired with its row index; the scroll listener walks this
     * list to load or release images.
     */
    private List<ItemIV> listIV = new ArrayList<>();
    /**
     * Offers saved earlier, read from the provider in initData and used to mark rows that are
     * already collected.
     */
    private List<ItemData> listSave = new ArrayList<>();
    /**
     * Rows of the current pass: ItemData for dining stores, ItemCVS in CVS or comparison mode.
     * Each parse assigns a new list rather than clearing the old one, and row views find their
     * entry through the index in their tags.
     */
    private List<Object> listHtml = new ArrayList<>();
    /**
     * Each restart gives the new pass its own handler, so the image threads of the old pass post to
     * one that drops what it gets.
     */
    private volatile HandlerData handlerData;
    private HandlerOfficial handlerOfficial;
    /**
     * The screen's Volley queue, made on first use and stopped in onDestroy.
     */
    private volatile RequestQueue queue;
    /**
     * Every ad created by this screen, kept so that onDestroy can destroy each one.
     */
    private List<AD> listAD = new ArrayList<>();
    /**
     * type 0 is a dining store looked up by sid, and type 1 always makes isCVS() true; the screen
     * sizes are cached in initUI for image scaling and the collect animation.
     */
    private int type = 0,
            screenWidth = 0,
            screenHeight = 0;
    private ItemStore itemStore = null;
    /**
     * Last scroll offset, written by the scroll listener and read by setImageView to decide
     * whether a new image is drawn at once.
     */
    private int scrollY = 0;
    /**
     * isFinish cancels work: setUI's loop stops and HandlerData drops messages while it is true.
     * isLoading is true while setUI dispatches rows, so a restart waits on it. isError keeps the
     * 24 second timeout from replacing an error message.
     */
    private boolean isFinish = false, isLoading = false, isError = false;
    private PB pb;
    /**
     * Data file name that is stripped from url to get the store's base folder; that folder
     * prefixes image names and is the address of the official-page request.
     */
    private static final String fileNameData = "data2.js";
    /**
     * adViewCount counts the ads already in llMain so that the ad schedule counts only content
     * rows; splitCount is recomputed in setUI.
     */
    int adViewCount = 0,
        splitCount = 2;
    /**
     * itemIFind holds the parsed main comparison list and supplies the categories;
     * itemIFindSubject holds the list of the chosen category and takes priority over itemIFind
     * when set.
     */
    private ItemIFind itemIFind, itemIFindSubject;
    /**
     * Built on the first category click and reused afterwards, with resetOption called before each
     * later show.
     */
    private SelectDialogCategory selectDialogCategory;
    /**
     * Turns DEV logging on.
     */
    boolean debug = false;
    Menu menu;
    /**
     * Comment containers of dining rows, each tagged with its ItemData and matched to server
     * comment groups by file name.
     */
    private List<LinearLayout> listLLComments;
    /**
     * Last comment list from the server; it stays null until the first successful fetch, and
     * setComments does nothing while it is null.
     */
    private List<ItemCouponComments> listCouponComments;
    /**
     * The order matters: initData sets url, type and itemStore, which initUI reads for the search
     * bar and scroll logic, before the background thread in run() starts loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MM", "onCreate view store");
        C.initImageLoader(context);
        initData();
        initUI();
        FireBase.selectContent(context, "onCreate", "view store");
        // run() executes on this new thread, so choosing the address and starting the fetch stay
        // off the main thread.
        new Thread(this).start();
        // After 24 seconds, if no row was added and no error message is shown, the no-coupon
        // message replaces the spinner; an unknown CVS address that returns without calling setUI
        // ends up here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (llMain.getChildCount() == 0 && !isError) {
                    pb.showFinish();
                    handlerData.sendMessage(handlerData.obtainMessage(1, 0, 0, Lang.getString(context, R.string.label_no_coupon_now)));
                }
            }
        }, 1000 * 24);
        // Pads the bottom of the root by the navigation bar height so the last rows are not hidden
        // behind it; the insets are returned unconsumed so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(this.rlMain, (v, insets) -> {
            int naviHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), naviHeight);
            return insets;
        });
    }

    /**
     * Reads the intent and preferences into fields. For type 0 it loads the saved offers and finds
     * the store in the app-wide STORE_DATA by sid, and it finishes the activity when no store
     * matches. Other types take only the title from the intent. When a store is found, its
     * official link is cleared and requested again.
     */
    private void initData() {
        country = C.SP(context).getString("COUNTRY", "TW");
        listLLComments = new ArrayList<LinearLayout>();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getInt("type", 0);
            url = bundle.getString("url", "");
        }
        // Later code calls url.equals and url.endsWith without null checks, so a null extra is
        // turned into "".
        if (url == null) {
            url = "";
        }
        listIV = new ArrayList<>();
        if (type == 0) {
            listSave = new ArrayList<>();
            // get save data from provider
            try {
                String[] mProjection = {"sid", "storeTitle", "storeUrl", "sDate", "eDate", "content", "fileName", "activityUrl"};
                Cursor cur = getContentResolver().query(HProvider.CONTENT_SAVE_URI, mProjection, null, null, null);
                // Columns are read in projection order, so indexes 0 to 7 give sid, storeTitle,
                // storeUrl, sDate, eDate, content, fileName and activityUrl, matching the ItemData
                // constructor order.
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    do {
                        listSave.add(new ItemData(cur.getString(0), cur.getString(1), cur.getString(2),
                                cur.getString(3), cur.getString(4), cur.getString(5), cur.getString(6),
                                cur.getString(7)));
                    } while (cur.moveToNext());
                }
                if (cur != null) {
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bundle != null) {
                String sid = bundle.getString("sid", "");
                Log.e("MM", "storeA initData bundle sid = " + sid);
                // Linear search by sid in which the first match wins; its title becomes the action
                // bar title.
                for (ItemStore store : ((GlobalVar) getApplicationContext()).STORE_DATA) {
                    if (sid.equals(store.sid)) {
                        itemStore = store;
                        title = store.title;
                        break;
                    }
                }
                // finish() sets isFinish, so later handler messages are dropped, but onCreate
                // still goes on to initUI.
                if (itemStore == null) {
                    Log.e("MM", "finish xxx");
                    finish();
                }
            }
        } else {
            if (bundle != null) {
                title = bundle.getString("title");
            }
        }
        try {
            // officialUrl is reset to "", so the official menu item stays hidden until
            // getOfficialLink finds a link.
            if (itemStore != null && itemStore.sid != null) {
                itemStore.officialUrl = "";
                getOfficialLink();
            }
        } catch (NumberFormatException e) {
            Log.e("MM", "NumberFormatException " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the views inside rlContainer: a vertical layout holding the optional search bar and
     * the scroll view, the message overlay, a centered spinner, and the thin progress bar added
     * last. The scroll view stays hidden until the first row message reaches HandlerData.
     */
    private void initUI() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        // Both handlers are bound to the looper of the thread running onCreate, which is the main
        // thread; background threads post rows and menu updates through them.
        handlerData = new HandlerData(Looper.myLooper());
        handlerOfficial = new HandlerOfficial(Looper.myLooper());
        setActionBarAlignLeft((title == null ? "" : title).replace("ˍ", " "));
        llMain = UI.getVerticalLayout(context);
        // Children cannot take focus, so adding rows does not make the scroll view jump to a
        // focused child.
        llMain.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout ll = UI.getVerticalLayout(context);
        this.rlContainer.addView(ll, UI.MPMP);
        llMsg = UI.getVerticalLayout(context);
        this.rlContainer.addView(llMsg, UI.MPMP);
        llMsg.setVisibility(View.GONE);
        // set search bar
        if (url != null && url.equals(getString(R.string.config_3098_base))) {
            setSearchBar(ll);
        }
        sv = new ScrollView(context);
        sv.setFillViewport(true);
        sv.setSmoothScrollingEnabled(true);
        sv.addView(llMain, UI.MPMP);
        ll.addView(sv, UI.MPMP);
        sv.setVisibility(View.GONE);

        loadingView = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        loadingView.setIndeterminate(true);
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(C.getDP(80), C.getDP(60));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.rlContainer.addView(loadingView, params);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.bringToFront();
        rlContainer.setVisibility(View.VISIBLE);
        // Lazy image loader. It turns each image into its row's position in llMain and tests that
        // position against the viewport from scrollY to scrollY plus height. A visible row with no
        // drawable loads its cached temp_show_file{index}.jpg through Glide. A row out of view
        // that still has a drawable is cleared to free memory.
        sv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                scrollY = sv.getScrollY();
                int height = sv.getHeight();
                View view;
                if (height > 0) {
                    float yPos1 = scrollY;
                    float yPos2 = scrollY + height;
                    for (ItemIV iv : listIV) {
                        // Images whose row was never attached, such as comparison rows with no
                        // matching item, have no parent and are skipped.
                        if (iv.iv != null && iv.iv.getParent() != null) {
                            view = (View) iv.iv.getParent();
                            // The loop climbs to the row layout, whose Y is relative to llMain. In
                            // comparison rows the image sits directly in llContent, one step below
                            // the row; in other rows it sits in a RelativeLayout inside llContent,
                            // two steps below.
                            if (view.getParent() != null && view.getParent().getParent() != null) {
                                if (url.equals(getString(R.string.config_3098_base))) {
                                    view = (View) view.getParent();
                                } else {
                                    view = (View) view.getParent().getParent();
                                }
                            }
                            // The bottom is taken from the image height, not the row height, so
                            // the test covers the picture area.
                            float y1 = view.getY();
                            float y2 = y1 + iv.iv.getHeight();
                            // The four cases are fully inside, crossing the top edge, crossing the
                            // bottom edge, and covering the whole viewport. Example: with a
                            // viewport from 1000 to 2000, a row at y1 900 with image height 300
                            // ends at 1200, so the second case holds and the image loads.
                            if ((y1 >= yPos1 && y2 <= yPos2)
                                || (y1 <= yPos1 && y2 <= yPos2 && y2 > yPos1)
                                || (y1 >= yPos1 && y2 >= yPos2 && y1 < yPos2)
                                || (y1 <= yPos1 && y2 >= yPos2)) {
                                if (iv.iv.getDrawable() == null) {
                                    // Only the scaled file written by setImageView is used; if it
                                    // does not exist, the view stays empty.
                                    File file = C.getOutputMediaFile("temp_show_file" + iv.index + ".jpg", context);
                                    if (file != null && file.exists()) {
                                        if (!isFinishing() && !isDestroyed()) {
                                            Glide.with(context).load(file).into(iv.iv);
                                        }
                                    }
                                }
                            } else {
                                if (iv.iv.getDrawable() != null) {
                                    if (!isFinishing() && !isDestroyed()) {
                                        Glide.with(context).clear(iv.iv);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        setProgressBarStyle();
    }

    /**
     * Adds the search bar with three callbacks. The first leaves a category: it clears the subject
     * state and the rows, then, on a background thread, cancels any running setUI pass, rebuilds
     * listHtml from the main itemIFind and runs setUI again. The second opens the category dialog.
     * The third only shows the back button, once the main list is parsed.
     */
    private void setSearchBar(LinearLayout llContainer) {
        sb = new SearchBar(context, search -> {
            urlSubject = "";
            itemIFindSubject = null;
            sb.setBtnBackVisible(false);
            sb.setBtnCategoryText("搜尋分類");
            llMain.removeAllViews();
            // Setting isFinish makes setUI stop at its next row and HandlerData drop late
            // messages. The loop polls isLoading every 100 ms until the old pass returns, then
            // gives the new pass its own handler, so late images of the old one are dropped, and
            // clears isFinish before the new pass.
            new Thread(() -> {
                isFinish = true;
                while (isLoading) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                handlerData = new HandlerData(Looper.getMainLooper());
                isFinish = false;
                resetItemIFind(itemIFind);
                setUI();
            }).start();
        }, click -> {
            // Before the first comparison list is parsed there are no categories, so the click
            // does nothing.
            if (itemIFind == null) {
                return;
            }
            sb.setBtnBackVisible(true);
            // The cast holds because this activity implements OnSelectDialogCategoryListener, and
            // the choice arrives in OnSelectDialogCategory.
            if (selectDialogCategory == null) {
                selectDialogCategory = new SelectDialogCategory((Activity) context, (SelectDialogCategory.OnSelectDialogCategoryListener) context, itemIFind.listIFindCategory, new String[]{"取消"}, 0);
            } else {
                selectDialogCategory.resetOption();
            }
            selectDialogCategory.show();
        }, search -> {
            // click search; like the category click it does nothing before the first comparison
            // list is parsed, as back would then have no list to go back to
            Log.e("MM", "search bar click search");
            if (itemIFind == null) {
                return;
            }
            sb.setBtnBackVisible(true);
        });
        llContainer.addView(sb, UI.MPWC);
    }

    /**
     * Adds a 5 dp horizontal bar last to rlContainer and brings it to the front so it draws over
     * the rows; setUI sets its maximum and HandlerData advances it.
     */
    private void setProgressBarStyle() {
        pb = new PB(new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal));
        rlContainer.addView(pb.pb, ViewGroup.LayoutParams.MATCH_PARENT, C.getDP(5));
        if (pb != null) {
            pb.pb.bringToFront();
            pb.showStart();
        }
    }

    /**
     * Destroys every ad created by getAdView or getAdViewLarge and stops the Volley queue before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        Log.e("MM", "store onDestroy listAD size = " + listAD.size());
        for (AD ad :
                listAD) {
            if (ad != null) {
                Log.e("MM", "store onDestroy ad onDestroy");
                ad.onDestroy();
            }
        }
        if (queue != null) {
            queue.stop();
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * Sets isFinish first, so pending handler messages and a running setUI loop stop adding views.
     * It then drops image drawables, removes the decor view's content and deletes the scaled temp
     * images for indexes 0 to 30 before the base finish.
     */
    @Override
    public void finish() {
        isFinish = true;
        for (int i = 0; i < listIV.size(); i++) {
            listIV.get(i).iv.setImageDrawable(null);
        }
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        // delete temp files
        for (int i = 0; i <= 30; i++) {
            C.deleteImage("temp_show_file" + i + ".jpg", context);
        }
        System.gc();
        super.finish();
    }

    /**
     * Rebuilds both action items on each call. The official item shows only for a type 0 store
     * with a known officialUrl. The search item is hidden for sids strictly between 3050 and 3100;
     * because && binds tighter than ||, each later clause is true only for exactly 3270, 3650 or
     * 4650. A non-numeric sid is logged and the item keeps its default visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        menu.clear();
        menu.add(0, R.id.item_official, 0, Lang.getString(context, R.string.item_official)).setIcon(R.drawable.ic_menu_home);
        menu.add(0, R.id.item_search, 0, Lang.getString(context, R.string.item_search)).setIcon(R.drawable.ic_menu_pin);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Items are told apart by their localized titles, so these checks and the menu.add
            // calls must use the same Lang strings.
            if (item.getTitle().toString().equals(Lang.getString(context, R.string.item_official))) {
                item.setVisible(type == 0 && itemStore != null && !itemStore.officialUrl.equals(""));
            } else if (item.getTitle().toString().equals(Lang.getString(context, R.string.item_search))) {
                if (itemStore != null) {
                    try {
                        int iSid = Integer.parseInt(itemStore.sid);
                        if ((iSid > 3050 && iSid < 3100)
                            || iSid == 3270 && iSid < 3300
                            || iSid == 3650 && iSid < 3700
                            || iSid == 4650 && iSid < 4700
                        ) {
                            item.setVisible(false);
                        } else {
                            item.setVisible(true);
                        }
                    } catch (NumberFormatException e) {
                        Log.e("MM", "NumberFormatException itemStore.sid " + itemStore.sid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Any id other than the two action items, such as the home button, closes the screen through
     * the overridden finish.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.item_official:
                if (itemStore != null) {
                    C.goWeb(context, itemStore.title + " " + Lang.getString(context, R.string.item_official), itemStore.officialUrl);
                }
                break;
            case R.id.item_search:
                // One store title maps to a fixed search text; every other title goes to the map
                // search with "ˍ" replaced by spaces.
                if (title.equals(Lang.getString(context, R.string.store_hilifecard))) {
                    C.openMap(context,"萊爾富");
                } else {
                    C.openMap(context, title.replace("ˍ", " "));
                }
                break;
            default:
                finish();
                break;
        }
        return true;
    }

    /**
     * Fetches the store's base page, which is url without the data file name, takes the href of
     * the first link inside the element with id officialUrl, and stores it on itemStore.
     * HandlerOfficial then rebuilds the menu on the main thread so the official item can appear.
     * Both the queue cache and the request cache are off, so each visit asks the server again.
     * Network errors are only logged.
     */
    private void getOfficialLink() {
        RequestQueue queue = getQueue();
        queue.getCache().clear();
        UTF8StringRequest request = new UTF8StringRequest(Method.GET, C.getSSLFixUrl(url.replace(fileNameData, "")), response -> {
            try {
                Document doc = Jsoup.parse(response);
                Element content = doc.body();
                Elements eles = content.select("#officialUrl");
                if (eles != null) {
                    // A missing element, a missing link or an empty href leaves officialUrl as "",
                    // which keeps the menu item hidden.
                    if (eles.size() > 0) {
                        eles = eles.get(0).select("a");
                        if (eles.size() > 0) {
                            String offUrl = eles.get(0).attr("href");
                            if (offUrl.length() > 0) {
                                if (itemStore != null) {
                                    itemStore.officialUrl = offUrl;
                                    handlerOfficial.sendMessage(handlerOfficial.obtainMessage());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> Log.e("MM", "VOLLEY error = " + error.getMessage())) {
            // Sends a fixed desktop browser User-Agent header with this request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36");
                return params;
            }
        };
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Runs on the thread started in onCreate. Known convenience-store address suffixes map to a
     * data2.js path under a base from C.getRandomUrl; for example, an address ending with the
     * config_cvs_711_base string becomes that base plus "ads/TW711/data2.js". The mapped address
     * is fetched with Volley only in CVS mode, and other screens fetch the unchanged url with Ion.
     */
    @Override
    public void run() {
        String urlGet = url;
        if (urlGet.endsWith(getString(R.string.config_cvs_711_base))) {
            urlGet = C.getRandomUrl(context) + "ads/TW711/data2.js";
        } else if (urlGet.endsWith(getString(R.string.config_cvs_family_base))) {
            urlGet = C.getRandomUrl(context) + "ads/TWFamily/data2.js";
        } else if (urlGet.endsWith(getString(R.string.config_cvs_ok_base))) {
            urlGet = C.getRandomUrl(context) + "ads/TWOk/data2.js";
        } else if (urlGet.endsWith(getString(R.string.config_cvs_hilife_base))) {
            urlGet = C.getRandomUrl(context) + "ads/TWHilife/data2.js";
        } else if (urlGet.endsWith(getString(R.string.config_cvs_3301_base))) {
            urlGet = C.getRandomUrl(context) + "ads/JP711/data2.js";
        } else if (urlGet.endsWith(getString(R.string.config_cvs_3302_base))) {
            urlGet = C.getRandomUrl(context) + "ads/JPFamily/data2.js";
        } else if (urlGet.endsWith(getString(R.string.config_cvs_3303_base))) {
            urlGet = C.getRandomUrl(context) + "ads/JPLAWSON/data2.js";
        } else if (urlGet.endsWith(getString(R.string.config_cvs_3304_base))) {
            urlGet = C.getRandomUrl(context) + "ads/JPMiniStop/data2.js";
        } else if (urlGet.endsWith(getString(R.string.config_cvs_3701_base))) {
            urlGet = C.getRandomUrl(context) + "ads/HK711/data2.js";
        }
        if (isCVS()) {
            getDataByVolley(urlGet);
        } else {
            getDataByIon(url);
        }
    }

    /**
     * Success needs no error, a result and HTTP status 200. Anything else, including an exception
     * while building the request, shows the no-coupon message. The body is read as UTF-8, and
     * noCache skips Ion's cache.
     */
    private void getDataByIon(String urlGet) {
        try {
            Builders.Any.B b = Ion.with(context)
                    .load(C.getSSLFixUrl(urlGet))
                    .noCache();
            b.asString(Charsets.UTF_8)
                    .withResponse()
                    .setCallback((e, result) -> {
                        if (e == null && result != null && result.getHeaders().code() == 200) {
                            String data = result.getResult();
                            handleGetData(data);
                        } else {
                            handlerData.sendMessage(handlerData.obtainMessage(1, 0, 0, Lang.getString(context, R.string.label_no_coupon_now)));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            handlerData.sendMessage(handlerData.obtainMessage(1, 0, 0, Lang.getString(context, R.string.label_no_coupon_now)));
        }
    }

    /**
     * The screen's Volley queue, made on first use by getOfficialLink (UI thread) or getDataByVolley
     * (a background thread), once.
     */
    private synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        return queue;
    }

    /**
     * Used for CVS data and comparison categories. Volley delivers the response on the main
     * thread, and handleGetData moves the parsing to a new thread. A network error shows the
     * no-coupon message; an exception while building the request is only logged.
     */
    private  void getDataByVolley(String urlGet) {
        try {
            UTF8StringRequest request = new UTF8StringRequest(Method.GET, urlGet, response -> handleGetData(response), error -> {
                Log.e("MM", "VOLLEY error = " + error.getMessage());
                handlerData.sendMessage(handlerData.obtainMessage(1, 0, 0, Lang.getString(context, R.string.label_no_coupon_now)));
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36");
                    return params;
                }
            };
            getQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or blank body shows the no-coupon message at once. Otherwise a new thread parses it:
     * CVS text is passed on unchanged, while dining data must first AES-decrypt to a non-blank
     * string. A failed or empty decryption, or any exception, ends with the no-coupon message.
     */
    private void handleGetData(String data) {
        DEV("handleGetData data len = " + (data == null ? "null":data.length()));
        try {
            if (data == null || data.trim().equals("")) {
                // 無折扣訊息
                handlerData.sendMessage(handlerData.obtainMessage(1, 0, 0, Lang.getString(context, R.string.label_no_coupon_now)));
            } else {
                new Thread(() -> {
                    if (isCVS()) {// cvs store, coupon
                        analysisCVSData(data);
                    } else {
                        try {
                            String decrypted = AES.decrypt(data);
                            if (decrypted != null && !decrypted.trim().equals("")) {
                                analysisStoreData(decrypted);
                            } else {
                                DEV("Decryption failed or empty for: " + title);
                                handlerData.sendMessage(handlerData.obtainMessage(1, 0, 0, Lang.getString(context, R.string.label_no_coupon_now)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handlerData.sendMessage(handlerData.obtainMessage(1, 0, 0, Lang.getString(context, R.string.label_no_coupon_now)));
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            handlerData.sendMessage(handlerData.obtainMessage(1, 0, 0, Lang.getString(context, R.string.label_no_coupon_now)));
        }
    }

    /**
     * Builds listHtml from the decrypted data, one ItemData per offer, then calls setUI on the
     * same parsing thread. Each row carries the store's sid and title, the base folder as
     * storeUrl, and a save flag of 1 when a saved offer matches sid, title, both dates and file
     * name. Offers without a file name are never marked as saved. Nothing is built when no store
     * was resolved.
     */
    private void analysisStoreData(String jsonData) {
        if (itemStore == null) {
            return;
        }
        listHtml = new ArrayList<>();
        for (ItemData item1 : AnalysisData.analysisStoreData(jsonData)) {
            int save = 0;
            if (item1.fileName.length() > 0) {
                for (ItemData item2 : listSave) {
                    if (itemStore.sid.equals(item2.sid) && itemStore.title.equals(item2.storeTitle) && item1.sDate.equals(item2.sDate) && item1.eDate.equals(item2.eDate) && item1.fileName.equals(item2.fileName)) {
                        save = 1;
                        break;
                    }
                }
            }
            listHtml.add(new ItemData(
                    itemStore.sid
                    , itemStore.title
                    , url.replace(fileNameData, "")
                    , item1.sDate
                    , item1.eDate
                    , item1.content
                    , item1.fileName
                    , item1.activityUrl
                    , save
                    , item1.canComment
            ));
        }
        setUI();
    }

    /**
     * Chooses the parser. Known chain titles or exact config_cvs addresses go through
     * FormatCVSData, which yields ItemCVS rows, and the comparison address goes through
     * setItemIFind. An unknown address returns without calling setUI, which leaves the 24 second
     * timer in onCreate to show the no-coupon message. Exceptions are only logged.
     */
    private void analysisCVSData(String data) {
        try {
            listHtml = new ArrayList<>();
            if (title.equals(Lang.getString(context, R.string.store_711))
                    || title.equals(Lang.getString(context, R.string.store_family))
                    || title.equals(Lang.getString(context, R.string.store_ok))
                    || title.equals(Lang.getString(context, R.string.store_hilifecard))
                    || url.equals(getString(R.string.config_cvs_3301_base))
                    || url.equals(getString(R.string.config_cvs_3302_base))
                    || url.equals(getString(R.string.config_cvs_3303_base))
                    || url.equals(getString(R.string.config_cvs_3304_base))
                    || url.equals(getString(R.string.config_cvs_3701_base))
            ) {// cvs store, coupon
                listHtml = FormatCVSData.formatData2Encrypt(data);
            } else if (url.equals(getString(R.string.config_3098_base))) {// comparison
                Log.e("MM", "xxxx");
                setItemIFind(data);
            } else {
                Log.e("Store", "analysisCVSData unknown url");
                return;
            }
            setUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the comparison JSON with Jackson into ItemIFind. While urlSubject is set, the result
     * is a category list and goes into itemIFindSubject; otherwise it replaces the main list,
     * whose categories feed the dialog. A parse error leaves listHtml as the empty list from
     * analysisCVSData, so setUI shows the no-coupon message.
     */
    private void setItemIFind(String data) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            Log.e("MM", "xx1");
            if (urlSubject.length() > 0) {
                itemIFindSubject = mapper.readValue(data, ItemIFind.class);
                resetItemIFind(itemIFindSubject);
                Log.e("MM", "xx12 " + itemIFindSubject.listIFindItem.size());
            } else {
                Log.e("MM", "xx123 ");
                itemIFind = mapper.readValue(data, ItemIFind.class);
                resetItemIFind(itemIFind);
                Log.e("MM", "xx1234 " + itemIFind.listIFindItem.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each comparison item into an ItemCVS so setUI can treat it like a coupon: name fills
     * both title and content, dateStart the date, url the link and urlPic the image.
     * setImageViewContentComparsion later finds the source item again by image and link. The
     * parameter hides the field of the same name, so either list can be passed.
     */
    private void resetItemIFind(ItemIFind itemIFind) {
        ItemCVS itemCVS;
        listHtml = new ArrayList<>();
        List<ItemIFindItem> list = itemIFind.listIFindItem;
        for (int i = 0; i < list.size(); i++) {
            ItemIFindItem itemIFindItem = list.get(i);
            try {
                itemCVS = new ItemCVS();
                itemCVS.title = itemIFindItem.name;
                itemCVS.date = itemIFindItem.dateStart;
                itemCVS.content = itemIFindItem.name;
                itemCVS.link = itemIFindItem.url;
                itemCVS.image = itemIFindItem.urlPic;
                listHtml.add(itemCVS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches every row of listHtml: a row with an image starts a LoadImgThread, and a row
     * without one posts a what-3 text message carrying the row index. It runs on background
     * threads, sets isLoading while dispatching and stops early when isFinish is set, so a restart
     * can wait for it. Rows reach llMain in the order their messages arrive, which need not be
     * index order. An empty list posts the no-coupon message.
     */
    private void setUI() {
        // Both branches call getSplitCount, so splitCount comes out the same for every type.
        if (type == 1 && title.equals(Lang.getString(context, R.string.store_hilifecard))) {
            splitCount = getSplitCount();
        } else {
            splitCount = getSplitCount();
        }
        int size = listHtml.size();
        // set comments
        if (!isCVS()) {
            if (listHtml.size() > 0) {
                getComments();
            }
        }
        if (size > 0) {
            isLoading = true;
            if (pb != null) {
                // The bar's maximum is the row count, and HandlerData sets its progress from
                // llMain's child count.
                pb.pb.setMax(size);
            }
            for (int i = 0; i < size; i++) {
                if (isFinish) {
                    isLoading = false;
                    return;
                }
                if (isCVS()) {// cvs store, coupon
                    ItemCVS item = (ItemCVS) listHtml.get(i);
                    // Image paths are normalized: a relative path such as "img/a.jpg" becomes
                    // "/img/a.jpg" and is appended to url with "%2d" turned into "-", while a path
                    // containing "http" is used as is.
                    if (!item.image.equals("")) {
                        if (!item.image.startsWith("http") &&
                                !item.image.startsWith("/")) {
                            item.image = "/" + item.image;
                        }
                        String urlImage = item.image.contains("http") ? item.image : url.replace("%2d", "-") + item.image;
                        // The arguments 2, i and the saved flag line up with the what, arg1 and
                        // arg2 that HandlerData case 2 and setImageViewFunction read; CVS rows
                        // always pass 0 as not saved.
                        new LoadImgThread(context, C.getSSLFixUrl(urlImage), 2, i, 0, handlerData).start();
                    } else {
                        handlerData.sendMessage(handlerData.obtainMessage(3, i, 0, item.content));
                    }
                } else {// dining offer
                    // Non-CVS rows are built only for type 0; for other types no message is posted
                    // for the row.
                    if (type == 0) {
                        ItemData item = (ItemData) listHtml.get(i);
                        if (!item.fileName.equals("")) {
                            String urlImage = item.storeUrl + item.fileName;
                            new LoadImgThread(context, C.getSSLFixUrl(urlImage), 2, i, item.save, handlerData).start();
                        } else {
                            handlerData.sendMessage(handlerData.obtainMessage(3, i, 0, item.content));
                        }
                    }
                }
            }
            // Cleared once every row is dispatched; the image threads may still be running and
            // posting afterwards.
            isLoading = false;
        } else {
            handlerData.sendMessage(handlerData.obtainMessage(1, 0, 0, Lang.getString(context, R.string.label_no_coupon_now)));
        }
    }

    /**
     * POSTs the country and store sid to the comment service without caching. A 200 reply longer
     * than 4 characters is AES-decrypted, parsed by Jackson into per-image comment groups and
     * applied by setComments. Any other reply, or a decryption or parse error, leaves
     * listCouponComments unchanged.
     */
    private void getComments() {
        if (itemStore != null && itemStore.sid != null) {
            String commentsUrl = getString(R.string.config_post_base) + "/a/couponComments?country=" + country + "&ids=" + itemStore.sid;
            Builders.Any.B b = Ion.with(context)
                    .load("POST", commentsUrl)
                    .noCache();
            b.asString(Charsets.UTF_8)
                    .withResponse()
                    .setCallback((e, result) -> {
                        if (result != null && result.getHeaders().code() == 200 && result.getResult().length() > 4) {
                            try {
                                String decrypted = AES.decrypt(result.getResult());
                                ObjectMapper mapper = new ObjectMapper();
                                listCouponComments = mapper.readValue(decrypted, new TypeReference<List<ItemCouponComments>>() { });
                                setComments();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Applies every comment group to the rows that exist now. It runs after each fetch and again
     * after each image row is built, because rows appear one by one and a group whose row was
     * missing is attached on a later call.
     */
    private void setComments() {
        if (listLLComments != null && listCouponComments != null) {
            for (int i = 0; i < listCouponComments.size(); i++) {
                ItemCouponComments comments = listCouponComments.get(i);
                if (comments != null) {
                    setUIComments(comments);
                }
            }
        }
    }

    /**
     * Finds the first comment container whose ItemData file name equals the group's pic, and fills
     * it only while it is empty, so repeated setComments calls never add a second copy. It adds a
     * like and dislike summary, a total label when there are more than 5 comments, a click that
     * opens the full list, and then each comment with status 1 from last to first.
     */
    private void setUIComments(ItemCouponComments comments) {
        for (LinearLayout llComment : listLLComments) {
            ItemData itemData = (ItemData) llComment.getTag();
            if (comments.pic.equals(itemData.fileName)) {
                if (llComment.getChildCount() <= 0) {// not yet add comments
                    LinearLayout ll = new LinearLayout(context);
                    String summary = "";
                    // Zero counts are left out. With 3 likes and 0 dislikes the summary is "3 ",
                    // the like label and a space; with both counts zero no summary view is added.
                    if (comments.countLike > 0) {
                        summary += comments.countLike + " " + Lang.getString(context, R.string.label_comment_like) + " ";
                    }
                    if (comments.countDislike > 0) {
                        summary += comments.countDislike + " " + Lang.getString(context, R.string.label_comment_dislike) + " ";
                    }
                    if (summary.length() > 0) {
                        TextView tv = UI.getTextView(context, summary, 14
                                , Color.BLACK
                                , Gravity.START
                                , new int[]{5, 5, 5, 5});
                        ll.addView(tv, UI.WCWC);
                    }
                    // The Japanese wording puts the count between two labels, and other countries
                    // put the number first.
                    if (comments.count > 5) {
                        if (country.equals("JP")) {
                            ll.addView(UI.getTextView(context
                                            , Lang.getString(context, R.string.label_comments)
                                                    + comments.count + Lang.getString(context, R.string.label_comments_count), 14, Color.BLACK, Gravity.END),
                                    new ActionBar.LayoutParams(
                                            ActionBar.LayoutParams.MATCH_PARENT,
                                            ActionBar.LayoutParams.WRAP_CONTENT,
                                            1
                                    ));
                        } else {
                            ll.addView(UI.getTextView(context, comments.count + " " + Lang.getString(context, R.string.label_comments), 14, Color.BLACK, Gravity.END),
                                    new ActionBar.LayoutParams(
                                            ActionBar.LayoutParams.MATCH_PARENT,
                                            ActionBar.LayoutParams.WRAP_CONTENT,
                                            1
                                    ));
                        }
                    }
                    // The intent carries sid, file name, start date and country, which identify
                    // this image's comments on the list screen.
                    llComment.setOnClickListener(null);
                    llComment.setOnClickListener(click -> {
                        Intent intent = new Intent(context, CouponCommentListActivity.class);
                        intent.putExtra("ids", itemData.sid);
                        intent.putExtra("pic", itemData.fileName);
                        intent.putExtra("sdate", itemData.sDate);
                        intent.putExtra("country", country);
                        startActivity(intent);
                    });
                    llComment.addView(ll, UI.MPWC);
                    // walk the comments in reverse order, showing only those with status 1
                    for (int i = comments.listComment.size() - 1; i >= 0; i--) {
                        ItemCouponComment item = comments.listComment.get(i);
                        if (item.status == 1) {
                            setUICommentPart(llComment, item.type, item.userName, item.content, item.userSex, false);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds one comment line as HTML: a colored word for type 0, type 1 or any other type, then
     * the user name in bold, colored by userSex ("0", "1", or grey for anything else), then the
     * text. Name and text are HTML-escaped before insertion, and String.valueOf turns a null into
     * "null" instead of throwing. With goPosition the scroll view moves to the new line.
     */
    private void setUICommentPart(LinearLayout ll, int type, String userName, String content, String userSex, boolean goPosition) {
        String colorUser = "#7f8c8d";
        if (userSex.equals("0")) {
            colorUser = "#e74c3c";
        } else if (userSex.equals("1")) {
            colorUser = "#3498db";
        }
        String desc = type == 0 ? Lang.getString(context, R.string.label_comment_fair)
                : type == 1 ? Lang.getString(context, R.string.label_comment_like)
                : Lang.getString(context, R.string.label_comment_dislike);
        String colorDesc = type == 0 ? "#264348" : type == 1 ? "#26C281" : "#6C7A89";
        TextView tvComment = UI.getTextView(context, C.getHtml("" +
                "<font color='" + colorDesc + "'>" + desc + "</font> " +
                "<b><font color='" + colorUser + "'>" + TextUtils.htmlEncode(String.valueOf(userName)) + "</font></b> " +
                "<font color='#333333'>" + TextUtils.htmlEncode(String.valueOf(content)) + "</font>"), 14, Color.BLACK, Gravity.START);
        ll.addView(tvComment, UI.MPWC);
        if (goPosition) {
            C.moveSVToView(sv, new View[]{ll, tvComment});
        }
    }

    /**
     * SelectDialogCategory
     */
    @Override
    public void OnSelectDialogCategory(int whichDialog, int whichGroup, int whichItem) {
        // Takes the chosen category from the main list by group and item, shows its name on the
        // button, clears the rows and builds urlSubject with the category id. A background thread
        // cancels the running pass, gives the new one its own handler and fetches the category
        // with Volley. The reply reaches setItemIFind through analysisCVSData and is stored in
        // itemIFindSubject because urlSubject is now set. An index outside the lists is caught
        // before anything changes.
        try {
            ItemIFindSubject item = itemIFind.listIFindCategory.get(whichGroup).listItemIFindSubject.get(whichItem);
            sb.setBtnCategoryText(item.name);
            llMain.removeAllViews();
            urlSubject = getString(R.string.config_ifind_base) + "/v1/items.php?page=1&page_size=20&member_code=YOUR_MEMBER_CODE&subject_id=" + item.id;
            new Thread(() -> {
                isFinish = true;
                while (isLoading) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                handlerData = new HandlerData(Looper.getMainLooper());
                isFinish = false;
                getDataByVolley(urlSubject);
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread and is where loader results become views. What 1 shows a message and
     * hides the list, 2 adds an image row from a Bitmap with arg1 as index and arg2 as saved flag,
     * 3 adds a plain text row, and 4 a highlighted one. After each message, progress is set to
     * llMain's child count, and the bar hides once that count reaches the row count.
     */
    private class HandlerData extends Handler {
        HandlerData(Looper l) {
            super(l);
        }
        @Override
        public void handleMessage(Message m) {
            // Messages from a cancelled or closing pass are dropped here, which is why restarts
            // set isFinish before they wait; those of a pass before the last restart come to a
            // handler that is no longer handlerData.
            if (isFinish || this != handlerData) {
                Log.e("MM", "HandlerData handleMessage return");
                return;
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            switch (m.what) {
                case 1:
                    // isError stops the 24 second timer from overwriting this message.
                    isError = true;
                    setLLMsg((String) m.obj);
                    if (sv != null) {
                        sv.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    if (llMsg != null) {
                        llMsg.setVisibility(View.GONE);
                    }
                    if (sv != null) {
                        sv.setVisibility(View.VISIBLE);
                    }
                    if (m.obj != null) {
                        try {
                            setImageView(m);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    if (llMsg != null) {
                        llMsg.setVisibility(View.GONE);
                    }
                    if (sv != null) {
                        sv.setVisibility(View.VISIBLE);
                    }
                    setHtmlTextView((String) m.obj, m.arg1, 0);
                    break;
                case 4:
                    if (llMsg != null) {
                        llMsg.setVisibility(View.GONE);
                    }
                    if (sv != null) {
                        sv.setVisibility(View.VISIBLE);
                    }
                    setHtmlTextView((String) m.obj, m.arg1, 1);
                    break;
            }
            int size = listHtml.size();
            if (pb != null) {
                if (pb.pb != null) {
                    pb.pb.setVisibility(View.VISIBLE);
                }
                if (llMain.getChildCount() < size) {
                    pb.pb.setProgress(llMain.getChildCount());
                } else {
                    pb.pb.setProgress(llMain.getChildCount());
                    pb.pb.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilds the menu after getOfficialLink finds a link, because onCreateOptionsMenu may
     * already have run while officialUrl was empty. The official item follows the same rule as in
     * onCreateOptionsMenu, but here the search item is hidden only for the sid strings "3095" to
     * "3099". Nothing happens if the menu has not been created; onCreateOptionsMenu reads the
     * stored link when it runs.
     */
    private class HandlerOfficial extends Handler {
        HandlerOfficial(Looper l) {
            super(l);
        }
        @Override
        public void handleMessage(Message m) {
            if (menu != null) {
                menu.clear();
                menu.add(0, R.id.item_official, 0, Lang.getString(context, R.string.item_official)).setIcon(R.drawable.ic_menu_home);
                menu.add(0, R.id.item_search, 0, Lang.getString(context, R.string.item_search)).setIcon(R.drawable.ic_menu_pin);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (item.getTitle().toString().equals(Lang.getString(context, R.string.item_official))) {
                        item.setVisible(type == 0 && itemStore != null && !itemStore.officialUrl.equals(""));
                    } else if (item.getTitle().toString().equals(Lang.getString(context, R.string.item_search))) {
                        if (itemStore != null) {
                            item.setVisible(
                                    !(itemStore.sid.equals("3095") ||
                                            itemStore.sid.equals("3096") ||
                                            itemStore.sid.equals("3097") ||
                                            itemStore.sid.equals("3098") ||
                                            itemStore.sid.equals("3099"))
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after each row. lCount is the number of content rows, which is llMain's children minus
     * the inserted ads. When ads are enabled and this is not the comparison list, the country
     * picks the ad method. The official-site button is appended when lCount reaches the row count
     * and the store has an official link.
     */
    private void addLastAdView() {
        int size = listHtml.size(),
                lCount = llMain.getChildCount() - adViewCount;
        if (C.checkShowAds(context)) {
            // The comparison list gets no ads and, because of this return, never gets the official
            // button either.
            if (url.equals(getString(R.string.config_3098_base))) {
                return;
            }
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lllp.setMargins(0, 0, 0, 15);
            if ("TW".equals(country)) {
                setAdTW(lCount, lllp);
            } else {
                setAdOther(lCount, lllp);
            }
        }
        // Example: with 6 rows and 2 ads already inserted, the sixth row makes 8 children and
        // lCount 6, so the button follows that row.
        if (lCount >= size && itemStore != null && !itemStore.officialUrl.equals("")) {
            Button btnOfficial = getButton(Lang.getString(context, R.string.button_official), "#ffffff", "#007bff", context);
            btnOfficial.setOnClickListener(btnOfficialClick);
            llMain.addView(btnOfficial, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Inserts at most one ad per call, following a fixed schedule: a small ad after more than 1
     * content row, a large one after more than 4, small after 8, large after 13, small after 19,
     * and none after that. For example, after the second row lCount is 2 and adViewCount is 0, so
     * the first small ad follows it. Incrementing adViewCount moves the schedule to its next step.
     */
    private void setAdTW(int lCount, LinearLayout.LayoutParams lllp){
        if (lCount > 1 && adViewCount == 0) { // small
            llMain.addView(getAdView(), lllp);
            adViewCount++;
        } else if (lCount > 4 && adViewCount == 1) { // large
            llMain.addView(getAdViewLarge(), lllp);
            adViewCount++;
        } else if (lCount > 8 && adViewCount == 2) { // small
            llMain.addView(getAdView(), lllp);
            adViewCount++;
        } else if (lCount > 13 && adViewCount == 3) { // large
            llMain.addView(getAdViewLarge(), lllp);
            adViewCount++;
        } else if (lCount > 19 && adViewCount == 4) { // small
            llMain.addView(getAdView(), lllp);
            adViewCount++;
        }
    }

    /**
     * Uses the same schedule and ad sizes as setAdTW, for countries other than TW.
     */
    private void setAdOther(int lCount, LinearLayout.LayoutParams lllp){
        if (lCount > 1 && adViewCount == 0) { // small
            llMain.addView(getAdView(), lllp);
            adViewCount++;
        } else if (lCount > 4 && adViewCount == 1) { // large
            llMain.addView(getAdViewLarge(), lllp);
            adViewCount++;
        } else if (lCount > 8 && adViewCount == 2) { // small
            llMain.addView(getAdView(), lllp);
            adViewCount++;
        } else if (lCount > 13 && adViewCount == 3) { // large
            llMain.addView(getAdViewLarge(), lllp);
            adViewCount++;
        } else if (lCount > 19 && adViewCount == 4) { // small
            llMain.addView(getAdView(), lllp);
            adViewCount++;
        }
    }

    /**
     * Replaces the overlay's content with one bold, white, 22 sp message on the primary color,
     * centered with 20 dp padding, and shows the overlay; HandlerData hides the list behind it.
     */
    private void setLLMsg(String msg) {
        Log.e("MM", "setLLMsg text = " + msg);
        if (llMsg == null) {
            return;
        }
        llMsg.removeAllViews();
        llMsg.setGravity(Gravity.CENTER);
        llMsg.setVisibility(View.VISIBLE);
        llMsg.setBackgroundColor(HColor.primary);
        TextView tv = new TextView(context);
        tv.setText(msg);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(C.getDP(20),
                C.getDP(20),
                C.getDP(20),
                C.getDP(20));
        tv.setTypeface(null, Typeface.BOLD);
        llMsg.addView(tv, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Adds a text row. The tablet flag raises the font from 18 to 28 sp, and highlight 1 uses a yellow
     * background instead of white. Type 0 rows of one particular store title are parsed with Jsoup
     * into a green heading and a body. Every row ends with a 10 px shadow and is followed by
     * addLastAdView.
     */
    private void setHtmlTextView(String content, int tag, int highlight) {
        DEV("setHtmlTextView tag = " + tag);
        int fontSize = 18;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            fontSize = 28;
        }
        LinearLayout llText = new LinearLayout(context);
        llText.setOrientation(LinearLayout.VERTICAL);
        int colorH1Text;
        String colorH1Back;
        int colorPText;
        String colorPBack;
        if (type == 0 && itemStore != null && itemStore.title.equals("星巴克")) {
            colorH1Text = Color.parseColor("#439c2e");
            colorH1Back = "#ffffff";
            colorPText = Color.BLACK;
            colorPBack = "#ffffff";
            Document bodyDoc = Jsoup.parse(content);
            Element bodyEle = bodyDoc.body();
            Elements elesP = bodyEle.select("p");
            // Exactly two paragraphs become the heading and the body, with br tags turned into
            // line breaks. Otherwise a single h2 is the heading and a single ol, with bold tags
            // stripped and closing bold tags turned into line breaks, is the body, falling back to
            // the whole body text. Without exactly one h2, the raw content is shown.
            if (elesP.size() == 2) {
                llText.addView(getTextView(elesP.get(0).text(), colorH1Text, colorH1Back, fontSize + 4), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                llText.addView(getTextView(elesP.get(1).html().replaceAll("<br>", "\n").replaceAll("<br />", "\n"), colorPText, colorPBack, fontSize), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
            } else {
                Elements elesH2 = bodyEle.select("h2");
                if (elesH2.size() == 1) {
                    llText.addView(getTextView(elesH2.get(0).text(), colorH1Text, colorH1Back, fontSize + 4), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                    Elements elesOL = bodyEle.select("ol");
                    if (elesOL.size() == 1) {
                        llText.addView(getTextView(elesOL.get(0).html().replaceAll("<b>", "").replaceAll("</b>", "\n").replaceAll("<br>", "\n").replaceAll("<br />", ""), colorPText, colorPBack, fontSize), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                    }else {
                        llText.addView(getTextView(bodyEle.text(), colorPText, colorPBack, fontSize), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                    }
                } else {
                    llText.addView(getTextView(content, colorPText, colorPBack, fontSize), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                }
            }
        } else {
            if (highlight == 1) {
                colorH1Text = Color.BLACK;
                colorH1Back = "#fdc041";
                llText.addView(getTextView(content, colorH1Text, colorH1Back, fontSize), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
            } else {
                colorH1Text = Color.BLACK;
                colorH1Back = "#ffffff";
                llText.addView(getTextView(content, colorH1Text, colorH1Back, fontSize), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
            }
        }
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = new View(context);
        view.setBackgroundResource(R.drawable.shadow_border);
        llText.addView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 10));
        lllp.setMargins(0, 0, 0, 15);
        llMain.addView(llText, lllp);
        addLastAdView();
    }

    /**
     * Plain TextView with 5 dp padding; colorBackSet must be a string Color.parseColor accepts, or
     * it throws IllegalArgumentException.
     */
    private TextView getTextView(String content, int colorTextSet, String colorBackSet, int fontSize) {
        TextView tv = new TextView(context);
        tv.setPadding(
                C.getDP(5),
                C.getDP(5),
                C.getDP(5),
                C.getDP(5));
        tv.setText(content);
        tv.setTextColor(colorTextSet);
        tv.setBackgroundColor(Color.parseColor(colorBackSet));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        return tv;
    }

    /**
     * Builds an image row from the bitmap in m. The original is stored as
     * temp_show_file{index}O.jpg for the zoom view, and a copy scaled to the screen width as
     * temp_show_file{index}.jpg for the lazy loader. The parts are added in a fixed order
     * (content, click, function bar, shadow, then ad and comments) because btnCollectClick and
     * btnShareClick find the image by child position.
     */
    private void setImageView(Message m) throws Exception {
        Bitmap bgOri = (Bitmap) m.obj;
        C.storeImage(bgOri, "temp_show_file" + m.arg1 + "O.jpg", context);
        int img_W = bgOri.getWidth();
        int img_H = bgOri.getHeight();
        ImageView iv = new ImageView(context);
        iv.setTag(m.arg1);
        listIV.add(new ItemIV(iv, m.arg1));
        LinearLayout ll = new LinearLayout(context);
        ll.setTag(m.arg1);
        ll.setOrientation(LinearLayout.VERTICAL);
        Bitmap bg;
        // Example: on a 1080 px screen, a 540 x 2400 image scales by 2 to 1080 x 4800, and the
        // next check caps the height at 4095.
        float scaleWidth = ((float) screenWidth / img_W),
                scaleH = img_H * scaleWidth,
                scaleW = img_W * scaleWidth;
        // keep both sides within the 4095 px texture limit
        if (scaleW > 4095.0F) {
            scaleW = 4095.0F;
        }
        if (scaleH > 4095.0F) {
            scaleH = 4095.0F;
        }
        // resize to texture size
        bg = ThumbnailUtils.extractThumbnail(bgOri, (int) scaleW, (int) scaleH);
        if (bg != null) {
            C.storeImage(bg, "temp_show_file" + m.arg1 + ".jpg", context);
            // After three images, a new one is drawn at once only before layout (scroll view
            // height 0) or near the end of the list. Example: list 5000, viewport 1000, scrollY
            // 3500 gives 4000 < 4500, so it is drawn. Otherwise it stays empty until the scroll
            // listener loads the file.
            if (listIV.size() > 3) {
                if (sv.getHeight() == 0
                        || (llMain.getHeight() - sv.getHeight()) < scrollY + sv.getHeight()) {
                    iv.setImageBitmap(bg);
                }
            } else {
                iv.setImageBitmap(bg);
            }
            setImageViewContent(ll, iv, bg, m);
        }
        // These steps run even when the thumbnail failed, so such a row still gets its click,
        // function bar, ad and comments.
        setImageViewClick(ll, iv);
        setImageViewFunction(ll, m);
        addImageView(ll);
        addLastAdView();
        setComments();
    }

    /**
     * Outside the comparison list, the image goes into a RelativeLayout at the scaled bitmap's
     * height with a zoom icon 10 dp from the top right. Comparison rows are built by
     * setImageViewContentComparsion. The result is child 0 of the row, which the click lookups
     * rely on.
     */
    private void setImageViewContent(LinearLayout ll, ImageView iv, Bitmap bg, Message m) {
        int img_H = bg.getHeight();
        LinearLayout llContent = new LinearLayout(context);
        llContent.setGravity(Gravity.CENTER_VERTICAL);
        if (url.equals(getString(R.string.config_3098_base))) {
            setImageViewContentComparsion(llContent, iv, m);
        } else {
            RelativeLayout rl = new RelativeLayout(context);
            rl.addView(iv, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, img_H));
            llContent.addView(rl, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, img_H));
            ImageView ivZoom = UI.getImageView(context, R.drawable.ic_aspect_ratio_white_24dp);
            rl.addView(ivZoom);
            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) ivZoom.getLayoutParams();
            rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rllp.setMargins(0, C.getDP(10), C.getDP(10), 0);
            ivZoom.setLayoutParams(rllp);
        }
        ll.addView(llContent, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Finds the row's source comparison item by image and link, using the category list when one
     * is shown. It lays out a 125 x 140 dp image beside the discount badge, the struck-through old
     * price, the new price, a two-line name and the shop name. If no item matches, it returns
     * before adding the image, which leaves the image without a parent.
     */
    private void setImageViewContentComparsion(LinearLayout llContent, ImageView iv, Message m) {
        // get item IFind
        ItemCVS itemCVS = (ItemCVS) listHtml.get(m.arg1);
        ItemIFind itemIFind1 = itemIFindSubject == null ? itemIFind:itemIFindSubject;
        ItemIFindItem itemIFindItem = null;
        for (ItemIFindItem item : itemIFind1.listIFindItem) {
            if (itemCVS.image.equals(item.urlPic) && itemCVS.link.equals(item.url)) {
                itemIFindItem = item;
                break;
            }
        }
        if (itemIFindItem == null) {
            Log.e("MM", "setImageViewContentComparsion itemIFindItem1 null return");
            return;
        }
        // set UI
        llContent.setOrientation(LinearLayout.HORIZONTAL);
        llContent.setGravity(Gravity.TOP);
        llContent.addView(iv, new ActionBar.LayoutParams(C.getDP(125), C.getDP(140)));
        LinearLayout llText = new LinearLayout(context);
        llText.setOrientation(LinearLayout.VERTICAL);
        llText.setPadding(C.getDP(5),C.getDP(5),C.getDP(5),C.getDP(5));
        LinearLayout llPrice = new LinearLayout(context);
        llPrice.setOrientation(LinearLayout.HORIZONTAL);
        TextView tv1 = UI.getTextView(context, itemIFindItem.ratioSpecial, 18, Color.WHITE, Gravity.CENTER_VERTICAL,
                new int[]{C.getDP(8),C.getDP(4),C.getDP(8),C.getDP(4)});
        tv1.setBackground(
                UI.getStrokeBackground(C.getDP(5), 2
                        , Color.parseColor("#415560"), HColor.primary)
        );
        llPrice.addView(tv1, UI.WCWC);
        TextView tv2 = UI.getTextView(context, "$" + itemIFindItem.priceBeforeSpecialOff, 12, Color.GRAY, Gravity.CENTER_VERTICAL,
                new int[]{C.getDP(8),C.getDP(4),C.getDP(8),C.getDP(4)});
        tv2.setPaintFlags(tv2.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        llPrice.addView(tv2, UI.WCWC);
        llPrice.addView(UI.getTextView(context, "$" + itemIFindItem.priceOff, 18, HColor.primary, Gravity.CENTER_VERTICAL,
                new int[]{0,C.getDP(4),C.getDP(8),C.getDP(4)}), UI.WCWC);
        llText.addView(llPrice, UI.MPWC);
        TextView tv3 = UI.getTextView(context, itemIFindItem.name, 18, Color.BLACK, Gravity.CENTER_VERTICAL,
                new int[]{0,C.getDP(4),C.getDP(8),C.getDP(4)});
        tv3.setMaxLines(2);
        llText.addView(tv3, UI.MPWC);
        llText.addView(UI.getTextView(context, itemIFindItem.store, 14, Color.DKGRAY, Gravity.RIGHT | Gravity.BOTTOM,
                new int[]{0,C.getDP(4),C.getDP(8),C.getDP(4)})
                , UI.MPMP);
        llContent.addView(llText, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, C.getDP(140)));
    }

    /**
     * In CVS mode the whole row opens the coupon link; for dining stores only the image opens the
     * zoom view. Both listeners read the index from the tag set in setImageView.
     */
    private void setImageViewClick(LinearLayout ll, ImageView iv) {
        if (isCVS()) {// cvs store, coupon
            ll.setOnClickListener(ivClickWeb);
        } else {// dining offer
            iv.setOnClickListener(ivClickZoom);
        }
    }

    /**
     * True for type 1, or for a url ending with one of the chain suffixes or the comparison
     * suffix. It decides which item class listHtml holds, so the casts to ItemCVS or ItemData
     * elsewhere depend on it.
     */
    public boolean isCVS() {
        return (type == 1) ||
                url.endsWith(getString(R.string.config_cvs_711_base)) ||
                url.endsWith(getString(R.string.config_cvs_family_base)) ||
                url.endsWith(getString(R.string.config_cvs_ok_base)) ||
                url.endsWith(getString(R.string.config_cvs_hilife_base)) ||
                url.endsWith(getString(R.string.config_cvs_3301_base)) ||
                url.endsWith(getString(R.string.config_cvs_3302_base)) ||
                url.endsWith(getString(R.string.config_cvs_3303_base)) ||
                url.endsWith(getString(R.string.config_cvs_3304_base)) ||
                url.endsWith(getString(R.string.config_cvs_3701_base)) ||
                url.endsWith(getString(R.string.config_3098_base));
    }

    /**
     * Adds the area under the image. Comparison rows get nothing, and CVS rows get their content
     * text with escaped br tags turned into line breaks. Dining rows get a bar with an optional
     * comment button and container, a share button, an optional activity button and the collect
     * toggle at the end.
     */
    private void setImageViewFunction(LinearLayout ll, Message m) {
        if (url.equals(getString(R.string.config_3098_base))) {
            return;
        }
        if (isCVS()) {// cvs store, coupon
            ItemCVS item = (ItemCVS) listHtml.get(m.arg1);
            TextView tvContent = UI.getTextView(context, item.content.replace("<br \\/>", "\n"), 18, Color.BLACK, Gravity.CENTER_VERTICAL,
                    new int[]{C.getDP(8), C.getDP(4), C.getDP(8), C.getDP(4)});
            tvContent.setBackgroundResource(R.drawable.background_store_content);
            ll.addView(tvContent, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            LinearLayout llFun = new LinearLayout(context);
            ll.addView(llFun, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ll.setBackgroundColor(Color.WHITE);
            llFun.setPadding(5, 5, 5, 0);
            llFun.setOrientation(LinearLayout.HORIZONTAL);
            // get data
            ItemData itemData = (ItemData) listHtml.get(m.arg1);
            // With no logged-in user (USER_ID 0) the comment button opens the login dialog;
            // otherwise it opens the comment dialog for this sid, file name and start date. The
            // container is tagged with the ItemData and registered so that comment groups can be
            // matched to it later.
            if (itemData.canComment) {
                ImageView ivbtnComment = getImageViewButton(R.drawable.btn_comment, m.arg1);
                ivbtnComment.setOnClickListener(click -> {
                    if (((GlobalVar) getApplicationContext()).USER_ID == 0) {// 未登入無法留言
                        LoginDialog loginDialog = new LoginDialog((Activity) context, (OnLogin) context);
                        loginDialog.show();
                    } else {
                        CouponCommentDialog dialog = new CouponCommentDialog((Activity) context, (OnCouponComment) context, 0
                                , itemData.sid, itemData.fileName, itemData.sDate, country
                                , "");
                        dialog.show();
                    }
                });
                llFun.addView(ivbtnComment, UI.getMarginsParams(C.getDP(40), C.getDP(40), C.getDP(10), 0, 0, 0));
                LinearLayout llComment = new LinearLayout(context);
                llComment.setPadding(C.getDP(10),0,C.getDP(10),C.getDP(5));
                llComment.setOrientation(LinearLayout.VERTICAL);
                llComment.setTag(itemData);
                listLLComments.add(llComment);
                ll.addView(llComment, UI.MPWC);
            }
            ImageView ivbtnShare = getImageViewButton(R.drawable.btn_share, m.arg1);
            ivbtnShare.setOnClickListener(btnShareClick);
            llFun.addView(ivbtnShare, UI.getMarginsParams(C.getDP(40), C.getDP(40), C.getDP(10), 0, 0, 0));
            if (itemData.activityUrl.length() > 0) {// has activity link
                TextView tvActivity = UI.getTextView(context, Lang.getString(context, R.string.button_activity).replace("　", "")
                        , 14, Color.parseColor("#415560"), Gravity.CENTER,
                        new int[]{C.getDP(8), 0, C.getDP(8), 0});
                tvActivity.setBackground(
                        UI.getStrokeBackground(C.getDP(5), 2
                                , Color.parseColor("#415560"), Color.TRANSPARENT)
                );
                tvActivity.setTag(m.arg1);
                tvActivity.setOnClickListener(btnActivityClick);
                llFun.addView(tvActivity, UI.getMarginsParams(ViewGroup.LayoutParams.WRAP_CONTENT, C.getDP(30), C.getDP(10), C.getDP(5), 0, 0));
            }
            LinearLayout llFun2 = new LinearLayout(context);
            llFun2.setGravity(Gravity.END);
            // arg2 1 means the offer is already saved and gives a filled icon that removes on
            // click; otherwise an empty icon collects. The two listeners swap for each other after
            // each tap.
            ImageView ivbtnCollect = getImageViewButton(m.arg2 == 1 ? R.drawable.bar_like_full_hl : R.drawable.bar_like, m.arg1);
            ivbtnCollect.setOnClickListener(m.arg2 == 1 ? btnRemoveClick : btnCollectClick);
            llFun2.addView(ivbtnCollect, UI.getMarginsParams(C.getDP(40), C.getDP(40), 0, 0, C.getDP(10), 0));
            llFun.addView(llFun2, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Appends a 10 dp shadow and adds the finished row to llMain, which raises the child count
     * that addLastAdView and the progress bar use.
     */
    private void addImageView(LinearLayout llBig) {
        View view = new View(context);
        view.setBackgroundResource(R.drawable.shadow_border);
        llBig.addView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, C.getDP(10)));

        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llMain.addView(llBig, lllp);
    }

    /**
     * Opens ZoomActivity for the tapped image. When the scaled file exists it passes the full-size
     * cached file name; otherwise it passes the current drawable compressed to JPEG at quality 85
     * as a byte array. The remote image address is passed as well. Errors such as a missing
     * drawable are only logged.
     */
    private View.OnClickListener ivClickZoom = view -> {
        try {
            System.gc();
            ItemData item = (ItemData) listHtml.get((Integer) view.getTag());
            Intent intent = new Intent(context, ZoomActivity.class);
            File file = C.getOutputMediaFile("temp_show_file" + view.getTag() + ".jpg", context);
            if (file != null && file.exists()) {
                intent.putExtra("fileName", "temp_show_file" + view.getTag() + "O.jpg");
            } else {
                Log.e("MM", "store 這邊因該不會跑到");
                ImageView iv = (ImageView) view;
                Bitmap bgOri = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                bgOri = Bitmap.createBitmap(bgOri);
                bgOri = bgOri.copy(Bitmap.Config.ARGB_4444, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bgOri.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                intent.putExtra("byteArray", stream.toByteArray());
            }
            intent.putExtra("url", item.storeUrl + item.fileName);
            startActivity(intent);
            FireBase.selectContent(context, "Image", "store image zoom");
        } catch (Exception e) {
            e.printStackTrace();
        }};

    /**
     * Opens the row's link with the store title and the activity label; comparison links get
     * "???p" appended.
     */
    private View.OnClickListener ivClickWeb = click -> {
        ItemCVS item = (ItemCVS) listHtml.get((Integer) click.getTag());
        String title2 = title + " " + Lang.getString(context, R.string.button_activity);
        String url2 = item.link;
        if (url.equals(getString(R.string.config_3098_base))) {
            url2 += "???p";
        }
        C.goWeb(context, title2, url2);
    };

    /**
     * Saves an offer. The listener is removed first, so a second tap during the work does nothing.
     * From the button it climbs three parents (inner bar, function bar, row) and takes child 0 of
     * the row, then child 0 of its RelativeLayout, to reach the shown bitmap. It stores that
     * bitmap as sid plus file name and inserts a provider row with empty content. The icon and
     * listener then switch to the saved state; if the save fails, the collect listener comes back.
     */
    private View.OnClickListener btnCollectClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.setOnClickListener(null);
            ItemData item = (ItemData) listHtml.get((Integer) view.getTag());
            try {
                LinearLayout llRow = (LinearLayout) view.getParent().getParent().getParent();
                LinearLayout llContent = (LinearLayout) llRow.getChildAt(0);
                RelativeLayout rl = (RelativeLayout) llContent.getChildAt(0);
                ImageView iv = (ImageView) rl.getChildAt(0);
                Bitmap bp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                C.storeImage(bp, item.sid + item.fileName, context);
                File file = C.getOutputMediaFile(item.sid + item.fileName, context);
                if (file != null && file.exists()) {
                    ContentValues values = new ContentValues();
                    try {
                        values.put("sid", item.sid);
                        values.put("storeTitle", item.storeTitle);
                        values.put("storeUrl", item.storeUrl);
                        values.put("activityUrl", item.activityUrl);
                        values.put("sDate", item.sDate);
                        values.put("eDate", item.eDate);
                        values.put("content", "");
                        values.put("fileName", item.fileName);
                        getContentResolver().insert(HProvider.CONTENT_SAVE_URI, values);
                        animationCollect(bp);
                    } catch (Exception e) {
                        C.deleteImage(item.sid + item.fileName, context);
                        throw e;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                view.setOnClickListener(this);
                return;
            }
            ((ImageView) view).setImageResource(R.drawable.bar_like_full_hl);
            view.setOnClickListener(btnRemoveClick);
            FireBase.selectContent(context, "ButtonCollect", "store collect coupon " + title);
        }
    };

    /**
     * Deletes the saved provider row that matches sid, both dates and file name, and the stored
     * image, then swaps back to the empty icon and the collect listener. Errors are logged and the
     * swap still happens.
     */
    private View.OnClickListener btnRemoveClick = view -> {
        Log.e("MM", "btnRemoveClick");
        ItemData itemData = (ItemData) listHtml.get((Integer) view.getTag());
        view.setOnClickListener(null);
        try {
            getContentResolver().delete(
                    HProvider.CONTENT_SAVE_URI,
                    "sid=? AND sDate=? AND eDate=? AND fileName=?",
                    new String[]{itemData.sid, itemData.sDate, itemData.eDate, itemData.fileName}
            );
            C.deleteImage(itemData.sid + itemData.fileName, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((ImageView) view).setImageResource(R.drawable.bar_like);
        view.setOnClickListener(btnCollectClick);
        FireBase.selectContent(context, "ButtonRemove", "store remove coupon " + title);
    };

    /**
     * Shares the shown image with text. The button's parent is the function bar and its parent is
     * the row, whose child 0 holds the RelativeLayout with the image. The bitmap is written to a
     * temp file, copied into the cache folder and exposed through FileProvider, whose authority
     * must match the app's declared provider. Read and write grants go to every activity that can
     * take the send intent before the chooser opens.
     */
    private View.OnClickListener btnShareClick = view -> {
        try {
            LinearLayout llRow = (LinearLayout) view.getParent().getParent();
            LinearLayout llContent = (LinearLayout) llRow.getChildAt(0);
            RelativeLayout rl = (RelativeLayout) llContent.getChildAt(0);
            ImageView iv = (ImageView) rl.getChildAt(0);
            Bitmap bp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            C.storeImage(bp, "temp_share_file.jpg", context);
            File imagePath = C.getOutputMediaFile("temp_share_file.jpg", context);
            if (imagePath != null && imagePath.exists()) {
                if (itemStore != null) {
                    // shared by fileprovider
                    File imagePath2 = new File(context.getCacheDir(), "cache/share_file.jpg");
                    C.createParentDirectories(imagePath2);
                    C.copyFile(imagePath, imagePath2);
                    Uri contentUri = FileProvider.getUriForFile(context, "chiu.hyatt.diningofferstw", imagePath2);
                    context.grantUriPermission(context.getPackageName(), contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // prepare title
                    String shareTitle = itemStore.title.replace("ˍ", " ") + " - " + Lang.getString(context, R.string.app_name) + '\n';
                    // prepare message
                    String appMessage = Lang.getString(context, R.string.msg_share_app) + ' ';
                    appMessage += itemStore.title.replace("ˍ", " ");
                    appMessage += "\nhttp://play.google.com/store/apps/details?id=" + Lang.getString(context, R.string.config_app_id)
                            + '\n' + Lang.getString(context, R.string.msg_share_app_content);
                    // prepare chooser title
                    String chooserTitle = Lang.getString(context, R.string.button_share) + " - " + Lang.getString(context, R.string.app_name);
                    // prepare share intent
                    Intent intentShare = new Intent(Intent.ACTION_SEND);
                    // The flags are replaced here and then extended with the URI grants on the
                    // next lines.
                    intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentShare.setType("image/jpeg");
                    intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intentShare.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                    intentShare.putExtra(Intent.EXTRA_TEXT, appMessage);
                    intentShare.putExtra(Intent.EXTRA_STREAM, contentUri);
                    // set permission
                    List<ResolveInfo> resolvedInfoActivities = getPackageManager().queryIntentActivities(intentShare, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolvedInfo : resolvedInfoActivities) {
                        grantUriPermission(
                                resolvedInfo.activityInfo.packageName,
                                contentUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // do share
                    startActivity(Intent.createChooser(intentShare, chooserTitle.replace("ˍ", " ")));
                }
            }
            if (itemStore != null) {
                FireBase.selectContent(context, "ButtonShare", "store share coupon " + itemStore.title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }};

    /**
     * Opens the tapped row's activity link with the store title and the activity label; does
     * nothing without a store.
     */
    private View.OnClickListener btnActivityClick = view -> {
        if (itemStore != null) {
            ItemData item = (ItemData) listHtml.get((Integer) view.getTag());
            String title2 = itemStore.title + " " + Lang.getString(context, R.string.button_activity);
            String url2 = item.activityUrl;
            C.goWeb(context, title2, url2);
        }
    };

    /**
     * Opens the official link found by getOfficialLink; the button exists only when that link is
     * not empty.
     */
    private View.OnClickListener btnOfficialClick = view -> {
        if (itemStore != null) {
            String title2 = itemStore.title + " " + Lang.getString(context, R.string.button_official);
            String url2 = itemStore.officialUrl;
            C.goWeb(context, title2, url2);
        }
    };

    /**
     * Tags the icon with the row index so that click handlers can find their item in listHtml.
     */
    private ImageView getImageViewButton(int imgId, int index) {
        ImageView imageView = UI.getImageView(context, imgId);
        imageView.setTag(index);
        return imageView;
    }

    /**
     * Smallest count, starting from 2, that keeps size at or below four per part: 8 rows give 2, 9
     * give 3, and 13 give 4 because 13 > 12.
     */
    private int getSplitCount() {
        int split = 2,
                size = listHtml.size();
        while (size > (split * 4)) {
            split++;
        }
        return split;
    }

    /**
     * Plays the save animation. A small copy of the image is placed near the lower right and
     * slides down over 800 ms, and a shadowed box with the save icon and label sits below it. When
     * the icon's 1000 ms grow to 1.2 times ends, both temporary views are removed from
     * rlContainer.
     */
    private void animationCollect(Bitmap bp) {
        boolean singleScreen = C.SP(context).getBoolean("UI_SET", true);
        // Divisor for the large size: 5 or 4 in TW depending on the UI_SET preference, and 3
        // elsewhere.
        int sizeDivisor = country.equals("TW") ? (singleScreen ? 5 : 4) : 3;
        int imgSizeBig = screenWidth / sizeDivisor
                , imgSize = screenWidth / 4;
        final ImageView img = new ImageView(context);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setImageBitmap(bp);
        // Example: with a 1080 px width in TW single mode, imgSizeBig is 216 and imgSize is 270,
        // so the image starts at x 688.5 and screenHeight minus 594, and it is 135 px square.
        img.setX((float) (screenWidth - (imgSizeBig * 1.5) - (0.25 * imgSize)));
        img.setY((float) (screenHeight - (2.2 * (imgSize))));
        // add to main view
        rlContainer.addView(img, (int) (0.5 * imgSize), (int) (0.5 * imgSize));
        // add icon and text
        final LinearLayout ll = UI.getVerticalLayout(context);
        ll.setGravity(Gravity.CENTER);
        UI.setShadow(ll);
        ll.setX((float) (screenWidth - (imgSizeBig * 1.5) - (0.35 * imgSize)));
        ll.setY((float) (screenHeight - (1.7 * (imgSize))));
        rlContainer.addView(ll, (int) (0.7 * imgSize), (int) ((0.7 * imgSize) + (0.1 * imgSize)));
        ImageView ivC = UI.getImageView(context, R.drawable.bar_like);
        int ivSize = (int) (0.4 * imgSize);
        ll.addView(ivC, UI.getParams(ivSize, ivSize));
        TextView tv = UI.getTextView(context, Lang.getString(context, R.string.bar_save), 10, HColor.bar, Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        ll.addView(tv, UI.WCWC);
        img.animate().y((float)(screenHeight - (1.7 * (imgSize))))
                .setDuration(800)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        img.animate().setListener(null);
                    }
                })
                .start();
        ivC.animate()
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ivC.animate().setListener(null);
                        rlContainer.removeView(img);
                        rlContainer.removeView(ll);
                    }
                })
                .scaleX(1.2f)
                .scaleY(1.2f)
                .setDuration(1000)
                .start();
    }

    /**
     * Button with text and background colors parsed from strings, used for the official-site
     * button.
     */
    private Button getButton(String text, String colorT, String colorB, Context mContext) {
        Button btn = new Button(mContext);
        btn.setText(text);
        btn.setTextColor(Color.parseColor(colorT));
        btn.setBackgroundColor(Color.parseColor(colorB));
        return btn;
    }

    /**
     * Creates an ad in a full-width layout, registers it in listAD for onDestroy and wraps it with
     * a shadow; getAdViewLarge differs only in the last setAdView flag.
     */
    private LinearLayout getAdView() {
        LinearLayout ll = UI.getVerticalLayout(context, ViewGroup.LayoutParams.MATCH_PARENT);
        AD ad = new AD(context);
        listAD.add(ad);
        ad.setAdView(ll, true, false);
        return getAdViewInLinearLayout(ll);
    }

    private LinearLayout getAdViewLarge() {
        LinearLayout ll = UI.getVerticalLayout(context, ViewGroup.LayoutParams.MATCH_PARENT);
        AD ad = new AD(context);
        listAD.add(ad);
        ad.setAdView(ll, true, true);
        return getAdViewInLinearLayout(ll);
    }

    /**
     * Wraps an ad with the same 10 px shadow that text rows use, so ads match the rows.
     */
    private LinearLayout getAdViewInLinearLayout(View adView) {
        LinearLayout ll = UI.getVerticalLayout(context, ViewGroup.LayoutParams.MATCH_PARENT);
        ll.addView(adView, UI.MPWC);
        View view = new View(context);
        view.setBackgroundResource(R.drawable.shadow_border);
        ll.addView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 10));
        return ll;
    }

    /**
     * After a comment is posted, the container whose ItemData file name equals pic is emptied and
     * all comments are fetched again; emptying is needed because setUIComments fills only empty
     * containers.
     */
    @Override
    public void onCommented(int type, String pic, String content) {
        for (LinearLayout ll : listLLComments) {
            ItemData itemData = (ItemData) ll.getTag();
            if (pic.equals(itemData.fileName)) {
                ll.removeAllViews();
                getComments();
            }
        }
    }

    /**
     * Logging in does nothing further here, so the user taps the comment button again to write a
     * comment.
     */
    @Override
    public void onLoggedIn(String fileName) {
        // ignore
    }

    /**
     * Pairs an image view with its row index, which names its cached temp file for the scroll
     * listener.
     */
    private class ItemIV {
        private ImageView iv;
        private int index;
        ItemIV(ImageView iv, int index) {
            this.iv = iv;
            this.index = index;
        }
    }

    /**
     * Writes to the debug log under the tag "Store" only while debug is true.
     */
    private void DEV(String log) {
        if (debug) {
            Log.d("Store", log);
        }
    }
}
