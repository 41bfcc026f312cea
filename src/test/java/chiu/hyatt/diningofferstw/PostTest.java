/*
 * Robolectric tests that drive the post screens through their real views against the local server
 * that the base class runs: the form tab, the My tab, the post list, a single post, its replies
 * and the refuse screen. Each test finds views by the text they show, taps them and answers the
 * latest dialog. It then reads the server's JSON or images back over HTTP to check what was
 * stored. A screen started by a tap is caught as an intent with nextStarted after drainStarted has
 * emptied older ones, and is then built by hand. Results of the editor, chooser and crop screens
 * are handed back to the caller with receiveResult.
 */
package chiu.hyatt.diningofferstw;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import chiu.hyatt.diningofferstw.model.C;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing, editing and deleting a post; reading posts, replies and reports; a refused post. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostTest extends AppTestBase {
    /**
     * Ten characters repeated five times, so 50 in all, the least the content check accepts; the
     * form-check test drops the first character with substring(1) to fall one short.
     */
    private static final String CONTENT_50 = "湯頭濃郁牛肉軟嫩好吃湯頭濃郁牛肉軟嫩好吃湯頭濃郁牛肉軟嫩好吃湯頭濃郁牛肉軟嫩好吃湯頭濃郁牛肉軟嫩好吃";

    @Test
    public void writingAPostWithTwoPhotosSendsItForReviewAndTheMyTabShowsItOnce() throws Exception {
        MainActivity main = signedInMain();
        // Opens the My tab before posting and waits for an existing own post, so the tab is
        // already loaded and has to pick up the new post by itself later.
        View my = myTab(main, "巷口老字號牛肉麵");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        View form = main.tabsPagerAdapter.postFragment.getView();
        field(form, "標題").setText("港式燒臘便當");
        // The content, area and type rows take no typing: each opens PostEditDataActivity, and
        // editData edits there and returns the result to main.
        editData(main, field(form, "內容"), a -> firstEditText(a).setText(CONTENT_50));
        editData(main, field(form, "縣市"), a -> findText(decor(a), "臺北市").performClick());
        editData(main, field(form, "類別"), a -> findText(decor(a), "中式").performClick());
        field(form, "地址").setText("臺北市中山區南京東路100號");
        field(form, "電話").setText("0225001234");
        // Each call goes through the chooser and then the crop screen, so two photos are attached.
        addPhoto(main, form);
        addPhoto(main, form);

        // Submitting first asks for confirmation; the success dialog only appears once the upload
        // has finished, and each dialog is closed with 確定.
        findText(form, "投稿").performClick();
        clickInDialog("確定");
        waitFor("sent", () -> findText(dialog(), "投稿成功") != null);
        clickInDialog("確定");

        // ownPosts lists newest first, so index 0 is the post just sent.
        JsonNode own = ownPosts(), post = own.get(0);
        assertEquals("港式燒臘便當", post.get("Title").asText());
        // Status 0 is the state that the My tab labels 等待審核 in the count below.
        assertEquals(0, post.get("Status").asInt());
        assertEquals(CONTENT_50, post.get("Content").asText());
        assertEquals("臺北市|中式", post.get("Area").asText() + "|" + post.get("Type").asText());
        // both photos as cropped to 4:3 (Robolectric's MediaStore reads a picked image as a blank 100x100 one)
        assertEquals("100x75", size(photo(post, 1)));
        assertEquals("100x75", size(photo(post, 2)));
        // A successful submit empties the form, so the title field reads "" again.
        assertEquals("", field(form, "標題").getText().toString());

        // the My tab lists each own post (pending, published, refused) once
        waitFor("my tab shows the new post", () -> findText(my, "港式燒臘便當") != null);
        // The extra settle gives any later reload of the tab time to run, so a row added twice
        // would show up in the counts.
        settle(1500);
        List<String> shown = texts(my);
        int pending = 0;
        for (JsonNode p : own) {
            // Every own title on the server must appear exactly once, and each post with Status 0
            // must add one 等待審核 label.
            assertEquals(p.get("Title").asText(), 1, Collections.frequency(shown, p.get("Title").asText()));
            pending += p.get("Status").asInt() == 0 ? 1 : 0;
        }
        assertEquals(pending, Collections.frequency(shown, "等待審核"));
    }

    @Test
    public void ownPendingPostIsEditedAndDeleted() throws Exception {
        // Member 1's pending post 板橋人氣拉麵, which the server holds as post 102, is opened from the
        // My tab.
        View my = myTab(signedInMain(), "板橋人氣拉麵");
        PostEditActivity edit = openRow(my, "板橋人氣拉麵", PostEditActivity.class);
        // A view tagged with the integer 1 appears only once the post's existing photo has been
        // placed in the form.
        waitFor("its photo in the form", () -> decor(edit).findViewWithTag(1) != null);
        field(decor(edit), "標題").setText("板橋人氣拉麵（二訪）");
        findText(decor(edit), "更新").performClick();
        clickInDialog("確定");
        waitFor("updated", () -> findText(dialog(), "投稿編輯成功") != null);
        clickInDialog("確定");
        // Closing the success dialog finishes the edit screen.
        assertTrue(edit.isFinishing());
        JsonNode post = ownPost(102);
        // Title, Status and Image are joined into one string, so one assertion reports all three;
        // Status stays 0, so the post is still pending after the edit.
        assertEquals("板橋人氣拉麵（二訪）|0|1", post.get("Title").asText() + "|" + post.get("Status").asInt() + "|" + post.get("Image").asInt());
        // the main screen that opens lists the edited post once, under its new title only
        View fresh = myTab(Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get(), "板橋人氣拉麵（二訪）");
        settle(1500);
        assertEquals(1, Collections.frequency(texts(fresh), "板橋人氣拉麵（二訪）"));
        assertNull(findText(fresh, "板橋人氣拉麵"));

        // The first edit screen has finished, so a new one is built from the same intent to reach
        // the delete menu item.
        PostEditActivity again = Robolectric.buildActivity(PostEditActivity.class, edit.getIntent()).setup().get();
        shadowOf(again).clickMenuItem(R.id.item_delete);
        clickInDialog("確定");
        waitFor("deleted", () -> findText(dialog(), "投稿刪除成功") != null);
        // ownPost returns null once id 102 is no longer among member 1's posts.
        assertNull(ownPost(102));
    }

    @Test
    public void postListFiltersAndPagesAndAPostShowsPhotosRepliesAndTakesAReplyAndAReport() throws Exception {
        // Member 2 is signed in so that the reply below is stored with Idu 2.
        signIn(2, "小吃貨");
        // DATA_POSTS is seeded with the server's first page, so the list starts from stored posts.
        sp().edit().putString("DATA_POSTS", get("/post/a/posts?p=0").toString()).apply();
        PostListActivity list = Robolectric.buildActivity(PostListActivity.class).setup().get();
        View v = decor(list);
        // rows counts published rows; the first page shows 10 of them plus 讀取更多, and tapping it
        // adds one more for 11.
        waitFor("first page", () -> rows(v) == 10 && findText(v, "讀取更多") != null);
        findText(v, "讀取更多").performClick();
        waitFor("second page", () -> rows(v) == 11 && findText(v, "嘉義火雞肉飯") != null);
        choose(list, R.id.item_area, 1); // 臺北市
        // The area filter leaves 3 rows; adding the type filter leaves 1, and resetting the type
        // to index 0 brings back the area's 3.
        waitFor("area filter", () -> rows(v) == 3 && findText(v, "大安巷弄咖啡館") != null);
        choose(list, R.id.item_type, 3); // 日式
        waitFor("type filter", () -> rows(v) == 1 && findText(v, "信義區壽司吧") != null);
        choose(list, R.id.item_type, 0); // 全部
        waitFor("type filter off", () -> rows(v) == 3);

        PostActivity post = openRow(v, "巷口老字號牛肉麵", PostActivity.class);
        View pv = decor(post);
        assertNotNull(findText(pv, "謝謝，記得加點滷豆干，很推薦。"));
        // photos counts only URL-tagged images with a 4:3 bitmap, so square placeholders still
        // waiting for the server are not counted.
        waitFor("two photos from the server (4:3)", () -> photos(pv) == 2);
        findText(pv, "留言").performClick();
        firstEditText(dialog()).setText("下次點大碗的");
        clickInDialog("讚");
        waitFor("reply shown", () -> findText(pv, "下次點大碗的") != null);
        // The first reply the server returns for post 101 must be the new one, with its content,
        // Type and author id joined into one string.
        JsonNode reply = get("/post/a/reply?idp=101").get(0);
        assertEquals("下次點大碗的|1|2", reply.get("Content").asText() + "|" + reply.get("Type").asInt() + "|" + reply.get("Idu").asInt());

        // The queue is emptied so that the next started intent is the reply list; the tap goes to
        // the parent of 查看全部 〉, the view that handles the click.
        drainStarted();
        ((View) findText(pv, "查看全部 〉").getParent()).performClick();
        View rv = decor(Robolectric.buildActivity(ReplyListActivity.class, nextStarted()).setup().get());
        // The reply list must hold both the new reply and an earlier one.
        waitFor("reply list", () -> findText(rv, "下次點大碗的") != null && findText(rv, "看起來好好吃，週末就去試試！") != null);

        shadowOf(post).clickMenuItem(R.id.item_report);
        firstEditText(dialog()).setText("地址寫錯了");
        clickInDialog("送出");
        waitFor("reported", () -> findText(dialog(), "檢舉成功，我們會盡快處理") != null);
    }

    @Test
    public void aFilterPickedBeforeTheStoredPostsShowReplacesThem() throws Exception {
        // The stored posts are seeded and a filter is picked at once, before they are shown; the
        // result must be the 3 filtered rows with no 讀取更多, so the stored page did not replace the
        // filtered list.
        sp().edit().putString("DATA_POSTS", get("/post/a/posts?p=0").toString()).apply();
        PostListActivity list = Robolectric.buildActivity(PostListActivity.class).setup().get();
        View v = decor(list);
        choose(list, R.id.item_area, 1); // 臺北市
        waitFor("area filter", () -> findText(v, "大安巷弄咖啡館") != null);
        // settle gives a late load of the stored posts time to arrive before the rows are counted.
        settle(1500);
        assertEquals(3, rows(v));
        assertNull(findText(v, "讀取更多"));
    }

    @Test
    public void replyListOfAPostWithoutRepliesSaysSo() {
        // The reply list takes the post id as the int extra idp; post 104 is expected to have no
        // replies.
        Intent all = new Intent(app(), ReplyListActivity.class).putExtra("idp", 104);
        View rv = decor(Robolectric.buildActivity(ReplyListActivity.class, all).setup().get());
        waitFor("the empty list's message", () -> findText(rv, "目前沒有資料") != null);
    }

    @Test
    public void refusedPostShowsItsReasonsIsAppealedAndDeleted() throws Exception {
        View my = myTab(signedInMain(), "甜點店初體驗");
        RefuseActivity refuse = openRow(my, "甜點店初體驗", RefuseActivity.class);
        View v = decor(refuse);
        waitFor("reasons", () -> findText(v, "投稿內容字數不足，請補充用餐心得後再投稿。") != null
                && findText(v, "照片與店家內容無關，請重新上傳店家或餐點照片。") != null);
        // The button text contains an ideographic space, and the lookup uses it exactly as the
        // screen shows it.
        findText(v, "申　訴").performClick();
        firstEditText(dialog()).setText("已補充用餐心得，也換成了店內的蛋糕照片。");
        clickInDialog("送出");
        waitFor("appeal shown", () -> findText(v, "已補充用餐心得，也換成了店內的蛋糕照片。") != null && findText(v, "剛剛 申訴") != null);
        JsonNode reasons = get("/post/a/refuse?idp=103").get("RefuseReasons");
        // The appeal is the third entry (index 2) of RefuseReasons, after the two reasons shown
        // above, stored with R 1 and its text as C.
        assertEquals("1|已補充用餐心得，也換成了店內的蛋糕照片。", reasons.get(2).get("R").asText() + "|" + reasons.get(2).get("C").asText());

        shadowOf(refuse).clickMenuItem(R.id.item_delete);
        clickInDialog("確定");
        waitFor("deleted", () -> findText(dialog(), "投稿刪除成功") != null);
        assertNull(ownPost(103));
    }

    @Test
    public void theFormChecksShowTheirMessagesAndSignedOutSubmittingAsksToSignIn() throws Exception {
        // main() does not sign in, so the final submit is made signed out.
        MainActivity main = main();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        View form = main.tabsPagerAdapter.postFragment.getView();
        // An empty form shows one message for each check, seven in all.
        findText(form, "投稿").performClick();
        for (String m : new String[]{"必須輸入標題", "必須輸入內容，需要 50 以上字數", "必須選擇縣市", "必須輸入地址", "必須輸入類別",
                "必須輸入電話", "必須新增圖片"}) {
            assertNotNull(m, findText(form, m));
        }

        drainStarted();
        field(form, "內容").performClick();
        // The editor's intent is kept so that finishEditor can later build the editor again from
        // it and hand its result to main.
        Intent in = nextStarted();
        PostEditDataActivity editor = Robolectric.buildActivity(PostEditDataActivity.class, in).setup().get();
        // 49 characters, one short of the minimum.
        firstEditText(editor).setText(CONTENT_50.substring(1));
        shadowOf(editor).clickMenuItem(R.id.item_finish);
        assertNotNull(findText(dialog(), "必須輸入 50 以上字數內容"));
        // Finishing with too little text shows the warning and keeps the editor open.
        assertFalse(editor.isFinishing());
        clickInDialog("繼續輸入");
        // After 繼續輸入, a fresh editor built from the same intent gets all 50 characters and its
        // result clears the content message.
        finishEditor(main, in, a -> firstEditText(a).setText(CONTENT_50));
        assertNull(findText(form, "必須輸入內容，需要 50 以上字數"));

        field(form, "標題").setText("港式燒臘便當");
        editData(main, field(form, "縣市"), a -> findText(decor(a), "臺北市").performClick());
        editData(main, field(form, "類別"), a -> findText(decor(a), "中式").performClick());
        field(form, "地址").setText("臺北市中山區南京東路100號");
        field(form, "電話").setText("0225001234");
        File notAPhoto = new File(app().getCacheDir(), "note.jpg"); // the cropper cannot load it: no photo added
        java.nio.file.Files.writeString(notAPhoto.toPath(), "not a photo");
        // The file is picked without a crop step; settle lets the failed load run before
        // submitting.
        pick(main, form, notAPhoto);
        settle(300);
        findText(form, "投稿").performClick();
        // Because no photo was added, the photo message stays.
        assertNotNull(findText(form, "必須新增圖片"));
        addPhoto(main, form);
        findText(form, "投稿").performClick();
        // With every check passing, a signed-out submit opens the 會員登入 dialog instead of sending.
        assertNotNull(findText(dialog(), "會員登入"));
    }

    // ---- helpers

    /** Signed in as LoginDialog leaves it: the member in the preferences and in GlobalVar. */
    private static void signIn(int id, String name) {
        // Only USER_ID, USER_NAME and USER_POSTS are copied into globalVar; the other keys go to
        // the preferences alone.
        sp().edit().putInt("USER_ID", id).putString("USER_NAME", name).putString("USER_SEX", "1")
                .putString("USER_VIEWS", "0").putString("USER_POSTS", "3").putString("USER_SCORE", "0").apply();
        globalVar().USER_ID = id;
        globalVar().USER_NAME = name;
        globalVar().USER_POSTS = "3";
    }

    private MainActivity signedInMain() {
        // Member 1 is the user whose posts ownPosts reads (idu=1).
        signIn(1, "美食家");
        return main();
    }

    private MainActivity main() {
        // PRIVACY_SET and COUNTRY are stored before the activity is built, the values that
        // StartTest shows a first start writes.
        sp().edit().putBoolean("PRIVACY_SET", true).putString("COUNTRY", "TW").apply();
        // The camera and storage permissions are granted on the shadow application up front, so
        // permission checks find them already granted.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(300);
        return main;
    }

    /** Shows the My tab and waits until it lists the post with this title. */
    private View myTab(MainActivity main, String title) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        settle(300);
        View my = main.tabsPagerAdapter.myFragment.getView();
        waitFor("my tab lists " + title, () -> findText(my, title) != null);
        return my;
    }

    /** Taps the row of the post with this title in a LinearLayoutPost and opens the screen it starts. */
    private static <T extends Activity> T openRow(View list, String title, Class<T> screen) {
        // The queue is emptied so that nextStarted returns the intent started by this tap.
        drainStarted();
        ((View) findText(list, title).getParent().getParent()).performClick();
        Intent in = nextStarted();
        // Fails here if the tap opened a different screen than expected.
        assertEquals(screen.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(screen, in).setup().get();
    }

    /** Rows of a LinearLayoutPost with published posts ("N 觀看 M 留言"). */
    private static int rows(View v) {
        // Only rows whose text contains " 觀看 " are counted.
        return (int) texts(v).stream().filter(t -> t.contains(" 觀看 ")).count();
    }

    /** Picks an entry of the filter menu item's single-choice dialog. */
    private static void choose(Activity a, int menuItem, int index) {
        shadowOf(a).clickMenuItem(menuItem);
        // The latest dialog is the menu item's single-choice list, and clickOnItem picks the entry
        // at index.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        settle(100);
    }

    /** Photos (tagged with their URL) that show a 4:3 image from the server instead of the square placeholder. */
    private static int photos(View v) {
        if (v instanceof ImageView && v.getTag() instanceof String && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            // A bitmap counts when width×3 equals height×4: 400x300 gives 1200 on both sides,
            // while a 100x100 square gives 300 against 400 and is skipped.
            return b.getWidth() * 3 == b.getHeight() * 4 ? 1 : 0;
        }
        int n = 0;
        if (v instanceof ViewGroup) {
            // Any other view adds up the counts of its children, depth first.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += photos(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    private static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** What the latest dialog shows. */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void clickInDialog(String text) {
        findText(dialog(), text).performClick();
        // settle lets work posted by the click run before the next step.
        settle(100);
    }

    /** The editor of a form row (DialogEditText) with this label. */
    private static EditText field(View root, String label) {
        // The label's parent row holds the editor as its second child, at index 1.
        return (EditText) ((ViewGroup) findText(root, label).getParent()).getChildAt(1);
    }

    private static EditText firstEditText(Activity a) {
        return firstEditText(decor(a));
    }

    private static EditText firstEditText(View v) {
        // Returns the first EditText found under v, with no filter applied.
        return first(v, EditText.class, e -> true);
    }

    /** Taps a row that opens PostEditDataActivity, edits there, taps finish and hands the result back. */
    private void editData(Activity caller, View row, Consumer<Activity> edit) {
        drainStarted();
        row.performClick();
        finishEditor(caller, nextStarted(), edit);
    }

    private void finishEditor(Activity caller, Intent in, Consumer<Activity> edit) {
        // Builds the editor from the intent the caller started, applies the edit, taps finish and
        // waits for it to finish. It then returns the result to the caller under that same intent,
        // which is the pairing receiveResult needs.
        PostEditDataActivity a = Robolectric.buildActivity(PostEditDataActivity.class, in).setup().get();
        edit.accept(a);
        shadowOf(a).clickMenuItem(R.id.item_finish);
        waitFor("editor finished", a::isFinishing);
        shadowOf(caller).receiveResult(in, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        settle(100);
    }

    /** Taps 新增圖片, picks a photo and finishes the crop screen that follows. */
    private void addPhoto(Activity caller, View form) throws Exception {
        // nanoTime makes each call use a new file name, so the two photos of one post do not share
        // a file.
        File f = new File(app().getCacheDir(), "pick" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 400x300 JPEG, already 4:3, is written to the cache directory as the picked file.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        pick(caller, form, f);
        // The one-slot array lets the lambda store the intent it polls for.
        Intent[] crop = new Intent[1];
        waitFor("crop screen", () -> (crop[0] = nextStarted()) != null);
        // The crop screen is finished without changes.
        finishEditor(caller, crop[0], a -> {
        });
    }

    /** Taps 新增圖片 and picks this file. */
    private static void pick(Activity caller, View form, File f) {
        drainStarted();
        findText(form, "新增圖片").performClick();
        Intent chooser = nextStarted();
        // The photo button must open a chooser; the picked file is returned to the caller as
        // RESULT_OK with the file's Uri as data.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(caller).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private static void drainStarted() {
        // Takes started intents until nextStarted returns null.
        while (nextStarted() != null) {
        }
    }

    /** What the server holds: the posts of user 1, newest first. */
    private static JsonNode ownPosts() throws Exception {
        return get("/post/a/posts?idu=1");
    }

    private static JsonNode ownPost(int id) throws Exception {
        for (JsonNode p : ownPosts()) {
            // Linear search by Id; null means member 1 has no post with that id.
            if (p.get("Id").asInt() == id) return p;
        }
        return null;
    }

    private static JsonNode get(String path) throws Exception {
        // server.port() is the port of the local server from the base class; the response body is
        // parsed into a Jackson tree.
        try (InputStream in = new URL("http://localhost:" + server.port() + path).openStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    private static BufferedImage photo(JsonNode post, int i) throws Exception {
        int id = post.get("Id").asInt();
        // A photo's URL is built from the directory given by C.getImageDirName(id) and the file
        // name id followed by C.MD5 of the photo number as a string; the tests number photos from
        // 1.
        return ImageIO.read(new URL("http://localhost:" + server.port() + "/post/static/img/" + C.getImageDirName(id)
                + "/" + id + C.MD5(i + "") + ".jpg"));
    }

    private static String size(BufferedImage img) {
        // Formats the size as "WIDTHxHEIGHT", for example "100x75".
        return img.getWidth() + "x" + img.getHeight();
    }
}
