/*
 * Collects free-text feedback about a campaign and posts it to /campaignReport under the campaign
 * base address, prefixed with the caller's msg. checkData requires 20 to 512 trimmed characters.
 * requestData sends one plain "msg" form field and shows a success or busy message depending on
 * whether the body is "ok".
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

public class ReportCampaignDialog extends BaseDialog {
    private DialogEditText detReport;
    /**
     * Context text from the caller; it becomes the first line of the report.
     */
    String msg;

    public ReportCampaignDialog(Activity activity, String msg) {
        super(activity);
        this.msg = msg;
        FireBase.selectContent(context, "Dialog", "ReportCampaignDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText(Lang.getString(context, R.string.label_feedback));
    }

    @Override
    protected void createContent() {
        detReport = new DialogEditText(context, Lang.getString(context, R.string.label_please_enter_feedback), C.getDP(120));
        detReport.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        llContent.addView(detReport, UI.MPWC);
    }

    @Override
    protected boolean checkData() {
        detReport.setError("");
        boolean isError = false;

        // Both bounds are inclusive and apply after trimming: 20 characters pass and 19 fail, so
        // padding with spaces does not help.
        if (detReport.etContent.getText().toString().trim().length() < 20 || detReport.etContent.getText().toString().trim().length() > 512) {
            detReport.setError(Lang.getString(context, R.string.label_please_enter_20_512_words));
            isError = true;
        }

        return isError;
    }

    @Override
    protected void requestData() {
        detReport.setEnable(false);
        // isSending keeps a second report from starting while one is in flight; the callback
        // clears it.
        if (isSending) return;
        isSending = true;
        // For example, msg X and feedback Y are sent as X, a newline, then Y. The text is not
        // wrapped in JSON.
        String reportMsg = msg + "\n" + detReport.etContent.getText().toString().trim();
        Ion.with(getContext()).load(Lang.getString(context, R.string.config_campaign_base) + "/campaignReport")
                .noCache()
                .setBodyParameter("msg", reportMsg)
                .asString(Charsets.UTF_8).withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                isSending = false;
                // This endpoint signals success with the body "ok" rather than a numeric code.
                if (result == null || result.getHeaders().code() != 200 || !result.getResult().equals("ok")) {
                    createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
                    if (result != null && result.getResult() != null)
                        FireBase.selectContent(context, "Dialog Err", "report campaign err " + result.getResult());
                } else {
                    createMessage(Lang.getString(context, R.string.label_feedback_success));
                    FireBase.selectContent(context, "Dialog", "report campaign ok");
                }
            }
        });
    }
}
