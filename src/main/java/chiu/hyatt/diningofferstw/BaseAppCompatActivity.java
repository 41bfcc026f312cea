/*
 * Builds a common screen frame for subclassed activities. onCreate turns on edge-to-edge drawing,
 * opens private shared preferences, and sets a vertical root holding a toolbar that becomes the
 * support action bar, followed by a RelativeLayout in which rlMain sits above llAdview, which is
 * pinned to the bottom. Two insets listeners pad the root's top by the status bar height and the
 * inner container's bottom by the navigation bar height. Subclasses fill rlMain and can call
 * setActionBar or setActionBarAlignLeft after onCreate, since both need the toolbar set there.
 * onCreate creates ad and onDestroy releases it.
 */
package chiu.hyatt.diningofferstw;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.ui.AD;
import chiu.hyatt.diningofferstw.ui.UI;

public class BaseAppCompatActivity extends AppCompatActivity {

    protected SharedPreferences sp = null;
    protected AD ad;
    protected Context context;
    protected LinearLayout llContainer, llAdview;
    protected RelativeLayout rlMain, rlContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge lets content draw behind the system bars, which is why the two insets
        // listeners below add padding back.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        context = this;
        sp = getSharedPreferences(getString(R.string.config_sp_id), Context.MODE_PRIVATE);

        llContainer = UI.getVerticalLayout(context, HColor.primary);
        llContainer.setGravity(Gravity.START);
        setContentView(llContainer);
        // The toolbar is added right after setContentView, so it becomes the first child of
        // llContainer and sits above rlContainer, which is added next.
        setToolbar();
        // Handle Status Bar also
        ViewCompat.setOnApplyWindowInsetsListener(llContainer, (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            // Only the top padding is replaced. Returning the insets unconsumed lets them still
            // reach rlContainer's listener.
            v.setPadding(v.getPaddingLeft(), statusBarInsets.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
        rlContainer = new RelativeLayout(context);
        llContainer.addView(rlContainer, UI.MPMP);
        rlMain = new RelativeLayout(context);
        rlContainer.addView(rlMain, UI.MPMP);
        llAdview = UI.getVerticalLayout(context);
        llAdview.setId(R.id.ll_adview);
        rlContainer.addView(llAdview, UI.MPWC);
        // The cast holds because RelativeLayout converts the generic params from UI.MPWC into its
        // own LayoutParams when the view is added.
        RelativeLayout.LayoutParams adviewParams = (RelativeLayout.LayoutParams) llAdview.getLayoutParams();
        adviewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        llAdview.setLayoutParams(adviewParams);
        RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) rlMain.getLayoutParams();
        mainParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // ALIGN_PARENT_TOP plus ABOVE makes rlMain fill the space between the top and llAdview, so
        // its content is not covered. This needs the id set on llAdview earlier.
        mainParams.addRule(RelativeLayout.ABOVE, R.id.ll_adview);
        rlMain.setLayoutParams(mainParams);
        ad = new AD(context);

        ViewCompat.setOnApplyWindowInsetsListener(rlContainer, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            // Bottom padding equals the navigation bar height. For example, a 48px bar lifts both
            // rlMain and llAdview by 48px.
            v.setPadding(v.getPaddingLeft()
                    , v.getPaddingTop()
                    , v.getPaddingRight()
                    , bars.bottom
            );
            return insets;
        });
    }

    @Override
    protected void onDestroy() {
        // Releases ad before the superclass tears down the activity. The null check covers the
        // field's initial null.
        if (ad != null) ad.onDestroy();
        super.onDestroy();
    }

    /**
     * Adds the toolbar to the container and uses it as the support action bar
     */
    private void setToolbar() {
        Toolbar toolbar = new Toolbar(context);
        toolbar.setBackgroundColor(HColor.primary);
        toolbar.setTitleTextColor(Color.WHITE);
        // Width is match-parent and height comes from C.getDP(48).
        llContainer.addView(toolbar, ViewGroup.LayoutParams.MATCH_PARENT, C.getDP(48));
        setSupportActionBar(toolbar);
    }

    /**
     * Get status bar height, or 0 if unknown
     */
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimen by name. A missing resource gives 0, which leaves result at
        // 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Default menu item title & back button
     */
    protected void setActionBar(String title, boolean backOnClick) {
        ActionBar actionBar = getSupportActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        LinearLayout llLayout = UI.getHorizontalLayout(context);

        TextView tvTitle = new TextView(context);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setMaxLines(1);
        tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
        tvTitle.setText(title);
        llLayout.addView(tvTitle, UI.WCWC);

        // Without a support action bar, the built title view is discarded and nothing changes.
        if (actionBar != null) {
            actionBar.setCustomView(llLayout, layoutParams);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up arrow is always shown. backOnClick only sets whether the home button is
            // enabled, and no click handler is attached here.
            actionBar.setHomeButtonEnabled(backOnClick);
        }
    }

    /**
     * Default menu item title & back button, align left
     */
    protected void setActionBarAlignLeft(String title) {
        ActionBar actionBar = getSupportActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
        LinearLayout llLayout = UI.getHorizontalLayout(context);

        Button btnTitle = UI.getButton(context, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title finishes the activity, so the title acts as a back control.
                finish();
            }
        }, title, 18, Color.WHITE);
        btnTitle.setPadding(0, 0, 0, 0);
        // The null background removes the button's default look, leaving only the text and the
        // left-hand icon.
        btnTitle.setBackground(null);
        btnTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sharp_navigate_before_white_36, 0, 0, 0);
        llLayout.addView(btnTitle, UI.WCWC);

        if (actionBar != null) {
            actionBar.setCustomView(llLayout, layoutParams);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // The default up arrow is hidden because the title button supplies its own icon.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }
}
