package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.face.OnConfirm;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.UI;

/**
 * Shows a fixed "attention" title with a caller-supplied message and button labels. Any button
 * reports the caller's code and the button's index to the listener and then dismisses, with no
 * validation or network request.
 */
public class ConfirmDialog extends BaseDialog {
    private OnConfirm listener;
    private String content;
    /**
     * An opaque value from the caller, returned unchanged so the listener can tell which
     * confirmation answered.
     */
    private int code = 0;
    public ConfirmDialog(Activity context, OnConfirm listener, String content, String[] buttons, int code) {
        super(context);
        this.listener = listener;
        this.content = content;
        // Replaces the base labels before onCreate, so createButton builds one button per entry.
        arrBtns = buttons;
        this.code = code;
        FireBase.selectContent(context, "Dialog", "ConfirmDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void createContent() {
        tvTitle.setText(Lang.getString(context, R.string.title_dialog_attention));
        llContent.addView(
                UI.getTextView(
                        context, content, 20, HColor.primary, Gravity.CENTER,
                        new int[]{C.getDP(5), C.getDP(20), C.getDP(5), C.getDP(20)}
                )
        );
        // With no close icon, the buttons are the only way out on screen.
        ivClose.setVisibility(View.GONE);
    }

    @Override
    protected void clickSendEvent(View view) {
        // With buttons {"No", "Yes"}, tapping "Yes" calls onConfirmed(code, 1). A null listener
        // just dismisses.
        if (listener != null) listener.onConfirmed(code, (int)view.getTag());
        this.dismiss();
    }
}
