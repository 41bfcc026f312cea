/*
 * Tests of the card tab, the campaign list and one campaign, run against the in-process server.
 * Campaigns are identified by title: shown() maps each visible title found in TITLES to its
 * 1-based id, so assertions compare id lists in display order. tap() drops earlier started
 * intents, clicks, runs the main looper and returns the intent the click started, so a destination
 * is checked without launching it. cacheCard stores the /a/home answer in DATA_CARDTW before a
 * list activity is built. filter picks a menu choice and waits for either results or the empty
 * message. serverDown stops the server for the length of a block and restarts it on the same port.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import chiu.hyatt.diningofferstw.fragment.CardFragment;
import stubserver.StubServer;
import com.wang.avi.AVLoadingIndicatorView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card tab, the campaign list with its filters and paging, one campaign and its report. */
public class CampaignTest extends AppTestBase {
    /** The titles of the current TW campaigns 1..12 of stubs/server/data/campaigns.json. */
    private static final List<String> TITLES = List.of("刷卡享王品集團餐廳 9 折", "週末燒肉吃到飽第二人半價", "咖啡買一送一",
            "甜點下午茶套餐 85 折", "百貨美食街滿 500 折 50", "飯店自助早餐 8 折", "火鍋店刷卡滿額贈肉盤", "日式料理午間套餐 9 折",
            "速食套餐加購飲料 10 元", "牛排館平日晚餐 88 折", "連鎖咖啡第二杯 5 折", "海鮮熱炒消費滿千折百");
    /** How long to wait for the app's network work (the machine may be busy). */
    private static final long WAIT = 60000;

    @Test
    public void cardTabShowsTypesAndTopCampaigns() {
        // The card tab's data arrives only after MainActivity's delayed /a/home fetch, which
        // explains the wait of 15 s plus WAIT below.
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View[] card = new View[1];
        // MainActivity fetches /a/home 15 s after its start
        waitFor("card tab filled", () -> {
            // The fragment list is scanned on every poll because the CardFragment may attach after
            // the first check.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof CardFragment) card[0] = f.getView();
            }
            return card[0] != null && !shown(card[0]).isEmpty();
        }, 15000 + WAIT);
        assertTrue(texts(card[0]).containsAll(List.of("美食餐廳", "咖啡甜點", "百貨購物", "旅遊住宿", "休閒娛樂", "生活其他")));
        // The card tab lists campaigns 1 to 10 in order, not all twelve.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), shown(card[0]));

        // Tapping a type label starts the list with that type in the type1 extra; here the tapped
        // label gives "2".
        Intent type = tap(findText(card[0], "咖啡甜點"));
        assertEquals("2", type.getStringExtra("type1"));
        // The "熱門活動" heading itself is not the click target, its parent is. The all-campaigns
        // intent carries no type1.
        Intent all = tap((View) findText(card[0], "熱門活動").getParent());
        assertEquals(CampaignListActivity.class.getName(), all.getComponent().getClassName());
        assertNull(all.getStringExtra("type1"));
        // A campaign row is the title's grandparent. Its intent carries the campaign id and the
        // card issuer's name.
        Intent one = tap((View) findText(card[0], TITLES.get(1)).getParent().getParent());
        assertEquals(CampaignActivity.class.getName(), one.getComponent().getClassName());
        assertEquals("2", one.getStringExtra("id"));
        assertEquals("國泰世華銀行", one.getStringExtra("cName"));

        // The list is built from the intent the type tap produced, and shows only that type's
        // campaigns, 3, 4 and 11.
        View list = Robolectric.buildActivity(CampaignListActivity.class, type).setup().get().getWindow().getDecorView();
        waitFor("type list", () -> !shown(list).isEmpty(), WAIT);
        assertEquals(List.of(3, 4, 11), shown(list));
    }

    @Test
    public void listPagesAndFilters() throws Exception {
        cacheCard();
        // campaign 1 without its start date
        sp().edit().putString("DATA_CARDTW", sp().getString("DATA_CARDTW", "").replaceFirst(",\"Sdate\":\"[^\"]*\"", "")).commit();
        Activity a = Robolectric.buildActivity(CampaignListActivity.class).setup().get();
        View list = a.getWindow().getDecorView();
        waitFor("first page", () -> findText(list, "查看更多") != null, WAIT);
        // Campaign 1 is still listed without a start date.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), shown(list));
        // With the port closed, the page request fails, and waiting for the spinner to go away
        // proves that failure handling puts the button back.
        serverDown(() -> { // the next page does not come: the button is back in place of the spinner
            findText(list, "查看更多").performClick();
            waitFor("the spinner gone", () -> first(list, AVLoadingIndicatorView.class, v -> true) == null, WAIT);
        });
        // After the restart the same button loads the second page, 11 and 12. Once the last page
        // has loaded, the button is gone.
        findText(list, "查看更多").performClick();
        waitFor("second page", () -> shown(list).size() > 10, WAIT);
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), shown(list));
        assertNull(findText(list, "查看更多"));

        // The filters add up: the company choice leaves 1, 2 and 9, the type2 choice narrows that
        // to 1 and 9, and the address choice to 9.
        filter(a, R.id.item_company, 1); // 國泰世華銀行
        assertEquals(List.of(1, 2, 9), shown(list));
        filter(a, R.id.item_type2, 1); // 速食
        assertEquals(List.of(1, 9), shown(list));
        filter(a, R.id.item_address, 8); // 新竹
        assertEquals(List.of(9), shown(list));
        // A new address choice replaces the earlier one rather than adding to it, and with the
        // other two filters still set nothing matches.
        filter(a, R.id.item_address, 4); // 臺中
        assertNotNull(findText(list, "目前沒有資料"));
    }

    @Test
    public void aFilterPickedWhileTheNextPageLoadsShowsItsOwnListOnly() throws Exception {
        // A filter is picked while the second page is still loading. Only the filtered result may
        // show, so the late page must not be appended to it.
        cacheCard();
        Activity a = Robolectric.buildActivity(CampaignListActivity.class).setup().get();
        View list = a.getWindow().getDecorView();
        waitFor("first page", () -> findText(list, "查看更多") != null, WAIT);
        findText(list, "查看更多").performClick();
        filter(a, R.id.item_address, 8); // 新竹
        // Two seconds give the late page answer time to arrive before the check.
        settle(2000);
        assertEquals(List.of(9), shown(list));
    }

    @Test
    public void campaignShowsDetailsAndOpensRecommended() {
        Activity a = Robolectric.buildActivity(CampaignActivity.class, campaign1()).setup().get();
        View v = a.getWindow().getDecorView();
        waitFor("details", () -> findText(v, "國泰世華銀行") != null, WAIT);
        // The Taipei zone keeps today's date in step with campaign1's sdate extra, even when the
        // machine runs in another zone.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Taipei"));
        // The period line is "start ~ end": the start is the sdate extra (yesterday), and the test
        // expects the end 30 days after today.
        assertTrue(texts(v).containsAll(List.of(today.minusDays(1) + " ~ " + today.plusDays(30),
                "活動期間於陶板屋以指定信用卡消費，即享王品集團 9 折優惠。", "陶板屋，提供舒適的用餐環境與多樣化的餐點選擇。",
                "1. 優惠不得與其他優惠合併使用。\n2. 活動內容以店家現場公告為準。",
                "查看地圖：臺北市中山區南京東路二段1號", "撥打電話：0225678901")));
        // Campaign 1 shows with 2, 8 and 10 as its recommended campaigns.
        assertEquals(List.of(1, 2, 8, 10), shown(v));

        Intent map = tap(findText(v, "查看地圖：臺北市中山區南京東路二段1號"));
        // The map intent's URI is percent-encoded, so it is decoded before the address is looked
        // for.
        assertTrue(Uri.decode(map.toUri(0)).contains("臺北市中山區南京東路二段1號"));
        Intent dial = tap(findText(v, "撥打電話：0225678901"));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0225678901", dial.getDataString());
        Intent web = tap(findText(v, "活動　詳情"));
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/cdn/web/campaign1.html"));
        // A package is registered for a text/plain ACTION_SEND, so the share click has something
        // to resolve to and starts an intent tap can read.
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "share.app";
        share.activityInfo.name = "Share";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);
        Intent sent = tap(findText(v, "分享"));
        // The shared text ends with a line break, the title, another line break and the deals
        // extra.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + TITLES.get(0) + "\n王品集團 9 折"));

        Intent other = tap((View) findText(v, TITLES.get(7)).getParent().getParent());
        assertEquals(CampaignActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("8", other.getStringExtra("id"));
        assertEquals("玉山銀行", other.getStringExtra("cName"));
    }

    @Test
    public void reportSentAndShortOneRefused() {
        Activity a = Robolectric.buildActivity(CampaignActivity.class, campaign1()).setup().get();
        waitFor("details", () -> findText(a.getWindow().getDecorView(), "國泰世華銀行") != null, WAIT);
        // "資料有誤" is well short of 20 characters, so sending it only shows the length message and
        // nothing reaches the server.
        shadowOf(a).clickMenuItem(R.id.item_report);
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d.getWindow().getDecorView();
        EditText et = first(v, EditText.class, e -> true);
        et.setText("資料有誤");
        findText(v, "送出").performClick();
        assertNotNull(findText(v, "請輸入 20 到 512 個字"));

        // This text is more than 20 characters long, so it passes the length check.
        String words = "活動頁面的地址與電話已經變更，請更新店家資料，謝謝。";
        et.setText(words);
        findText(v, "送出").performClick();
        waitFor("report sent", () -> findText(v, "感謝您的回報！") != null, WAIT);
        // The server keeps each report as one string: the title, then fixed System, COUNTRY, ID
        // and URL lines, then the feedback. The URL uses the server's actual port.
        assertEquals(List.of(TITLES.get(0) + "\nSystem：Android\nCOUNTRY：TW\nID：1\nURL：http://localhost:"
                + server.port() + "/cdn/web/campaign1.html\nFeedback：\n" + words), server.campaignReports());
    }

    private static Intent campaign1() {
        // These are the extras the list gives a campaign; sdate is yesterday at midnight, in the
        // app's date format.
        return new Intent(app(), CampaignActivity.class).putExtra("title", TITLES.get(0)).putExtra("deals", "王品集團 9 折")
                .putExtra("cName", "國泰世華銀行").putExtra("id", "1")
                .putExtra("sdate", LocalDate.now(ZoneId.of("Asia/Taipei")).minusDays(1) + " 00:00:00");
    }

    /** The cache that MainActivity.loadCard writes (DATA_CARD + country), from the server's /a/home. */
    private static void cacheCard() throws Exception {
        // The test calls the server's /a/home for TW with a POST and stores the raw body exactly
        // as returned.
        HttpURLConnection c = (HttpURLConnection) new URL(app().getString(R.string.config_campaign_base) + "/a/home?c=TW").openConnection();
        c.setRequestMethod("POST");
        // commit() makes the cache visible before the next activity is built.
        sp().edit().putString("DATA_CARDTW", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).commit();
    }

    /** Runs r with the server replacement stopped (its port closed), then starts it again. */
    private static void serverDown(Runnable r) throws Exception {
        // The port is saved first so the restart reuses it; the app's configured base URLs point
        // at that port.
        int port = server.port();
        server.stop();
        try {
            r.run();
        } finally {
            // The restart sits in finally, so later steps and tests still have a server even if r
            // throws.
            server = StubServer.start(port);
        }
    }

    /** Picks a menu filter's choice and waits for the list it loads. */
    private static void filter(Activity a, int menuId, int index) {
        // The menu item opens an AlertDialog list, and index picks the row in that list.
        shadowOf(a).clickMenuItem(menuId);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        View list = a.getWindow().getDecorView();
        // Either outcome ends the wait: some campaigns shown, or the empty message.
        waitFor("filtered list", () -> !shown(list).isEmpty() || findText(list, "目前沒有資料") != null, WAIT);
    }

    /** The ids (1..12) of the campaigns whose titles show, in order. */
    private static List<Integer> shown(View v) {
        // Texts that are not titles are skipped. A title that shows twice would be counted twice.
        return texts(v).stream().filter(TITLES::contains).map(t -> TITLES.indexOf(t) + 1).collect(Collectors.toList());
    }

    /**
     * The empty loop drains every queued start, so the intent returned belongs to this click
     * alone.
     */
    private static Intent tap(View v) {
        while (nextStarted() != null) ;
        v.performClick();
        // The looper is idled because a click may post its startActivity instead of calling it at
        // once.
        ShadowLooper.idleMainLooper();
        return nextStarted();
    }
}
