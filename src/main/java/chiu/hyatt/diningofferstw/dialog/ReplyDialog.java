/*
 * Shows a comment editor for a post and sends the text to the /reply endpoint, either with a
 * dislike, like or fair rating or as a removal of an existing reply. clickSendEvent validates the
 * text, turns the pressed button's tag into a rating and a status, and hands the map to
 * requestData. On a 9000 response the listener receives the rating and the text, and the dialog
 * closes.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.face.OnReply;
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

public class ReplyDialog extends BaseDialog {
    private DialogEditText detReply;
    /**
     * Both are sent unchanged as "idp" and "id"; an id above 0 also adds the remove button.
     */
    private int idp, id;
    private String content;
    private OnReply listener;

    public ReplyDialog(Activity activity, OnReply l, int p, int id, String c) {
        super(activity);
        listener = l;
        idp = p;
        this.id = id;
        content = c;
        // With id > 0 there are four buttons, the last being remove; otherwise only the three
        // ratings appear.
        if (id > 0)
            arrBtns = new String[]{Lang.getString(context, R.string.button_dislike), Lang.getString(context, R.string.button_like), Lang.getString(context, R.string.button_fair), Lang.getString(context, R.string.button_remove)};
        else
            arrBtns = new String[]{Lang.getString(context, R.string.button_dislike), Lang.getString(context, R.string.button_like), Lang.getString(context, R.string.button_fair)};
        FireBase.selectContent(context, "Dialog", "ReplyDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText(Lang.getString(context, R.string.title_dialog_comment));
    }

    @Override
    protected void createContent() {
        detReply = new DialogEditText(context, Lang.getString(context, R.string.label_dont_be_shy_say_something), C.getDP(120));
        detReply.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        // Prefills the editor with the text given to the constructor.
        detReply.etContent.setText(content);
        llContent.addView(detReply, UI.MPWC);
    }

    @Override
    protected boolean checkData() {
        detReply.setError("");
        boolean isError = false;

        if (detReply.etContent.getText().toString().trim().length() == 0) {
            detReply.setError(Lang.getString(context, R.string.label_please_enter_content));
            isError = true;
        }

        return isError;
    }

    @Override
    protected void clickSendEvent(View view) {
        // Invalid text stops here, before rlAiv is shown or anything is sent.
        if (checkData()) return;
        rlAiv.setVisibility(View.VISIBLE);
        int type = 0;
        // Tag 0 gives type -1 and tag 1 gives type 1. Every other tag, including 2 and the remove
        // tag 3, leaves type 0.
        int tag = (int) view.getTag();
        if (tag == 0) type = -1;
        else if (tag == 1) type = 1;
        Map<String, Object> map = new HashMap<>();
        map.put("os", "Android");
        map.put("id", id);
        map.put("idu", C.A(context).USER_ID);
        map.put("idp", idp);
        map.put("status", 1);
        map.put("content", detReply.etContent.getText().toString().trim());
        map.put("type", type);

        // the fourth button (remove) marks the reply with status 8
        if (tag == 3) {
            map.put("status", 8);
        }
        requestData(type, map);
    }

    /**
     * type is passed along so the listener gets the same rating that was sent. A call made while a
     * request is in flight disables the editor and returns.
     */
    private void requestData(final int type, final Map<String, Object> map) {
        detReply.setEnabled(false);
        if (isSending) return;
        isSending = true;
        Ion.with(getContext()).load(Lang.getString(context, R.string.config_post_base) + "/reply")
                .noCache()
                .setBodyParameter("data", C.getJson(map))
                .asString(Charsets.UTF_8).withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                isSending = false;
                // Success needs a non-null result, status 200 and the body "9000". Any other
                // outcome shows the busy message instead of calling the listener.
                if (result == null || result.getHeaders().code() != 200 || !result.getResult().equals("9000")) {
                    createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
                    if (result != null && result.getResult() != null)
                        FireBase.selectContent(context, "Dialog Err", "reply err " + result.getResult());
                } else {
                    listener.onReplyed(type, detReply.etContent.getText().toString().trim());
                    dismiss();
                    FireBase.selectContent(context, "Dialog", "reply ok");
                }
            }
        });
    }
}
