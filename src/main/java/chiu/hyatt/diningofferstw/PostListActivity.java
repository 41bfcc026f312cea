/*
 * Shows the posts stored in SharedPreferences under "DATA_POSTS" inside a scrolling
 * LinearLayoutPost, and offers menu dialogs that filter that list by type or area. initData
 * creates the list view only when the stored text is non-empty, so onResume and both filters check
 * llp for null. Each filter dialog prepends an "all" entry at index 0, which maps to an empty
 * filter string. The chosen index is kept in a field so the dialog reopens on the current choice.
 */
package chiu.hyatt.diningofferstw;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.LinearLayoutPost;
import chiu.hyatt.diningofferstw.ui.UI;

public class PostListActivity extends BaseAppCompatActivity {

    private LinearLayout llMain;
    private LinearLayoutPost llp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        C.initImageLoader(context);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        llMain = UI.getVerticalLayout(context, Color.parseColor("#f1f2f3"));
        llMain.setGravity(Gravity.TOP);
        scrollView.addView(llMain, UI.MPMP);
        rlMain.addView(scrollView, UI.MPMP);
        initData();
        setUI();
        FireBase.selectContent(context, "onCreate", "view post list");
    }

    private void initData() {
        SharedPreferences sp = getSharedPreferences(getString(R.string.config_sp_id), MODE_PRIVATE);
        String posts = sp.getString("DATA_POSTS", "");
        // With no stored posts, llp stays null, so onResume and the filters skip their list work.
        if (posts.length() == 0) {
            return;
        }
        llp = new LinearLayoutPost(context);
        llp.setPosts(posts);
        llMain.addView(llp, UI.MPMP);
    }


    private void setUI() {
        String title = Lang.getString(context, R.string.titlebar_post_list);
        setActionBar(title, true);
        if (C.checkShowAds(context) && ad != null) {
            ad.setAdViewXml();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The interstitial is set up again on every resume, but only when a list exists.
        if (llp != null)
            llp.initInterstitial();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A fresh builder is made for each menu press and configured by whichever case runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        switch (item.getItemId()) {
            case R.id.item_type:
                String[] postTypes = ((GlobalVar) getApplicationContext()).arrPostType;
                // The copy shifts every entry up by one, so dialog index which maps to
                // postTypes[which - 1]: for example, which = 2 is postTypes[1].
                String[] arrPostType = new String[postTypes.length + 1];
                arrPostType[0] = "全部";
                System.arraycopy(postTypes, 0, arrPostType, 1, postTypes.length);
                builder.setTitle("篩選美食類別").setSingleChoiceItems(arrPostType, indexSelectedType, (dialog, which) -> {
                    dialog.dismiss();
                    // Picking the already-selected entry only closes the dialog; there is no
                    // reload and no logging.
                    if (indexSelectedType != which) {
                        indexSelectedType = which;
                        String type = arrPostType[which];
                        FireBase.selectContent(context, "MenuItemPostList", "type " + type);
                        // The selected index is stored even when the list can't be reloaded, so
                        // the dialog still reopens on that choice.
                        if (llp != null && llp.postType != null) {
                            llp.postType = which == 0 ? "" : arrPostType[which];
                            llp.reloadWithAreaOrType();
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            case R.id.item_area:
                String[] postAreas = ((GlobalVar) getApplicationContext()).arrPostArea;
                String[] arrPostArea = new String[postAreas.length + 1];
                arrPostArea[0] = "全部";
                System.arraycopy(postAreas, 0, arrPostArea, 1, postAreas.length);
                builder.setTitle("篩選美食地區").setSingleChoiceItems(arrPostArea, indexSelectedArea, (dialog, which) -> {
                    dialog.dismiss();
                    if (indexSelectedArea != which) {
                        indexSelectedArea = which;
                        // Unlike the type filter, the area choice is logged only when the list is
                        // reloaded.
                        if (llp != null && llp.postArea != null) {
                            llp.postArea = which == 0 ? "" : arrPostArea[which];
                            llp.reloadWithAreaOrType();
                            String area = arrPostArea[which];
                            FireBase.selectContent(context, "MenuItemPostList", "area  " + area);
                        }
                    }
                });
                AlertDialog alertDialog1 = builder.create();
                alertDialog1.show();
                break;
            // Any other item, such as the toolbar's home item, closes the screen.
            default:
                finish();
        }

        // Returns true for every item, so super's handler is never reached.
        return true;
    }

    /**
     * Both selections start at "all" and last only as long as this activity instance.
     */
    private int indexSelectedType = 0;
    private int indexSelectedArea = 0;
}
