/*
 * Lets the user write, or edit, a comment on a coupon and rate it with dislike, like or fair. A
 * remove option is added when an existing comment id is given. The text is prefilled, checked only
 * for being non-blank, and posted as JSON to "/couponComment" along with the coupon fields passed
 * in. A "9000" reply gives the listener the rating, the picture and the text, then closes the
 * dialog. Other replies show a retry message. The inherited isSending flag blocks duplicate sends.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.face.OnCouponComment;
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

public class CouponCommentDialog extends BaseDialog {
    private OnCouponComment listener;

    private DialogEditText det;

    /**
     * A value above 0 marks an existing comment and enables the remove button.
     */
    private int id;
    private String ids;
    private String pic;
    private String sdate;
    private String content;
    private String country;

    public CouponCommentDialog(Activity context, OnCouponComment listener, int id, String ids, String pic, String sdate, String country, String content) {
        super(context);
        this.listener = listener;
        this.id = id;
        this.ids = ids;
        this.pic = pic;
        this.sdate = sdate;
        this.country = country;
        this.content = content;

        if (id > 0) {
            // Four buttons with tags 0 to 3. Tag 3 is remove, which clickSendEvent turns into
            // status 8.
            arrBtns = new String[]{
                    Lang.getString(context, R.string.button_dislike),
                    Lang.getString(context, R.string.button_like),
                    Lang.getString(context, R.string.button_fair),
                    Lang.getString(context, R.string.button_remove),

            };
        } else {
            arrBtns = new String[]{
                    Lang.getString(context, R.string.button_dislike),
                    Lang.getString(context, R.string.button_like),
                    Lang.getString(context, R.string.button_fair)
            };
        }
        FireBase.selectContent(context, "Dialog", "CouponCommentDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText(Lang.getString(context, R.string.title_dialog_comment));
    }

    @Override
    protected void createContent() {
        det = new DialogEditText(
                context,
                Lang.getString(context, R.string.label_dont_be_shy_say_something),
                C.getDP(120)
        );
        det.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        // Prefills the field with the existing comment, if any.
        det.etContent.setText(content);
        llContent.addView(det, UI.MPWC);
    }

    @Override
    protected boolean checkData() {
        det.setError("");
        // Only blank input is rejected. "   " trims to an empty string and shows the error.
        if (det.etContent.getText().toString().trim().length() == 0) {
            det.setError(Lang.getString(context, R.string.label_please_enter_content));
            return true;
        }
        return false;
    }

    @Override
    protected void clickSendEvent(View view) {
        if (checkData()) return;
        rlAiv.setVisibility(View.VISIBLE);
        // Tag 0 (dislike) maps to -1 and tag 1 (like) to 1. Tags 2 (fair) and 3 (remove) keep 0.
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
        data.put("ids", ids);
        data.put("pic", pic);
        data.put("sdate", sdate);
        // the fourth button (remove) sends status 8
        data.put("status", (int) view.getTag() == 3 ? 8 : 1);
        data.put("content", det.etContent.getText().toString().trim());
        // The same type value is also passed to the listener after a successful send.
        data.put("type", type);
        data.put("country", country);
        requestData(type, data);
    }

    private void requestData(int type, Map<String, Object> data) {
        // The field is locked before the guard, so it stays disabled even when a request is
        // already running.
        det.setEnable(false);
        if (isSending) return;
        isSending = true;
        Ion.with(getContext())
                .load(Lang.getString(context, R.string.config_post_base) + "/couponComment")
                .noCache()
                .setBodyParameter("data", C.getJson(data))
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Cleared first so that a failed send can be retried from the message
                        // screen.
                        isSending = false;
                        // Success needs a response, HTTP 200 and the exact body "9000".
                        if (result != null && result.getHeaders().code() == 200 && result.getResult().equals("9000")) {
                            // The type given to the listener is the one captured when the request
                            // was made.
                            listener.onCommented(type, pic, det.etContent.getText().toString().trim());
                            dismiss();
                            FireBase.selectContent(context, "Dialog", "cComment ok");
                        } else {
                            // Replaces the field and the buttons with the message and a single OK
                            // button.
                            createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
                            if (result != null && result.getResult() != null)
                                FireBase.selectContent(context, "Dialog Err", "cComment err " + result.getResult());
                        }
                    }
                });
    }
}
