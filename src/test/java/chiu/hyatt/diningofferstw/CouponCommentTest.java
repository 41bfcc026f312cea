/*
 * Tests of coupon comments, run against the in-process server, on the store page, the comment list
 * screen and the comment dialog. The store page is opened through C.goStore, while the list screen
 * is built from explicit extras, and each dialog is taken from ShadowDialog.getLatestDialog.
 * Sign-in state is GlobalVar.USER_ID: it is set by the login dialog, or set to 1 directly so a
 * test can act as that member. Controls are located by their shown text or by the ItemData tag on
 * a coupon's comment container, with neighbours reached by fixed positions relative to it. post()
 * adds comments as member 2 straight through the server's API to build data.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chiu.hyatt.diningofferstw.dialog.CouponCommentDialog;
import chiu.hyatt.diningofferstw.dialog.LoginDialog;
import chiu.hyatt.diningofferstw.item.ItemData;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.C;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Coupon comments on the store page, the comment list screen and the comment dialog. */
public class CouponCommentTest extends AppTestBase {

    @Test
    public void commentPostedThenListedAndCountedOnStorePage() {
        Activity store = openStore("dsd001");
        // The container lists the count as "N 讚 ". Coupon c1 starts with one comment.
        waitFor("comments on c1", () -> texts(comments(store, "c1.jpg")).contains("1 讚 "));
        // signed out, the comment button asks to sign in
        commentButton(store, "c1.jpg").performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog);
        // The first EditText in the login dialog is the account field and the second is the
        // password field. The wait ends once USER_ID becomes 1.
        editTexts(login).get(0).setText("demo@example.com");
        editTexts(login).get(1).setText("123456");
        click(login.getWindow().getDecorView(), "登入");
        waitFor("signed in", () -> globalVar().USER_ID == 1);
        login.dismiss();

        commentButton(store, "c1.jpg").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CouponCommentDialog);
        editTexts(dialog).get(0).setText("新品也能用券");
        // The "讚" button sends the comment with that rating. The input is disabled straight away
        // while the send is in flight.
        click(dialog.getWindow().getDecorView(), "讚");
        assertFalse(editTexts(dialog).get(0).isEnabled());
        // When the send succeeds, the dialog closes, the count rises to 2 and the new comment's
        // line shows on the store page.
        waitFor("the new count on the store page", () -> texts(comments(store, "c1.jpg")).contains("2 讚 "));
        assertFalse(dialog.isShowing());
        assertTrue(texts(comments(store, "c1.jpg")).contains("讚 美食家 新品也能用券"));

        // Clicking the container opens the list screen. The intent is read first, then used to
        // build that screen.
        comments(store, "c1.jpg").performClick();
        Intent intent = nextStarted();
        assertEquals(CouponCommentListActivity.class.getName(), intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(CouponCommentListActivity.class, intent).setup().get();
        waitFor("the new comment listed", () -> findText(decor(list), "新品也能用券") != null);
        assertNotNull(findText(decor(list), "這張優惠券很划算，門市都能用。"));
    }

    @Test
    public void ownCommentEditedAndRemoved() {
        // Setting USER_ID acts as member 1 without going through the login dialog.
        globalVar().USER_ID = 1;
        Activity list = openList("dsd001", "c1.jpg");
        waitFor("the list", () -> findText(decor(list), "還可以，假日人比較多。") != null);
        // another member's comment opens nothing
        row(list, "這張優惠券很划算，門市都能用。").performClick();
        // A row written by another member opens no comment dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CouponCommentDialog);

        row(list, "還可以，假日人比較多。").performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        editTexts(edit).get(0).setText("改過：平日人少");
        // The "普通" button saves the edit with that rating. The old text disappears from the
        // reloaded list.
        click(edit.getWindow().getDecorView(), "普通");
        waitFor("the edited comment", () -> findText(decor(list), "改過：平日人少") != null);
        assertNull(findText(decor(list), "還可以，假日人比較多。"));

        row(list, "改過：平日人少").performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "移除");
        // The wait needs the other member's comment still shown, so the removed comment's absence
        // is not just an empty or half-loaded list.
        waitFor("the comment removed", () -> findText(decor(list), "這張優惠券很划算，門市都能用。") != null
                && findText(decor(list), "改過：平日人少") == null);
    }

    @Test
    public void emptyCommentIsRefused() {
        globalVar().USER_ID = 1;
        Activity list = openList("dsd001", "c2.jpg");
        waitFor("the list", () -> findText(decor(list), "部分門市不適用，要先問清楚。") != null);
        click(decor(list), "留言");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Content of only spaces is refused as empty.
        editTexts(dialog).get(0).setText("   ");
        click(dialog.getWindow().getDecorView(), "讚");
        assertNotNull(findText(dialog.getWindow().getDecorView(), "請輸入內容"));
        // Even after a while the dialog stays open, so nothing was sent.
        settle(500);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void listPagesPast20() throws Exception {
        // Twenty-two comments are posted by member 2. The list shows the newest first, twenty per
        // page, so page one holds 22 down to 3.
        for (int i = 1; i <= 22; i++) {
            post("dsd002", "c1.jpg", "第" + i + "則");
        }
        Activity list = openList("dsd002", "c1.jpg");
        waitFor("the first page", () -> findText(decor(list), "第22則") != null);
        assertNotNull(findText(decor(list), "第3則"));
        assertNull(findText(decor(list), "第2則"));
        click(decor(list), "查看更多");
        waitFor("the second page", () -> findText(decor(list), "第1則") != null);
        assertNull(findText(decor(list), "查看更多"));
        // Exactly 22 numbered lines after both pages shows that no comment was repeated or lost
        // across the page boundary.
        assertEquals(22, texts(decor(list)).stream().filter(t -> t.matches("第\\d+則")).count());
    }

    @Test
    public void listReloadsAfterAnError() throws Exception {
        // With the server stopped, the list load fails and the reload button appears.
        server.stop();
        Activity list = openList("dsd001", "c2.jpg");
        waitFor("the reload button", () -> findText(decor(list), "讀取失敗，點此重新讀取") != null);
        // The server is restarted on the configured port, the one the app's base URLs use.
        server = StubServer.start(Integer.getInteger("server.port", 18080));
        click(decor(list), "讀取失敗，點此重新讀取");
        waitFor("the list", () -> findText(decor(list), "部分門市不適用，要先問清楚。") != null);
    }

    @Test
    public void listWithoutCommentsSaysSo() {
        Activity list = openList("dsd001", "c4.jpg");
        // Coupon c4 has no comments, so the list shows the empty message.
        waitFor("the empty list's message", () -> findText(decor(list), "目前沒有資料") != null);
    }

    // ---- helpers

    /** The store page as the home grid opens it (C.goStore). */
    private static Activity openStore(String sid) {
        // No MainActivity runs here, so STORE_DATA is filled directly from getStoreData before the
        // store is looked up.
        globalVar().STORE_DATA = globalVar().getStoreData();
        ItemStore store = globalVar().STORE_DATA.stream().filter(s -> s.sid.equals(sid)).findFirst().get();
        // A bare Activity is used only as the context that starts StoreActivity. The intent is
        // then read back through nextStarted.
        C.goStore(Robolectric.buildActivity(Activity.class).setup().get(), store, null);
        return Robolectric.buildActivity(StoreActivity.class, nextStarted()).setup().get();
    }

    /** The list screen with the extras the store page gives it. */
    private static Activity openList(String sid, String pic) {
        // An empty sdate and country TW are the extras this test gives the list screen.
        Intent intent = new Intent(app(), CouponCommentListActivity.class)
                .putExtra("ids", sid).putExtra("pic", pic).putExtra("sdate", "").putExtra("country", "TW");
        return Robolectric.buildActivity(CouponCommentListActivity.class, intent).setup().get();
    }

    /** A new comment of member 2, through the server's own API (the form field data, as CouponCommentDialog sends it). */
    private static void post(String ids, String pic, String content) throws Exception {
        // An id of 0 is the value post() sends for a new comment. The idu value of 2 posts as a
        // member other than the one the tests sign in as.
        Map<String, Object> data = new HashMap<>();
        data.put("id", 0);
        data.put("idu", 2);
        data.put("ids", ids);
        data.put("pic", pic);
        data.put("status", 1);
        data.put("type", 0);
        data.put("content", content);
        data.put("country", "TW");
        HttpURLConnection c = (HttpURLConnection) new URL(app().getString(R.string.config_post_base) + "/couponComment").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is a form field named data, holding the URL-encoded JSON from C.getJson.
            out.write(("data=" + URLEncoder.encode(C.getJson(data), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // The test treats "9000" as the server's success answer and fails on anything else.
        assertEquals("9000", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static void click(View root, String text) {
        View v = findText(root, text);
        assertNotNull(text, v);
        v.performClick();
    }

    /** The comment container of a coupon image on the store page (tagged with its ItemData), once the row is built. */
    private static LinearLayout comments(Activity store, String pic) {
        // This returns null until the coupon's row has been built, which is why the callers use it
        // inside waitFor.
        return first(decor(store), LinearLayout.class, v -> v.getTag() instanceof ItemData && pic.equals(((ItemData) v.getTag()).fileName));
    }

    /** The comment button sits first in the button bar just above the comment container. */
    private static View commentButton(Activity store, String pic) {
        LinearLayout ll = comments(store, pic);
        ViewGroup row = (ViewGroup) ll.getParent();
        // This relies on the layout: the button bar is the container's previous sibling, and the
        // comment button is that bar's first child.
        return ((ViewGroup) row.getChildAt(row.indexOfChild(ll) - 1)).getChildAt(0);
    }

    /** A comment row on the list screen: the content's line sits in the row's right column. */
    private static View row(Activity list, String content) {
        // The content text sits two levels below the clickable row.
        return (View) findText(decor(list), content).getParent().getParent();
    }

    /**
     * EditTexts come in tree order, so index 0 is the first input. Unlike texts(), hidden views
     * are included.
     */
    private static List<EditText> editTexts(Dialog d) {
        List<View> all = new ArrayList<>();
        views(d.getWindow().getDecorView(), all);
        List<EditText> out = new ArrayList<>();
        for (View v : all) {
            if (v instanceof EditText) out.add((EditText) v);
        }
        return out;
    }

    private static void views(View v, List<View> out) {
        if (v == null) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
