/*
 * Gives subclasses a gray scrolling column holding a FrameLayout with id R.id.ft as the slot for
 * their content. It also adds a thin horizontal progress bar, wrapped in PB, to rlContainer.
 */
package chiu.hyatt.diningofferstw;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.ui.PB;
import chiu.hyatt.diningofferstw.ui.UI;

public class FragmentAppCompatActivity extends BaseAppCompatActivity {
    protected LinearLayout llMain;
    protected PB pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView sv = new ScrollView(context);
        sv.setFillViewport(true);
        llMain = UI.getVerticalLayout(context, Color.parseColor("#f1f2f3"));llMain.setGravity(Gravity.TOP);
        sv.addView(llMain, UI.MPMP);
        rlContainer.addView(sv, UI.MPMP);

        // The horizontal style draws progress as a 5dp strip; subclasses drive it through pb.
        pb = new PB(new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal));
        rlContainer.addView(pb.pb, -1, C.getDP(5));

        // The frame fills llMain, so whatever is placed in it scrolls with the column.
        FrameLayout fl = new FrameLayout(context);
        fl.setId(R.id.ft);
        llMain.addView(fl, UI.MPMP);
    }
}
