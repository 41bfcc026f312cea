package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import chiu.hyatt.diningofferstw.model.C;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The convenience-store chains and the price list, ad stores of the update page (legacy graphics: no image is checked). */
public class ChainStoreTest extends AppTestBase {

    @Test
    public void chainOffersListed() {
        Activity store = openAdStore("3095"); // 7-ELEVEN
        View root = store.getWindow().getDecorView();
        // two offers with an image and their text, one text only
        waitFor("offers", () -> startingWith(root, "7-ELEVEN 指定咖啡第二杯半價") != null && startingWith(root, "7-ELEVEN 鮮食區") != null
                && findText(root, "7-ELEVEN 會員本週消費點數加倍送，詳情請洽門市。") != null);
        ((View) startingWith(root, "7-ELEVEN 鮮食區").getParent()).performClick();
        assertTrue(nextStarted().getStringExtra("url").endsWith("/cdn/web/TW711-food.html"));
    }

    @Test
    public void priceListCategoryChosenLoadsItsItems() throws Exception {
        Activity store = openAdStore("3098"); // 超市比價
        View root = store.getWindow().getDecorView();
        waitFor("price list", () -> findText(root, "關廟麵 1.2kg") != null && findText(root, "濾掛咖啡 10入") != null);
        findText(root, "搜尋分類").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        findText(dialog, "冷凍食品").performClick();
        waitFor("the category's items", () -> findText(root, "冷凍水餃 50入") != null && findText(root, "冷凍鮭魚排 4片") != null);
        assertNull(findText(root, "濾掛咖啡 10入"));
        assertNotNull(findText(root, "冷凍食品")); // on the category button

        // back to the whole list, and the category chosen again while the list's images still come in
        findText(root, "返回").performClick();
        Thread.sleep(1500);
        findText(root, "搜尋分類").performClick();
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "冷凍食品").performClick();
        Thread.sleep(500);
        waitFor("the category's items again", () -> findText(root, "冷凍水餃 50入") != null);
        settle(1000);
        assertNull(findText(root, "濾掛咖啡 10入"));
    }

    /** Opens an ad store of the TW update page as the coupon grid does (C.goStore), once the update has listed it. */
    private static StoreActivity openAdStore(String sid) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the update page's store " + sid, () -> globalVar().STORE_DATA.stream().anyMatch(s -> s.sid.equals(sid)), 30000);
        C.goStore(main, globalVar().STORE_DATA.stream().filter(s -> s.sid.equals(sid)).findFirst().get(), null);
        return Robolectric.buildActivity(StoreActivity.class, nextStarted()).setup().get();
    }

    private static TextView startingWith(View v, String prefix) {
        return first(v, TextView.class, t -> t.isShown() && t.getText().toString().startsWith(prefix));
    }
}
