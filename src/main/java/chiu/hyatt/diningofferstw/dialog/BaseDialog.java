/*
 * Base dialog that lays out a white card with a title row, a content area that subclasses fill,
 * and a row of buttons built from arrBtns. onCreate builds the layout in a fixed order: title bar,
 * then the createContent hook, then the button row. Subclasses therefore set arrBtns in their
 * constructors, before onCreate runs. Every button sends its index as a view tag to
 * clickSendEvent. The default flow is checkData, then the loading cover, then requestData.
 * createMessage swaps the whole body for a message with one OK button, and subclasses use it when
 * a request fails.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.UI;

import com.wang.avi.AVLoadingIndicatorView;

public class BaseDialog extends Dialog {
    protected Activity context;

    protected RelativeLayout rlMain;
    protected LinearLayout llContent;
    protected RelativeLayout rlButton;
    protected RelativeLayout rlAiv;

    protected TextView tvTitle;
    protected ImageView ivClose;

    /**
     * Set and cleared by subclasses around a network request so that repeated taps do not send
     * twice.
     */
    protected boolean isSending = false;
    /**
     * Holds one label per button. A label's index becomes that button's tag, and createButton
     * reads the array when it builds the row.
     */
    protected String[] arrBtns;

    /**
     * Shared by every action button. The tag on the tapped view tells the handler which button was
     * pressed.
     */
    private View.OnClickListener clickSend = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clickSendEvent(view);
        }
    };

    /**
     * Used by the close icon and by the OK button that createMessage adds.
     */
    private View.OnClickListener clickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clickCancelEvent(view);
        }
    };

    public BaseDialog(Activity context) {
        super(context);
        this.context = context;
        // Defaults to one request button. Subclasses overwrite this in their own constructors.
        arrBtns = new String[1];
        arrBtns[0] = Lang.getString(context, R.string.button_request);
        // Taps outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android accepts requestWindowFeature only before any content is set, so it must come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window leaves only llContent's white background visible as the card.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        rlMain = new RelativeLayout(context);
        // A tap on the area around the card hides the soft keyboard.
        rlMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                C.keyboardHide(BaseDialog.this);
            }
        });
        setContentView(rlMain, UI.MPWC);

        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        llContent = UI.getVerticalLayout(
                context,
                C.getDP(16),
                Color.TRANSPARENT, 0, Color.WHITE
        );
        // Margins of 15dp on the sides and top leave room for the close icon, which sits at
        // rlMain's top-right corner and overlaps the card.
        rlMain.addView(
                llContent,
                UI.getMarginsParamsR(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        C.getDP(15), C.getDP(15), C.getDP(15), 0
                )
        );
        // The title bar comes first so that createContent overrides can already use tvTitle and
        // ivClose. The button row is appended last, below the content.
        createTitleBar();
        createContent();
        createBottom();
    }

    private void createTitleBar() {
        LinearLayout llTitle = UI.getHorizontalLayout(context);
        llTitle.setPadding(C.getDP(20), C.getDP(10), C.getDP(20), C.getDP(5));

        tvTitle = UI.getTextView(
                context,
                "", 20, Color.GRAY,
                Gravity.START
        );
        // A weight of 1 lets the title take the remaining width of the row.
        llTitle.addView(tvTitle, UI.getAutoWidthParams(LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        ivClose = UI.getImageView(context, R.drawable.close);
        ivClose.setScaleType(ImageView.ScaleType.FIT_XY);
        ivClose.setOnClickListener(clickCancel);
        RelativeLayout.LayoutParams rpIvClose = new RelativeLayout.LayoutParams(C.getDP(40), C.getDP(40));
        rpIvClose.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rpIvClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rlMain.addView(ivClose, rpIvClose);
        llContent.addView(llTitle, UI.getMarginsParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
    }

    private void createBottom() {
        rlButton = new RelativeLayout(context);
        // A 40dp-high row with a 10dp top margin.
        llContent.addView(rlButton, UI.getMarginsParams(LinearLayout.LayoutParams.MATCH_PARENT, C.getDP(40), 0, C.getDP(10), 0, 0));
        llContent.setClipToOutline(true);
        createButton();
    }

    protected void createButton() {
        // Clears the row first so it can be rebuilt after arrBtns changes. A new loading cover is
        // created on each call.
        rlButton.removeAllViews();
        LinearLayout llButton = UI.getHorizontalLayout(context);
        for (int i = 0; i < arrBtns.length; i++) {
            // A 1px white divider goes before every button except the first.
            if (i > 0) {
                llButton.addView(
                        UI.getVerticalLine(context, new int[]{Color.WHITE, Color.WHITE}),
                        UI.getParams(1, LinearLayout.LayoutParams.MATCH_PARENT)
                );
            }
            // long labels get a smaller font and less vertical padding
            TextView tv = UI.getTextView(
                    context,
                    arrBtns[i],
                    20,
                    Color.WHITE,
                    Gravity.CENTER,
                    new int[]{
                            C.getDP(10), C.getDP(arrBtns[i].length() > 9 ? 3 : 5),
                            C.getDP(10), C.getDP(arrBtns[i].length() > 9 ? 3 : 5)
                    },
                    HColor.primary
            );
            // Overrides the size passed above. A 10-character label gets 12dip text and 3dp
            // vertical padding, while a 9-character label keeps 20dip and 5dp.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, arrBtns[i].length() > 9 ? 12 : 20);
            // The index is what clickSendEvent and its overrides read back with getTag().
            tv.setTag(i);
            tv.setOnClickListener(clickSend);
            llButton.addView(
                    tv,
                    UI.getAutoWidthParams(C.getDP(40), 1)
            );
        }
        rlButton.addView(llButton, UI.MPMP);

        // covers the buttons with a loading indicator while a request is running
        rlAiv = new RelativeLayout(context);
        rlAiv.setBackgroundColor(Color.WHITE);
        // The empty listener consumes taps, so the buttons underneath cannot be pressed while the
        // cover is visible.
        rlAiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        AVLoadingIndicatorView aiv = new AVLoadingIndicatorView(context);
        aiv.setIndicatorColor(HColor.primary);
        rlAiv.addView(aiv, C.getDP(40), C.getDP(40));
        UI.centerInRL(aiv);
        rlButton.addView(rlAiv, UI.getParams(RelativeLayout.LayoutParams.MATCH_PARENT, C.getDP(40)));
        // The cover stays hidden until a send begins.
        rlAiv.setVisibility(View.GONE);
    }

    protected void createMessage(String title) {
        // Removes everything, including the title row and rlButton, and then adds the message.
        llContent.removeAllViews();
        llContent.addView(
                UI.getTextView(
                        context, title, 20, HColor.primary, Gravity.CENTER,
                        new int[]{C.getDP(5), C.getDP(20), C.getDP(5), C.getDP(20)}
                )
        );
        createButtonOk();
    }

    protected void createButtonOk() {
        // Drops the request buttons and the cover. The OK button dismisses through clickCancel.
        rlButton.removeAllViews();
        TextView tvButton = UI.getTextView(
                context, Lang.getString(context, R.string.button_ok), 20, Color.WHITE, Gravity.CENTER,
                new int[]{C.getDP(10), C.getDP(5), C.getDP(10), C.getDP(5)},
                HColor.primary
        );
        tvButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tvButton.setOnClickListener(clickCancel);
        rlButton.addView(tvButton, UI.MPMP);
        // rlButton is added back here because createMessage detached it from llContent.
        llContent.addView(
                rlButton,
                UI.getMarginsParams(LinearLayout.LayoutParams.MATCH_PARENT, C.getDP(40), 0, C.getDP(0), 0, 0)
        );
    }

    protected void createContent() {

    }

    /**
     * Hides the keyboard and stops if checkData reports invalid input. It then hides the close
     * icon so the dialog cannot be dismissed while a request runs, and shows the cover.
     */
    protected void clickSendEvent(View view) {
        C.keyboardHide(BaseDialog.this);
        if (checkData()) return;
        ivClose.setVisibility(View.GONE);
        rlAiv.setVisibility(View.VISIBLE);
        requestData();
    }

    protected void clickCancelEvent(View view) {
        this.dismiss();
    }

    /**
     * Returning true means the input is invalid. The default lets every send through.
     */
    protected boolean checkData() {
        return false;
    }

    protected void requestData() {

    }
}
