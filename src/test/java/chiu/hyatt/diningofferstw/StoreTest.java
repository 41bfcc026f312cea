/*
 * Robolectric tests that drive the store screen and the main screen's Save tab, checking the
 * views, the intents each button starts, the rows of the saved-coupon provider and the image files
 * on disk together. The first test saves a coupon through the store screen and then uses and
 * removes it from the Save tab. The second inserts saved rows and images directly, expires one and
 * checks that the tab drops it. The helpers search the shown view tree with a type and a
 * predicate, and pick a store row's views by their Integer tag and drawable resource. waitFor,
 * settle, nextStarted, findText, app and globalVar come from AppTestBase.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import chiu.hyatt.diningofferstw.data.HProvider;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.C;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A store's coupons and the saved coupons. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest extends AppTestBase {

    /** Robolectric may hand a test the provider of the one before, with its saved coupons: start from none. */
    @Before
    public void noSavedCoupons() {
        // A null selection deletes every row, so savedCount() starts at 0 in each test.
        app().getContentResolver().delete(HProvider.CONTENT_SAVE_URI, null, null);
    }

    @Test
    public void storeCouponsListedOneSavedFoundInSaveTabAndRemoved() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ItemStore mcd = null;
        // If no store has this sid, mcd stays null and goStore receives null.
        for (ItemStore s : globalVar().STORE_DATA) if (s.sid.equals("dsd001")) mcd = s;
        C.goStore(main, mcd, null);
        // nextStarted() returns the intent that goStore started, so StoreActivity is built with
        // the same extras.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, nextStarted()).setup().get();
        View root = store.getWindow().getDecorView();
        // c1, c2 and c3 (no end date) with a collect button each, and the text row; the expired c9 is left out
        waitFor("coupons and official link", () -> icons(root, R.drawable.bar_like).size() == 3
                && store.menu != null && store.menu.findItem(R.id.item_official).isVisible());
        assertNotNull(findText(root, "麥當勞會員日：出示本畫面全品項九折優惠"));

        shadowOf(store).clickMenuItem(R.id.item_official);
        // Each menu click starts one intent, and nextStarted() takes it, so the next call sees the
        // next intent.
        assertTrue(nextStarted().getStringExtra("url").endsWith("/cdn/S001_mcd/official.html"));
        shadowOf(store).clickMenuItem(R.id.item_search);
        assertTrue(nextStarted().toUri(0).contains(Uri.encode("麥當勞")));

        // A null resId picks the row's view whose drawable does not come from a resource, which is
        // the downloaded coupon image.
        tagged(root, 0, null).performClick(); // the first coupon's image
        Intent zoom = nextStarted();
        assertTrue(zoom.getStringExtra("url").endsWith("/cdn/S001_mcd/c1.jpg"));
        Activity zoomed = Robolectric.buildActivity(ZoomActivity.class, zoom).setup().get();
        assertNotNull(((ImageView) zoomed.findViewById(R.id.tiv)).getDrawable());

        tagged(root, 1, R.drawable.btn_share).performClick();
        // The share button starts a chooser, and the actual share intent is carried in its
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        tagged(root, 1, R.drawable.bar_like).performClick(); // save c2, the one with an activity link
        // settle gives the save time to finish before the icon, the row count and the image file
        // are checked.
        settle(1000);
        assertNotNull(tagged(root, 1, R.drawable.bar_like_full_hl));
        assertEquals(1, savedCount());
        // The saved image is named by sid plus file name, here "dsd001" + "c2.jpg".
        File image = C.getOutputMediaFile("dsd001c2.jpg", app());
        assertTrue(image.exists());
        store.finish();

        View mainRoot = main.getWindow().getDecorView();
        ((View) findText(mainRoot, "收藏").getParent()).performClick();
        waitFor("the Save tab", () -> removeButtons(mainRoot).size() == 1);
        // A remove button's parent holds that row's other buttons, so the searches below stay
        // within this one coupon.
        View buttons = (View) removeButtons(mainRoot).get(0).getParent();
        findText(buttons, "活動　詳情").performClick();
        assertTrue(nextStarted().getStringExtra("url").endsWith("/cdn/web/activity.html"));
        findText(buttons, "分享").performClick();
        assertEquals("image/jpeg", ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        findText(buttons, "移除").performClick();
        waitFor("no saved coupon", () -> removeButtons(mainRoot).isEmpty() && findText(mainRoot, "目前沒有資料") != null);
        assertEquals(0, savedCount());
        // Removing a coupon deletes its stored image as well as its row.
        assertFalse(image.exists());
    }

    @Test
    public void expiredSavedCouponDroppedOthersNewestFirst() throws Exception {
        // Each save writes both an image file and a provider row; the rows are inserted in this
        // order, so dsd003 is the newest.
        save("dsd001", "c1.jpg");
        save("dsd002", "c9.jpg");
        save("dsd003", "c2.jpg");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        ((View) findText(root, "收藏").getParent()).performClick();
        waitFor("three saved coupons", () -> removeButtons(root).size() == 3);

        // dsd002's coupon passes its end date; the Save tab is opened again
        ContentValues ended = new ContentValues();
        ended.put("eDate", "2001-01-01");
        app().getContentResolver().update(HProvider.CONTENT_SAVE_URI, ended, "sid=?", new String[]{"dsd002"});
        ((View) findText(root, "首頁").getParent()).performClick();
        ((View) findText(root, "收藏").getParent()).performClick();
        waitFor("two saved coupons", () -> removeButtons(root).size() == 2);
        assertEquals(2, savedCount());
        // Dropping the expired coupon also deletes its image file.
        assertFalse(C.getOutputMediaFile("dsd002c9.jpg", app()).exists());
        // the frame after the list's scroll nudge (Robolectric draws no frames)
        ReflectionHelpers.callInstanceMethod(main.findViewById(R.id.sv_main).getViewTreeObserver(), "dispatchOnScrollChanged");
        for (View remove : removeButtons(root)) assertNotNull(rowImage(remove).getDrawable());

        rowImage(removeButtons(root).get(0)).performClick(); // newest first
        assertTrue(nextStarted().getStringExtra("url").endsWith("/dsd003/c2.jpg"));
        removeButtons(root).get(0).performClick();
        waitFor("one saved coupon", () -> removeButtons(root).size() == 1);
        assertEquals(1, savedCount());
        assertFalse(C.getOutputMediaFile("dsd003c2.jpg", app()).exists());
        // The remaining coupon's image must survive the other removals.
        assertTrue(C.getOutputMediaFile("dsd001c1.jpg", app()).exists());
    }

    /** The Save tab's remove buttons, one a saved coupon, top first. */
    private static List<TextView> removeButtons(View root) {
        return all(root, TextView.class, t -> "移除".contentEquals(t.getText()));
    }

    /** The coupon image of a Save tab row (row: image, buttons). */
    private static ImageView rowImage(View button) {
        // The button's parent is the button group and its grandparent is the row; the row's first
        // child wraps the image.
        return (ImageView) ((ViewGroup) ((ViewGroup) button.getParent().getParent()).getChildAt(0)).getChildAt(0);
    }

    /** The drawable resource an ImageView shows (0 or -1 for a loaded image, -1 for none). */
    private static int res(ImageView iv) {
        return iv.getDrawable() == null ? -1 : shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    private static List<ImageView> icons(View root, int resId) {
        return all(root, ImageView.class, iv -> res(iv) == resId);
    }

    /** The store row's button (tag = row index) showing this drawable resource, or, for null, the row's coupon image. */
    private static ImageView tagged(View root, int row, Integer resId) {
        // The tag must be an Integer equal to row; get(0) throws when no shown view matches.
        return all(root, ImageView.class, iv -> Integer.valueOf(row).equals(iv.getTag())
                && (resId == null ? res(iv) <= 0 : res(iv) == resId)).get(0);
    }

    private static <T extends View> List<T> all(View v, Class<T> c, Predicate<T> check) {
        List<T> out = new ArrayList<>();
        // isShown is checked on every view, but the search still descends into each child of a
        // ViewGroup.
        if (c.isInstance(v) && v.isShown() && check.test(c.cast(v))) out.add(c.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c, check));
        }
        return out;
    }

    private static void save(String sid, String fileName) throws Exception {
        // The 320×240 image is stored as sid + fileName, the same name that getOutputMediaFile
        // checks later.
        C.storeImage(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888), sid + fileName, app());
        ContentValues values = new ContentValues();
        values.put("sid", sid);
        values.put("storeTitle", sid);
        values.put("storeUrl", "http://localhost/" + sid + "/");
        values.put("activityUrl", "");
        // A start and end date around the present keep the coupon valid until a test moves eDate
        // into the past.
        values.put("sDate", "2000-01-01");
        values.put("eDate", "2099-12-31");
        values.put("content", "");
        values.put("fileName", fileName);
        app().getContentResolver().insert(HProvider.CONTENT_SAVE_URI, values);
    }

    private static int savedCount() {
        // Try-with-resources closes the cursor; a null projection and selection count every saved
        // row.
        try (Cursor c = app().getContentResolver().query(HProvider.CONTENT_SAVE_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
