/*
 * Robolectric tests of MainActivity and CouponActivity against a local stub server. They cover the
 * tab bar and action-bar titles for each country and UI mode, and the coupon update that fills the
 * store table, downloads icons and fills the grids. Sort, filter, offline reload, the home slider
 * and the post list are tested as well. openMain stores the country and UI mode before each
 * activity is built. Results are read from views, started intents, HProvider's store table, icon
 * files and GlobalVar.STORE_DATA, and most checks poll with waitFor because updates and image
 * loads finish off the test thread.
 */
package chiu.hyatt.diningofferstw;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.smarteist.autoimageslider.SliderView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import chiu.hyatt.diningofferstw.data.HProvider;
import chiu.hyatt.diningofferstw.item.ItemHtml;
import chiu.hyatt.diningofferstw.item.ItemPost;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.AnalysisData;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.task.LoadAdsIconTaskByVolley;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, the coupon update and grids, sort and filter, the home slider and posts. */
public class MainScreenTest extends AppTestBase {
    /**
     * The reload prompt shown in place of the grid when the update fails; findText locates it.
     */
    private static final String RELOAD = "讀取失敗，點此重新讀取";

    @Test
    public void tabsBottomBarTitlesAndDrawerInTheThreeModes() {
        // Taiwan, full UI; the drawer opens over a page and gives its title back when it closes
        ActivityController<MainActivity> c = openMain("TW", true);
        MainActivity a = c.get();
        assertEquals(Arrays.asList("首頁", "信用卡", "投稿", "收藏", "我的"), texts(a.findViewById(R.id.ll_bottom)));
        assertEquals("美食優惠 TW", a.getActionBar().getTitle());
        // tapBar also asserts that the pager moved to index 3; the page then sets its own
        // action-bar title.
        tapBar(a, 3);
        assertEquals("我的收藏", a.getActionBar().getTitle());
        assertNotNull(a.tabsPagerAdapter.saveFragment);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The menu key opens the drawer. frames keeps drawing so the slide completes, and while
        // the drawer is open the bar shows the drawer's title.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        frames(a);
        assertTrue(drawer.isDrawerOpen(a.findViewById(R.id.left_drawer)));
        assertEquals("設定", a.getActionBar().getTitle());
        // The home menu item closes the drawer, and the title of the page underneath comes back.
        shadowOf(a).clickMenuItem(android.R.id.home);
        frames(a);
        assertFalse(drawer.isDrawerOpen(a.findViewById(R.id.left_drawer)));
        assertEquals("我的收藏", a.getActionBar().getTitle());
        // Each mode's activity is torn down before the next is built from the changed preferences.
        c.pause().stop().destroy();

        // Taiwan, coupons only
        c = openMain("TW", false);
        a = c.get();
        assertEquals(Arrays.asList("首頁", "信用卡", "收藏", "我的"), texts(a.findViewById(R.id.ll_bottom)));
        assertNotNull(a.tabsPagerAdapter.couponFragment);
        // In coupon-only mode index 1 is the credit-card page.
        tapBar(a, 1);
        assertEquals("信用卡優惠", a.getActionBar().getTitle());
        c.pause().stop().destroy();

        // Japan (and the US) have no full UI, whatever the setting says
        c = openMain("JP", true);
        // full was passed as true, yet JP shows the three-tab coupon layout.
        a = c.get();
        assertEquals(Arrays.asList("ホーム", "お気に入り", "マイページ"), texts(a.findViewById(R.id.ll_bottom)));
        assertEquals("グルメクーポン", a.getActionBar().getTitle());
        assertNotNull(a.tabsPagerAdapter.couponFragment);
        tapBar(a, 2);
        assertEquals("マイページ", a.getActionBar().getTitle());
        // the drawer opened and closed, the page stays
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        frames(a);
        shadowOf(a).clickMenuItem(android.R.id.home);
        frames(a);
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("マイページ", a.getActionBar().getTitle());
        c.pause().stop().destroy();
    }

    @Test
    public void updateFillsTheStoreTableIconsAndGridsAndATapOpensTheStore() {
        ActivityController<MainActivity> c = openMain("TW", true);
        MainActivity a = c.get();
        // Polls until the update has written store 3001's title and the icon files for dsd001 and
        // the ad stores 3095 to 3099 exist.
        waitFor("update and icons", () -> "春水堂".equals(column("3001", "title")) && icon("dsd001") && icon("3098")
                && icon("3095") && icon("3096") && icon("3097") && icon("3099"));
        // uDate takes the update page's date for dsd001, which is yesterday in Taipei, with a
        // midnight time appended.
        assertEquals(today(-1) + " 00:00:00", column("dsd001", "uDate"));
        View home = a.tabsPagerAdapter.homeFragment.getView();
        // the home grid is refreshed after the update: its nine stores are all new
        waitFor("new marks", () -> views(home, v -> "new".equals(v.getTag())).size() == 9);

        // back on the screen, the grid shows the loaded icons; a tap counts a hit and opens the store
        c.pause().resume();
        // After the pause and resume, the first cell's bitmap must have been decoded from dsd001's
        // icon file.
        waitFor("icon shown", () -> iconPath(coupons(home).get(0)).endsWith("dsd001icon.png"));
        coupons(home).get(0).performClick();
        Intent store = nextStarted();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("dsd001", store.getStringExtra("sid"));
        assertEquals(base() + "/cdn/S001_mcd/data2.js", store.getStringExtra("url"));
        // The cursor returns the hit column as a string, so the count is compared as text.
        assertEquals("2", column("dsd001", "hit")); // 1 built in

        // the coupon header opens every coupon: the 35 stores and the 7 ad stores of the update page
        ((View) findText(home, "美食優惠券").getParent()).performClick();
        Intent all = nextStarted();
        assertEquals(CouponActivity.class.getName(), all.getComponent().getClassName());
        CouponActivity ca = Robolectric.buildActivity(CouponActivity.class, all).setup().get();
        GridView grid = grid(ca.tabsPagerAdapter.couponFragment.getView());
        // 35 regular stores plus the 7 ad stores give 42 items.
        assertEquals(42, grid.getCount());
        assertTrue(gridSids(grid).containsAll(Arrays.asList("3001", "3002", "3098")));
        c.pause().stop().destroy();
    }

    @Test
    public void offlineTheReloadButtonShowsAndTheDataLoadsWhenTheNetworkIsBack() throws Exception {
        // The port is saved so the server can be restarted on it, keeping base() and the addresses
        // already handed out valid.
        int port = server.port();
        server.stop();
        ActivityController<MainActivity> c;
        View page;
        try {
            c = openMain("TW", false);
            // EXTRA_NO_CONNECTIVITY set to true reports the network as down.
            app().sendBroadcast(connectivity(false));
            page = c.get().tabsPagerAdapter.couponFragment.getView();
            settle(4000); // the update, 2 s after the start, fails
            assertNotNull(findText(page, RELOAD));
            // While the reload text shows, no GridView is visible on the page.
            assertNull(grid(page));
        } finally {
            // Restarted in finally, so a failed check here does not leave later tests without a
            // server.
            server = StubServer.start(port);
        }
        View bar = c.get().findViewById(R.id.pb_loading);
        // Waits for the failed attempt to finish before reporting that the network is back.
        waitFor("the progress bar of the failed update done", () -> bar.getVisibility() == View.GONE);
        app().sendBroadcast(connectivity(true));
        // After the connected broadcast the page reloads without a tap. The reload text disappears
        // and the grid holds the update page's stores.
        waitFor("the update page's stores", () -> findText(page, RELOAD) == null && grid(page) != null
                && gridSids(grid(page)).containsAll(Arrays.asList("3001", "3002", "3098")));
        c.pause().stop().destroy();
        // the screen gone, the network no longer reaches it
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity(true)));
    }

    @Test
    public void sortAndFilterFromTheMenusReorderAndNarrowTheGrid() {
        ActivityController<MainActivity> c = openMain("TW", false);
        View page = c.get().tabsPagerAdapter.couponFragment.getView();
        // Waits for all 42 stores before changing the sort.
        waitFor("grid", () -> grid(page) != null && grid(page).getCount() == 42);

        choose(c.get(), R.id.item_sort, 2); // by coupon code
        List<String> sids = gridSids(grid(page));
        assertEquals(Arrays.asList("dsd001", "dsd002", "dsd003"), sids.subList(0, 3));
        // The 35 dsd stores fill positions 0 to 34, and the seven numeric ad stores follow in
        // ascending order at 35 to 41.
        assertEquals(Arrays.asList("3001", "3002", "3095", "3096", "3097", "3098", "3099"), sids.subList(35, 42));
        choose(c.get(), R.id.item_filter, 4); // coffee and desserts
        // Filter choice 4 leaves six stores, one of which is an ad store.
        assertEquals(Arrays.asList("dsd013", "dsd019", "dsd020", "dsd021", "dsd022", "3001"), gridSids(grid(page)));
        c.pause().stop().destroy();

        // CouponActivity keeps both and has the same menu: by date offered (newest first, then by hits), then all
        CouponActivity ca = Robolectric.buildActivity(CouponActivity.class).setup().get();
        settle(300);
        View all = ca.tabsPagerAdapter.couponFragment.getView();
        assertEquals(Arrays.asList("dsd013", "dsd019", "dsd020", "dsd021", "dsd022", "3001"), gridSids(grid(all)));
        choose(ca, R.id.item_sort, 1);
        // Sort choice 1 puts the same six filtered stores in this order.
        assertEquals(Arrays.asList("dsd019", "3001", "dsd020", "dsd013", "dsd021", "dsd022"), gridSids(grid(all)));
        choose(ca, R.id.item_filter, 0);
        // Filter choice 0 brings back all 42 stores.
        assertEquals(42, grid(all).getCount());
    }

    @Test
    public void japanGetsItsOwnUpdatePageAndStoreTable() {
        // SORT_TYPE 2 sorts by code, so the five JP stores arrive in a fixed order that can be
        // compared exactly.
        sp().edit().putInt("SORT_TYPE", 2).commit();
        ActivityController<MainActivity> c = openMain("JP", false);
        View page = c.get().tabsPagerAdapter.couponFragment.getView();
        waitFor("the Japanese stores", () -> grid(page) != null
                && gridSids(grid(page)).equals(Arrays.asList("3011", "3301", "3302", "3303", "3304")));
        assertEquals("吉野家JP", column("3011", "title"));
        c.pause().stop().destroy();
        // column resolves the store URI again on every call, so after COUNTRY changes back the JP
        // store is no longer found.
        sp().edit().putString("COUNTRY", "TW").commit();
        assertNull(column("3011", "title"));
    }

    @Test
    public void homeSliderAndLatestPosts() throws Exception {
        ActivityController<MainActivity> c = openMain("TW", true);
        View home = c.get().tabsPagerAdapter.homeFragment.getView();
        // Waits up to 30 s for the slider, six post images and ad store 3001 in STORE_DATA.
        waitFor("slides, posts and ad stores", () -> slider(home) != null && views(home, MainScreenTest::isPost).size() == 6
                && storeData().contains("3001"), 30000);

        // the current slides of ads/TW/data2.js (one is out of date): a web page, a store, an ad store
        ViewPager pager = (ViewPager) slider(home).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        Set<String> opened = new HashSet<>();
        for (int p = 0; p < 3; p++) {
            pager.setCurrentItem(p, false); // the pages beside it are made too
            // Every child the pager holds is clicked, so neighbouring pages get clicked several
            // times; the set drops the repeats.
            for (int i = 0; i < pager.getChildCount(); i++) {
                pager.getChildAt(i).performClick();
                Intent next = nextStarted();
                // Each entry is the activity's short class name plus the sid when present,
                // otherwise the url.
                opened.add(next.getComponent().getShortClassName() + " " + (next.hasExtra("sid") ? next.getStringExtra("sid") : next.getStringExtra("url")));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(".WebActivity " + base() + "/cdn/web/slide1.html",
                ".StoreActivity dsd001", ".StoreActivity 3001")), opened);

        // the latest posts, as the server lists them; a post opens PostActivity, the header the post list
        JsonNode posts = new ObjectMapper().readTree(post("/post/a/posts?p=0"));
        List<View> shown = views(home, MainScreenTest::isPost);
        for (int i = 0; i < 6; i++) {
            // Each post image's parent holds exactly one text, which is that post's Area.
            assertEquals(Arrays.asList(posts.get(i).get("Area").asText()), texts((View) shown.get(i).getParent()));
        }
        shown.get(0).performClick();
        Intent post = nextStarted();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        // The post extra is an ItemPost in JSON, and its id must match the first post from the
        // server.
        assertEquals(posts.get(0).get("Id").asInt(), (int) new ObjectMapper().readValue(post.getStringExtra("post"), ItemPost.class).id);
        ((View) findText(home, "美食投稿").getParent()).performClick();
        assertEquals(PostListActivity.class.getName(), nextStarted().getComponent().getClassName());
        c.pause().stop().destroy();
    }

    @Test
    public void updateLinesOfTwoAndSixTokensOutOfDateAdsAndRemovedStores() {
        // the stores as the home grid keeps them, with an ad store from an earlier update
        GlobalVar g = globalVar();
        // STORE_DATA is seeded from getStoreData, and 3002 is added with a date 30 days back.
        g.STORE_DATA = g.getStoreData();
        g.STORE_DATA.add(new ItemStore("鬍鬚張", 0, "3002", "", 0, true, today(-30) + " 00:00:00", null, "6", "", 1, 1));
        // Only title and sid are inserted for each store, which gives the update rows to modify or
        // delete.
        for (ItemStore s : g.STORE_DATA) {
            ContentValues cv = new ContentValues();
            cv.put("title", s.title);
            cv.put("sid", s.sid);
            app().getContentResolver().insert(HProvider.getContentStoreUri(app()), cv);
        }
        String page = "<ul>\n<li>" + today(-1) + " 1</li>\n"                   // dsd001 updated
                + "<li>" + today(-2) + " 3001 " + today(30) + " 春水堂 1|4 1</li>\n"   // an ad store
                + "<li>" + today(-30) + " 3002 " + today(-2) + " 鬍鬚張 5|6 1</li>\n" // an ad out of date
                + "<li>" + today(-1) + " 1500 " + today(30) + " 舊店 0|6 1</li>\n"     // an ad below 2000: no icon
                + "<li>" + today(-1) + " 2 x</li>\n"                                  // three tokens
                + "<li>" + today(-1) + " -3</li>\n</ul>";                             // a negative store
        // The table is checked right after this call with no waiting, while the icon files are
        // awaited below.
        AnalysisData.getNewCount(page, app(), 0);

        assertEquals(today(-1) + " 00:00:00", column("dsd001", "uDate"));
        assertNull(column("dsd002", "sid"));
        assertNull(column("3002", "sid"));
        // COUNT_THREAD_LOAD_IMAGE_NOW back at 0 means every image load that took a slot has
        // released it.
        waitFor("icons, load slots given back", () -> icon("dsd001") && icon("3001") && g.COUNT_THREAD_LOAD_IMAGE_NOW == 0);
        // STORE_DATA ends with only dsd001 and 3001.
        assertEquals(Arrays.asList("dsd001", "3001"), storeData());
        // The ad store's row stores hit as 10 and takes adsType from its line.
        assertEquals("10", column("3001", "hit"));
        assertEquals("1|4", column("3001", "adsType"));
        assertNull(column("1500", "sid"));
        // Neither the out-of-date ad nor the ad numbered below 2000 gets an icon file.
        assertFalse(icon("3002") || icon("1500"));
    }

    @Test
    public void adIconByVolleyStopsItsQueue() {
        // Snapshots the Volley threads that already exist, so only the queue this task creates is
        // watched.
        Set<Thread> before = volleyThreads();
        new LoadAdsIconTaskByVolley(app(), new ItemHtml("春水堂", "3001", today(-2), today(30), "", "1|4", 1, true)).run();
        Set<Thread> queue = volleyThreads();
        queue.removeAll(before);
        assertFalse(queue.isEmpty());
        // Passes only once the icon is written as .jpg and every thread of the new queue has
        // ended.
        waitFor("the icon, the queue's threads ended", () -> new File(app().getFilesDir(), "images/3001icon.jpg").exists()
                && queue.stream().noneMatch(Thread::isAlive));
    }

    // ---- helpers

    private static ActivityController<MainActivity> openMain(String country, boolean full) {
        // commit writes synchronously, so the preferences are stored before the activity reads
        // them in setup.
        sp().edit().putString("COUNTRY", country).putBoolean("UI_SET", full).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void tapBar(MainActivity a, int index) {
        ((LinearLayout) a.findViewById(R.id.ll_bottom)).getChildAt(index).performClick();
        settle(300);
        assertEquals(index, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
    }

    /** Draws the screen for a while, as the display does (the drawer slides while drawn). */
    private static void frames(android.app.Activity a) {
        View decor = a.getWindow().getDecorView();
        // The bitmap matches the decor view's size; the decor must already be laid out with a
        // nonzero size, because createBitmap rejects zero dimensions.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 draws 20 ms apart give about 1.2 s of frames.
        for (int i = 0; i < 60; i++) {
            settle(20);
            decor.draw(canvas);
        }
    }

    /** Taps a menu item and the dialog's choice. */
    private static void choose(android.app.Activity a, int item, int which) {
        shadowOf(a).clickMenuItem(item);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the grid is reset 100 ms later (resetCoupon)
        settle(300);
    }

    private static Intent connectivity(boolean connected) {
        // EXTRA_NO_CONNECTIVITY is the inverse of connected.
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
    }

    private static String base() {
        return "http://localhost:" + server.port();
    }

    private static String today(int days) {
        // Taipei dates in ISO yyyy-MM-dd form, shifted by days: today(-1) is yesterday there.
        return LocalDate.now(ZoneId.of("Asia/Taipei")).plusDays(days).toString();
    }

    private static String column(String sid, String column) {
        // Reads one column of the row with this sid from the current store table, or null when no
        // row matches.
        try (Cursor cursor = app().getContentResolver().query(HProvider.getContentStoreUri(app()), new String[]{column}, "sid=?", new String[]{sid}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static boolean icon(String sid) {
        // Checks for .png icon files only; the Volley test looks for a .jpg name instead.
        return new File(app().getFilesDir(), "images/" + sid + "icon.png").exists();
    }

    private static Set<Thread> volleyThreads() {
        Set<Thread> out = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only threads whose class lives in the Volley package.
        out.removeIf(t -> !t.getClass().getName().startsWith("com.android.volley."));
        return out;
    }

    private static List<String> storeData() {
        List<String> sids = new ArrayList<>();
        for (ItemStore s : globalVar().STORE_DATA) sids.add(s.sid);
        return sids;
    }

    private static List<View> views(View v, Predicate<View> p) {
        List<View> out = new ArrayList<>();
        // Hidden views and their children are skipped. Matches are collected depth-first, each
        // parent before its children.
        if (v == null || v.getVisibility() != View.VISIBLE) return out;
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), p));
        }
        return out;
    }

    /** The home grid's cells. */
    private static List<View> coupons(View home) {
        // A cell is a clickable RelativeLayout tagged with an Integer; isPost applies the same tag
        // and click test to ImageViews.
        return views(home, v -> v instanceof RelativeLayout && v.getTag() instanceof Integer && v.hasOnClickListeners());
    }

    private static boolean isPost(View v) {
        return v instanceof ImageView && v.getTag() instanceof Integer && v.hasOnClickListeners();
    }

    private static String iconPath(View cell) {
        ImageView iv = (ImageView) ((ViewGroup) cell).getChildAt(0);
        // Robolectric's shadow records the file a bitmap was decoded from. The result is an empty
        // string when there is no bitmap drawable or no recorded path.
        String path = iv.getDrawable() instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getCreatedFromPath() : null;
        return path == null ? "" : path;
    }

    private static SliderView slider(View home) {
        List<View> found = views(home, v -> v instanceof SliderView);
        return found.isEmpty() ? null : (SliderView) found.get(0);
    }

    private static GridView grid(View page) {
        List<View> found = views(page, v -> v instanceof GridView);
        return found.isEmpty() ? null : (GridView) found.get(0);
    }

    private static List<String> gridSids(GridView grid) {
        List<String> sids = new ArrayList<>();
        // Reads the adapter's items, so cells that are not laid out still count.
        for (int i = 0; i < grid.getCount(); i++) sids.add(((ItemStore) grid.getAdapter().getItem(i)).sid);
        return sids;
    }

    private static String post(String path) throws Exception {
        // Sends a POST with no body and reads the whole response as UTF-8.
        HttpURLConnection conn = (HttpURLConnection) new URL(base() + path).openConnection();
        conn.setRequestMethod("POST");
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
