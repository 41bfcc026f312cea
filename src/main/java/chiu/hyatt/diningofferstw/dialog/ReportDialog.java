/*
 * Lets the user report a post, identified by idp, with a required description sent as JSON to the
 * /report endpoint. When isSelf is true the report carries status 8 instead of 0. checkData only
 * requires non-empty trimmed text. requestData builds the map, uses isSending to block a duplicate
 * send, and shows a success or busy message from the reply.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;

import chiu.hyatt.diningofferstw.R;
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

public class ReportDialog extends BaseDialog {
    private DialogEditText detReport;
    private int idp;
    /**
     * Chooses the status sent: 8 when true, 0 when false.
     */
    private boolean isSelf;

    public ReportDialog(Activity activity, int idp, boolean isSelf) {
        super(activity);
        this.idp = idp;
        this.isSelf = isSelf;
        FireBase.selectContent(context, "Dialog", "ReportDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText(Lang.getString(context, R.string.title_dialog_report));
    }

    @Override
    protected void createContent() {
        detReport = new DialogEditText(context, Lang.getString(context, R.string.label_please_enter_content), C.getDP(120));
        detReport.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        llContent.addView(detReport, UI.MPWC);
    }

    @Override
    protected boolean checkData() {
        detReport.setError("");
        boolean isError = false;

        // Whitespace-only text counts as empty.
        if (detReport.etContent.getText().toString().trim().length() == 0) {
            detReport.setError(Lang.getString(context, R.string.label_please_enter_content));
            isError = true;
        }

        return isError;
    }

    @Override
    protected void requestData() {
        detReport.setEnable(false);
        if (isSending) return;
        isSending = true;
        // C.getJson turns this map into the "data" parameter. id is always 0, and idu is USER_ID
        // taken from C.A(context).
        Map<String, Object> map = new HashMap<>();
        map.put("os", "Android");
        map.put("content", detReport.etContent.getText().toString().trim());
        map.put("id", 0);
        map.put("idu", C.A(context).USER_ID);
        map.put("idp", idp);
        map.put("status", isSelf ? 8 : 0);
        Ion.with(getContext()).load(Lang.getString(context, R.string.config_post_base) + "/report")
                .noCache()
                .setBodyParameter("data", C.getJson(map))
                .asString(Charsets.UTF_8).withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                isSending = false;
                // Success needs status 200 and the body "9000". A null result or anything else
                // shows the busy message, and any body present is logged to analytics under
                // "report err".
                if (result == null || result.getHeaders().code() != 200 || !result.getResult().equals("9000")) {
                    createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
                    if (result != null && result.getResult() != null)
                        FireBase.selectContent(context, "Dialog Err", "report err " + result.getResult());
                } else {
                    createMessage(Lang.getString(context, R.string.label_report_successful));
                    FireBase.selectContent(context, "Dialog", "report ok");
                }
            }
        });
    }
}
