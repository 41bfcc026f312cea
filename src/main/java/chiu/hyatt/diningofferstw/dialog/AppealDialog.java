/*
 * Collects an appeal reason in a multi-line field, checks its trimmed length, and posts it as JSON
 * to the "/refuse" endpoint together with the ids passed in. BaseDialog builds the layout and the
 * button row and calls createContent; a button tap comes back here through clickSendEvent. A reply
 * with HTTP 200 and body "9000" hands the reason to the listener and closes the dialog. Any other
 * outcome replaces the content with a retry message. The inherited isSending flag blocks a second
 * request while one is running.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.face.OnAppeal;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.DialogEditText;
import chiu.hyatt.diningofferstw.ui.UI;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.HashMap;
import java.util.Map;

public class AppealDialog extends BaseDialog {
    private OnAppeal listener;

    private DialogEditText detAppeal;

    /**
     * Both ids go into the request payload unchanged.
     */
    private int idp;
    private int id;

    public AppealDialog(Activity context, OnAppeal listener, int idp, int id) {
        super(context);
        this.listener = listener;
        this.idp = idp;
        this.id = id;
        FireBase.selectContent(context, "Dialog", "AppealDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tvTitle exists only once super.onCreate has built the title bar, so the title must be
        // set after that call.
        tvTitle.setText(Lang.getString(context, R.string.title_dialog_appeal));
    }

    @Override
    protected void createContent() {
        detAppeal = new DialogEditText(
                context,
                Lang.getString(context, R.string.label_please_enter_appeal_reason),
                C.getDP(120)
        );
        // The filter stops typing past 512 characters, so the upper bound in checkData is only
        // reached through pasted or preset text that the filter does not trim.
        detAppeal.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        llContent.addView(detAppeal, UI.MPWC);
    }

    @Override
    protected boolean checkData() {
        // Clears any earlier error so a corrected entry no longer shows it.
        detAppeal.setError("");
        if (detAppeal.etContent.getText().toString().trim().length() < 12 || detAppeal.etContent.getText().toString().trim().length() > 512) {
            detAppeal.setError(Lang.getString(context, R.string.label_please_enter_20_512_words));
            return true;
        }
        return false;
    }

    @Override
    protected void clickSendEvent(View view) {
        if (checkData()) return;
        // Shows the white cover with the spinner over the buttons. The cover also swallows taps on
        // them.
        rlAiv.setVisibility(View.VISIBLE);
        // Tag 0 maps to -1, tag 1 to 1, and any other tag to 0. With the single inherited button,
        // whose tag is 0, type is -1.
        int type = 0;
        switch ((int) view.getTag()) {
            case 0:
                type = -1;
                break;
            case 1:
                type = 1;
                break;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("os", "Android");
        data.put("id", id);
        data.put("idu", C.A(context).USER_ID);
        data.put("idp", idp);
        data.put("status", 0);
        data.put("reason", detAppeal.etContent.getText().toString().trim());
        requestData(type, data);
    }

    private void requestData(int type, Map<String, Object> data) {
        // The field is disabled even when the next line returns early because a request is already
        // running.
        detAppeal.setEnabled(false);
        if (isSending) return;
        isSending = true;
        Ion.with(getContext())
                .load(Lang.getString(context, R.string.config_post_base) + "/refuse")
                .noCache()
                .setBodyParameter("data", C.getJson(data))
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The flag is cleared before the result is handled, so the user can send
                        // again after the retry message.
                        isSending = false;
                        // A null response, a non-200 code or any body other than "9000" counts as
                        // a failure.
                        if (result != null && result.getHeaders().code() == 200 && result.getResult().equals("9000")) {
                            // The text is read from the field again and trimmed, which gives the
                            // same value that was sent.
                            listener.onAppealed(detAppeal.etContent.getText().toString().trim());
                            dismiss();
                            FireBase.selectContent(context, "Dialog", "appeal ok");
                        } else {
                            // createMessage removes the field and the buttons and leaves only the
                            // message and an OK button that dismisses.
                            createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
                            if (result != null && result.getResult() != null)
                                FireBase.selectContent(context, "Dialog Err", "appeal err " + result.getResult());
                        }
                    }
                });
    }
}
