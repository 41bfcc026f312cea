/*
 * Shows a single message with one OK button and no title or close icon. Pressing OK restarts
 * MainActivity and finishes the current activity. The one-argument constructor uses the "system
 * busy" text, and the other constructor takes any message.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import chiu.hyatt.diningofferstw.MainActivity;
import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.UI;

public class FinishDialog extends BaseDialog {
    private String title;

    public FinishDialog(Activity context) {
        super(context);
        title = Lang.getString(context, R.string.label_system_is_busy_please_try_again_later);
        // A single OK button, whose tap arrives in clickSendEvent.
        arrBtns = new String[]{Lang.getString(context, R.string.button_ok)};
        FireBase.selectContent(context, "Dialog", "FinishDialog");
    }

    public FinishDialog(Activity context, String title) {
        super(context);
        this.title = title;
        arrBtns = new String[]{Lang.getString(context, R.string.button_ok)};
        FireBase.selectContent(context, "Dialog", "FinishDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void createContent() {
        // Hides the title text. The message itself is placed in the body below.
        tvTitle.setVisibility(View.GONE);
        llContent.addView(
                UI.getTextView(
                        context, title, 20, HColor.primary, Gravity.CENTER,
                        new int[]{C.getDP(5), C.getDP(20), C.getDP(5), C.getDP(20)}
                )
        );
        ivClose.setVisibility(View.GONE);
    }

    @Override
    protected void clickSendEvent(View view) {
        Intent intent = new Intent(context, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // closed and it is brought to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        // Finishes the hosting activity along with the dialog.
        context.finish();
        dismiss();
    }
}
