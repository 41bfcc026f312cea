/*
 * Shows a scrollable picker of subjects grouped under category headings, three subjects per row,
 * and hands the chosen category and subject index pair to a listener. The constructor stores the
 * category list, the listener and a caller code. createContent builds the scroll container and
 * then calls resetOption, which rebuilds one section per category. Each subject cell's tag carries
 * both of its indices. One shared click handler parses that tag, records it as the current
 * selection, forwards it with the code and dismisses the dialog.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.item.ItemIFindCategory;
import chiu.hyatt.diningofferstw.item.ItemIFindSubject;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.ui.UI;

import java.util.List;

public class SelectDialogCategory extends BaseDialog {
    private final OnSelectDialogCategoryListener listener;
    private final List<ItemIFindCategory> listIFindCategory;

    /**
     * Both indices start at -1, so no cell is highlighted until a subject has been clicked and the
     * options are rebuilt.
     */
    private int indexCategory = -1, indexSubject = -1;
    private LinearLayout llMain;
    /**
     * Echoed back unchanged to the listener, so a caller that opens several of these dialogs can
     * tell which one answered.
     */
    private int code = 0;

    /**
     * The buttons array goes into the inherited arrBtns field; the listener may be null, which the
     * click handler checks.
     */
    public SelectDialogCategory(Activity activity, OnSelectDialogCategoryListener listener, List<ItemIFindCategory> listIFindCategory, String[] buttons, int code){
        super(activity);
        this.listener = listener;
        this.arrBtns = buttons;
        this.code = code;
        this.listIFindCategory = listIFindCategory;
        FireBase.selectContent(context, "Dialog", "SelectDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void createContent() {
        tvTitle.setText("搜尋分類");
        tvTitle.setVisibility(View.GONE);

        llMain = UI.getVerticalLayout(context);

        ScrollView sv = new ScrollView(context);
        sv.setScrollbarFadingEnabled(false);
        sv.setScrollBarSize(C.getDP(5));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sv.setVerticalScrollbarTrackDrawable(ContextCompat.getDrawable(context, R.drawable.scrollbar));
        }
        sv.addView(llMain, UI.MPWC);
        llContent.addView(sv, (int)(C.getScreenWidth()*0.9), C.getScreenHeight()/2);

        // llMain must already exist here, since resetOption clears and refills it.
        resetOption();

        ivClose.setVisibility(View.GONE);
    }

    /**
     * Only valid after createContent has run, because llMain is null before that; calling it again
     * redraws every section with the latest selection highlighted.
     */
    public void resetOption() {
        llMain.removeAllViews();
        for(int i=0; i<listIFindCategory.size(); i++) {
            ItemIFindCategory iif = listIFindCategory.get(i);
            setOption(llMain, iif.name, iif.listItemIFindSubject, i);
        }
    }

    private void setOption(LinearLayout ll, String title, List<ItemIFindSubject> list, int indexCategory) {
        LinearLayout llL =UI.getHorizontalLayout(context, new int[]{C.getDP(5), C.getDP(8), C.getDP(5), C.getDP(8)});
        ll.addView(UI.getTextView(context, title, 20, Color.GRAY, Gravity.START,
                new int[]{C.getDP(10), C.getDP(8), C.getDP(5), C.getDP(8)}));
        ll.addView(llL);

        for (int i = 0; i < list.size(); i++) {
            ItemIFindSubject iif = list.get(i);
            // Index 0 uses the row created before the loop; indices 3, 6, 9 and so on each start a
            // new row.
            if (i > 0 && i % 3 == 0) {
                llL =UI.getHorizontalLayout(context, new int[]{C.getDP(5), C.getDP(8), C.getDP(5), C.getDP(8)});
                ll.addView(llL, UI.MPWC);
            }
            // A cell is highlighted only when its category is the recorded one and its position
            // equals the recorded subject index.
            llL.addView(getTVItem(iif.name, i, indexCategory, this.indexCategory==indexCategory), UI.getAutoWidthParams(-1, 0.33f));
            if(i==list.size()-1) {
                // fill the last row with empty cells so it has three columns
                int emptyCells = 3-(i+1)%3;
                // For 4 subjects the last i is 3, so emptyCells is 3-(4%3)=2 and two blank views
                // are added; for 3 subjects emptyCells is 3, and the emptyCells<3 guard adds none.
                for (int j = 0; j < emptyCells && emptyCells<3; j++) {
                    llL.addView(new View(context), UI.getAutoWidthParams(-1, 0.33f));
                }
            }
        }
    }

    private TextView getTVItem(final String name, final int index, final int indexCategory, boolean defCheck) {
        // Names longer than six characters drop from size 16 to 14.
        TextView tv = UI.getTextView(context, name, name.length()>6 ? 14: 16,
                index==indexSubject && defCheck ? HColor.primary : Color.BLACK, Gravity.CENTER,
                new int[]{C.getDP(5), C.getDP(8), C.getDP(5), C.getDP(8)});
        // For example, category 2 and subject 4 give the tag "2&4", which clickItem splits back
        // into the two integers.
        tv.setTag(indexCategory+"&"+index);
        tv.setOnClickListener(clickItem);
        return tv;
    }

    /**
     * Stores the parsed pair before notifying, so a later resetOption highlights this choice.
     */
    private final View.OnClickListener clickItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String)v.getTag();
            String [] temp = tag.split("&");
            indexCategory = Integer.parseInt(temp[0]);
            indexSubject = Integer.parseInt(temp[1]);
            if (listener != null) {
                listener.OnSelectDialogCategory(code, indexCategory, indexSubject);
            }
            dismiss();
        }
    };

    /**
     * The send button only closes the dialog and never calls the listener.
     */
    @Override
    protected void clickSendEvent(View v) {
        dismiss();
    }

    public interface OnSelectDialogCategoryListener {
        void OnSelectDialogCategory(int code, int indexCategory, int indexSubject);
    }
}
