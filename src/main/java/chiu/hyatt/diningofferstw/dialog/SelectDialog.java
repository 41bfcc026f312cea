/*
 * Shows a grid of text choices, three per row, with the current choice highlighted, and reports a
 * tapped choice to a listener before closing. The caller's code comes back unchanged together with
 * the tapped position. The send button closes without reporting anything.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.ui.UI;

public class SelectDialog extends BaseDialog {
    private String title;
    private String[] arrItems;
    /**
     * index is the highlighted position; code is passed back unchanged to the listener.
     */
    private int index = 0, code = 0;
    private OnSelectDialogListener listener;

    public interface OnSelectDialogListener {
        void OnSelectDialog(int nCode, int index);
    }

    public SelectDialog(Activity activity, OnSelectDialogListener l, String title, String[] arrItems, String[] arrBtns, int index, int code) {
        super(activity);
        listener = l;
        this.title = title;
        this.arrBtns = arrBtns;
        this.index = index;
        this.code = code;
        this.arrItems = arrItems;
        FireBase.selectContent(context, "Dialog", "SelectDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void createContent() {
        tvTitle.setText(title);
        LinearLayout hl = UI.getHorizontalLayout(context, new int[]{C.getDP(5), C.getDP(8), C.getDP(5), C.getDP(8)});
        llContent.addView(hl);
        // three items per row
        for (int i = 0; i < arrItems.length; i++) {
            // A new row starts at every multiple of 3 after 0, so 7 items give rows 0–2, 3–5 and
            // 6.
            if (i > 0 && i % 3 == 0) {
                hl = UI.getHorizontalLayout(context, new int[]{C.getDP(5), C.getDP(8), C.getDP(5), C.getDP(8)});
                llContent.addView(hl, UI.MPWC);
            }
            // Weight 0.33 gives each item about a third of the row, so a short last row leaves the
            // rest empty.
            hl.addView(getTVItem(arrItems[i], i), UI.getAutoWidthParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.33f));
        }
        // Hides the close icon.
        ivClose.setVisibility(View.GONE);
    }

    private TextView getTVItem(String item, int i) {
        // The item at index is drawn in the primary color and the others in black. The tag stores
        // position i so clickItem can read it back.
        TextView tv = UI.getTextView(context, item, 20, i == index ? HColor.primary : Color.BLACK, Gravity.CENTER, new int[]{C.getDP(5), C.getDP(8), C.getDP(5), C.getDP(8)});
        tv.setTag(i);
        tv.setOnClickListener(clickItem);
        return tv;
    }

    private final View.OnClickListener clickItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is optional; the dialog closes whether or not one was given.
            int pos = (int) v.getTag();
            if (listener != null) listener.OnSelectDialog(code, pos);
            Log.e("MM", "tag = " + pos);
            dismiss();
        }
    };

    @Override
    protected void clickSendEvent(View view) {
        // Closes without calling the listener, so no choice is reported.
        dismiss();
    }
}
