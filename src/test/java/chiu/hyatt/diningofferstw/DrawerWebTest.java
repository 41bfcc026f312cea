/*
 * Robolectric tests that drive MainActivity and WebActivity through their views and check what
 * they leave behind: shared preferences, started intents, the default locale and messaging topics.
 * A drawer row is found by its localized title, scrolled into view and clicked as the ListView
 * itself would. Each row's effect is then read from the intent returned by nextStarted. Link
 * handling is tested by handing a hand-built WebResourceRequest straight to the WebView's client.
 * The @After hook restores the locale and drops the JP topic, because the region test changes both
 * for the whole process.
 */
package chiu.hyatt.diningofferstw;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import chiu.hyatt.diningofferstw.item.ItemDrawer;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.AdvancedWebView;
import com.google.firebase.messaging.FirebaseMessaging;

/** The drawer, the web page screen, the news ticker and the back-key prompt. */
public class DrawerWebTest extends AppTestBase {
    /**
     * Captured when the test instance is built, before the test body runs, so reset can restore
     * whatever locale a region switch overwrites.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void reset() {
        // The region test sets the JVM default to ja-JP, and later tests in the same JVM would
        // otherwise start with it.
        Locale.setDefault(locale);
        // Undoes the subscription made when Japan is chosen, so topic state does not carry into
        // other tests.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("COUPON_JP");
    }

    @Test
    public void uiToggleFlippedAndKept() {
        MainActivity a = main();
        View row = row(a, R.string.drawer_ui_setting);
        tap(row);
        // UI_SET is read with a default of true, so false here can only come from the tap having
        // written it.
        assertFalse(sp().getBoolean("UI_SET", true));
        assertEquals(s(R.string.drawer_ui_coupon_only), ((TextView) row.findViewById(R.id.tv_descript)).getText().toString());
        // closing the drawer turns the tabs to coupon-only
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The drawer is opened and closed with animation off (false), so it reaches its end state
        // without animating.
        drawer.openDrawer(GravityCompat.START, false);
        settle(100);
        // the open drawer's first row lies below the action bar
        View bar = a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier("action_bar_container", "id", "android"));
        int[] barAt = new int[2], rowAt = new int[2];
        bar.getLocationInWindow(barAt);
        ((ListView) a.findViewById(R.id.left_drawer)).getChildAt(0).getLocationInWindow(rowAt);
        // The row's top y must be at or below the bar's bottom edge, which is the bar's y plus its
        // height.
        assertTrue(rowAt[1] >= barAt[1] + bar.getHeight());
        drawer.closeDrawer(GravityCompat.START, false);
        settle(100);
        // The bar now has four tabs, where the full UI shows five.
        assertEquals(Arrays.asList("首頁", "信用卡", "收藏", "我的"), texts(a.findViewById(R.id.ll_bottom)));
        // kept: the next start shows the toggle off and the coupon-only tabs
        MainActivity b = main();
        View kept = row(b, R.string.drawer_ui_setting);
        assertFalse(((ToggleButton) kept.findViewById(R.id.tb_setting)).isChecked());
        assertEquals(s(R.string.drawer_ui_coupon_only), ((TextView) kept.findViewById(R.id.tv_descript)).getText().toString());
        assertEquals(Arrays.asList("首頁", "信用卡", "收藏", "我的"), texts(b.findViewById(R.id.ll_bottom)));
    }

    @Test
    public void regionSwitchedToJapan() {
        MainActivity a = main();
        tap(row(a, R.string.drawer_locale_setting));
        // Item 1 of the region dialog is the one that stores JP, as the COUNTRY check below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("JP", sp().getString("COUNTRY", ""));
        // Checked on the old activity straight after the choice, before any restart replaces it.
        assertEquals(Arrays.asList("ホーム", "お気に入り", "マイページ"), texts(a.findViewById(R.id.ll_bottom))); // while it closes
        assertEquals(new Locale("ja", "JP"), Locale.getDefault());
        // Set equality means the Japanese coupon topic is the only topic subscribed and no other
        // remains.
        assertEquals(Collections.singleton("COUPON_JP"), new HashSet<>(FirebaseMessaging.getTopics()));
        // the screen restarts in Japanese with the JP tabs and drawer
        MainActivity jp = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        assertEquals(Arrays.asList("ホーム", "お気に入り", "マイページ"), texts(jp.findViewById(R.id.ll_bottom)));
        // The region row's first two texts are its value and then its title, both in Japanese.
        assertEquals(Arrays.asList("日本", "地域設定"), texts(row(jp, R.string.drawer_locale_setting)).subList(0, 2));
        // Checked over the whole DRAWER_DATA list held in the global state, not only the rows on
        // screen.
        for (ItemDrawer item : globalVar().DRAWER_DATA) assertTrue(item.type != 4);
        tap(row(jp, R.string.drawer_private_policy));
        // For JP the privacy URL gains the country as a final path segment; the Taiwan URL in
        // drawerRowsStartTheirPages has none.
        assertEquals(app().getString(R.string.config_post_base) + "/privacyPolicy/JP", nextStarted().getStringExtra("url"));
    }

    @Test
    public void drawerRowsStartTheirPages() {
        MainActivity a = main();
        tap(row(a, R.string.drawer_private_policy));
        // Each row is tapped and its intent read before the next tap, so every check sees that
        // row's intent.
        Intent web = nextStarted();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(s(R.string.drawer_private_policy), web.getStringExtra("title"));
        assertEquals(app().getString(R.string.config_post_base) + "/privacyPolicy", web.getStringExtra("url"));
        tap(row(a, R.string.drawer_suggestion));
        assertEquals("https://forms.example/suggestion-tw", nextStarted().getStringExtra("url"));
        tap(row(a, R.string.drawer_facebook_fan_group));
        assertEquals("http://fanpage.example/page", nextStarted().getStringExtra("url"));
        tap(row(a, R.string.drawer_share_this_app));
        // The share intent is started wrapped inside another intent, so the SEND intent is read
        // from its EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the suffix is checked, so the message text before the store link can change freely.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=chiu.hyatt.diningofferstw"));
        tap(row(a, R.string.drawer_give_us_encouragement));
        // Store links are checked as the intent's data string, with the app's package as the id.
        assertEquals("market://details?id=chiu.hyatt.diningofferstw", nextStarted().getDataString());
        tap(row(a, R.string.drawer_more_app));
        assertEquals("market://search?q=DiningOffersDev", nextStarted().getDataString());
    }

    @Test
    public void webPageTelLinkDials() {
        MainActivity a = main();
        tap(row(a, R.string.drawer_instructions));
        // WebActivity is built from the intent the drawer row started, so its title and url extras
        // come from the row.
        WebActivity w = Robolectric.buildActivity(WebActivity.class, nextStarted()).setup().get();
        View decor = w.getWindow().getDecorView();
        assertTrue(texts(decor).contains(s(R.string.drawer_instructions)));
        // Takes the first AdvancedWebView in the window; the predicate accepts any.
        WebView wv = first(decor, AdvancedWebView.class, v -> true);
        assertEquals(app().getString(R.string.config_post_base) + "/termsOfUse", shadowOf(wv).getLastLoadedUrl());
        // A true result means the client handled the link instead of the WebView loading it; a
        // tel: link becomes a DIAL intent, which only opens the dialer.
        assertTrue(click(wv, "tel:0223456789"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0223456789", dial.getDataString());
    }

    @Test
    public void webPageLinksGoToTheirApps() {
        // WebActivity is started here with hand-made extras and no drawer involved.
        Intent i = new Intent(app(), WebActivity.class).putExtra("title", "news").putExtra("url", "http://localhost/a.html");
        WebView wv = first(Robolectric.buildActivity(WebActivity.class, i).setup().get().getWindow().getDecorView(), AdvancedWebView.class, v -> true);
        // An ordinary http link stays inside the WebView: the client returns false and starts no
        // intent.
        assertFalse(click(wv, "http://localhost/b.html"));
        assertNull(nextStarted());
        assertTrue(click(wv, "market://details?id=com.example.maps"));
        assertEquals("market://details?id=com.example.maps", nextStarted().getDataString());
        // The intent: URI is turned into a VIEW intent whose data joins the scheme from the
        // fragment with the host and query, and whose package also comes from the fragment.
        assertTrue(click(wv, "intent://maps.example/?q=101#Intent;scheme=https;package=com.example.maps;end"));
        Intent map = nextStarted();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://maps.example/?q=101", map.getDataString());
        assertEquals("com.example.maps", map.getPackage());
        // The expected data is the link cut at its first '?', so neither the question marks nor
        // the p after them remain.
        assertTrue(click(wv, "https://shop.example/a???p"));
        assertEquals("https://shop.example/a", nextStarted().getDataString());
    }

    @Test
    public void newsTickerShowsCurrentNewsAndNewVersion() throws Exception {
        // Writes a properties file under the test classes output that supplies
        // VERSION_COUPON_ANDROID. The ticker is then expected to include the new-version text.
        File config = new File("target/test-classes/firebase_remote_config.properties");
        try (FileOutputStream out = new FileOutputStream(config)) {
            out.write("VERSION_COUPON_ANDROID=5.01\n".getBytes("UTF-8"));
        }
        try {
            MainActivity a = main();
            TextView ticker = a.findViewById(R.id.tv_news);
            String version = s(R.string.new_find_new_version);
            Map<String, Intent> shown = new HashMap<>();
            // The ticker rotates its text. Each text not yet seen is clicked once while it shows
            // and the intent it starts is recorded. Polling stops once three texts, including the
            // version text, have been seen, or after 30 s.
            waitFor("the ticker's items", () -> {
                String t = ticker.getText().toString();
                // Empty text and texts already clicked are skipped, so each item's intent is taken
                // exactly once.
                if (t.length() > 0 && !shown.containsKey(t)) {
                    ticker.performClick();
                    shown.put(t, nextStarted());
                }
                return shown.size() >= 3 && shown.containsKey(version);
            }, 30000);
            // The set must be exactly these three: two news items and the version notice.
            assertEquals(new HashSet<>(Arrays.asList("本週新增 5 家餐廳優惠券，快來看看！", "美食投稿活動開跑，投稿就有機會獲得好禮", version)), shown.keySet());
            Intent news = shown.get("本週新增 5 家餐廳優惠券，快來看看！");
            assertEquals(WebActivity.class.getName(), news.getComponent().getClassName());
            assertTrue(news.getStringExtra("url").endsWith("/cdn/web/news1.html"));
            assertEquals("market://details?id=chiu.hyatt.diningofferstw", shown.get(version).getDataString());
        } finally {
            // Deleted even when an assertion fails, so other tests start without the version
            // override.
            config.delete();
        }
    }

    @Test
    public void backKeyPromptsAfterSevenDays() {
        // DATE_FIRST_USE is stored as a yyyy-MM-dd HH:mm:ss string. Six days ago is under the
        // seven-day threshold, so back finishes the activity and shows no dialog.
        sp().edit().putString("DATE_FIRST_USE", daysAgo(6)).apply();
        MainActivity early = main();
        early.onBackPressed();
        assertTrue(early.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // Eight days ago passes the threshold, so back shows the prompt and keeps the activity
        // open.
        sp().edit().putString("DATE_FIRST_USE", daysAgo(8)).apply();
        MainActivity a = main();
        a.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertFalse(a.isFinishing());
        // "never show again" turns the alert-on-close setting off: the back key then closes
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(100);
        assertFalse(sp().getBoolean("ALERT_SET", true));
        // The same activity, with the prompt now turned off, finishes on back.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Runs a MainActivity through setup (create, start, resume, visible), using whatever
     * preferences are stored at that moment.
     */
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Looks up text through Lang.getString, the same call row uses for matching, so expected and
     * shown strings follow the same language.
     */
    private static String s(int id) {
        return Lang.getString(app(), id);
    }

    /** The drawer row with this title, scrolled into view. */
    private static View row(MainActivity a, int title) {
        // Matches each item's content against the localized title and returns on the first match.
        ListView list = a.findViewById(R.id.left_drawer);
        String text = Lang.getString(a, title);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(((ItemDrawer) list.getItemAtPosition(i)).content)) {
                // setSelection scrolls the row into view and settle lets the list lay out. The
                // child index is then the adapter position minus the first visible position:
                // position 9 with 4 first visible gives child 5.
                list.setSelection(i);
                settle(100);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // No item matches the title, so the test fails and names the missing text.
        throw new AssertionError("no drawer row " + text);
    }

    private static void tap(View row) {
        // The position comes from the list and is passed again as the id, so item click listeners
        // receive what a real touch would give them.
        ListView list = (ListView) row.getParent();
        int p = list.getPositionForView(row);
        list.performItemClick(row, p, p);
    }

    /** A link in the page clicked: the WebView asks its client whether to leave the page. */
    private static boolean click(WebView wv, String url) {
        // A minimal request: main frame, GET, with a user gesture, not a redirect and no headers.
        // Only the URL varies between calls.
        WebResourceRequest r = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // Calls the client's request-based override directly, so no page load takes place and only
        // the client's decision is returned.
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, r);
    }

    private static String daysAgo(int days) {
        // The L suffix keeps days times 86,400,000 ms in long arithmetic; 8 days gives 691,200,000
        // ms. The date is formatted in the default time zone with Locale.US digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }
}
