/*
 * Builds a member sign-up form with a three-way gender toggle, an email field and two password
 * fields, validates them, and posts them to the server's /user endpoint. createContent builds the
 * views and keeps the chosen gender code in the toggle group's tag. checkData marks each failing
 * field and reports whether any failed. requestData sends the body built by getJson and turns the
 * server's reply code into a message. The isSending flag allows one request in flight at a time,
 * and the response callback clears it.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.JniGet;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.DialogEditText;
import chiu.hyatt.diningofferstw.ui.UI;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.CircularToggle;

import java.util.HashMap;
import java.util.Map;

public class RegisterDialog extends BaseDialog {
    /**
     * Created in createContent and read by checkData, requestData and getJson, so those need the
     * content to be built first.
     */
    private DialogEditText detEmail, detPassword, detPasswordConfirm;
    /**
     * After createContent finishes, this group's tag holds the gender code sent as "sex", not the
     * checked index.
     */
    private SingleSelectToggleGroup sstg;

    RegisterDialog(Activity activity) {
        super(activity);
        FireBase.selectContent(context, "Dialog", "RegisterDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText(Lang.getString(context, R.string.title_dialog_register_member));
    }

    @Override
    protected void createContent() {
        // First row: the gender label on the left, with the toggles pushed to the right end.
        LinearLayout ll = UI.getHorizontalLayout(context, new int[]{0, 10, 10, 10});
        llContent.addView(ll, UI.MPWC);
        TextView tv = UI.getTextView(context, Lang.getString(context, R.string.label_set_gender), 16, Color.BLACK, Gravity.CENTER, new int[]{C.getDP(10), 0, C.getDP(10), 0});
        ll.addView(tv, UI.WCWC);

        sstg = new SingleSelectToggleGroup(context);
        LinearLayout cell = UI.getHorizontalLayout(context);
        cell.setGravity(Gravity.END);
        cell.addView(sstg, UI.WCWC);
        // Weight 1 lets the cell take the remaining width, so its END gravity right-aligns the
        // toggles.
        ll.addView(cell, UI.getAutoWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // tag holds the initially checked index + 1 while the toggles are built
        sstg.setTag(1);
        sstg.setDrawingCacheBackgroundColor(HColor.primary);
        String[] arrSex = new String[]{Lang.getString(context, R.string.button_unisex), Lang.getString(context, R.string.button_male), Lang.getString(context, R.string.button_female)};
        for (int i = 0; i < arrSex.length; i++) {
            CircularToggle item = new CircularToggle(context);
            item.setText(arrSex[i]);
            GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.bg_circle_red);
            drawable.setColor(HColor.primary);
            item.setCheckedImageDrawable(drawable);
            // With the tag at 1, only the first toggle (index 0, unisex) starts checked.
            if ((int) sstg.getTag() - 1 == i) item.setChecked(true);
            sstg.addView(item, UI.getParams(C.getDP(60), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Replaces the index marker with 2, the code for the first (unisex) toggle, so a form sent
        // without touching the group carries "2".
        sstg.setTag(2);
        sstg.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SingleSelectToggleGroup group, final int checkedId) {
                // Maps the checked view back to its position: 0 (unisex) gives 2, 1 (male) gives
                // 1, 2 (female) gives 0. For example, tapping female makes getJson send sex "0".
                int position = group.indexOfChild(group.findViewById(checkedId));
                if (position == 0) {
                    sstg.setTag(2);
                } else if (position == 1) {
                    sstg.setTag(1);
                } else if (position == 2) {
                    sstg.setTag(0);
                }
            }
        });

        detEmail = new DialogEditText(context, Lang.getString(context, R.string.label_set_email), new int[]{0, 10, C.getDP(10), 10});
        detEmail.etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        detEmail.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        llContent.addView(detEmail, UI.MPWC);

        detPassword = new DialogEditText(context, Lang.getString(context, R.string.label_set_password), new int[]{0, 10, C.getDP(10), 10});
        detPassword.etContent.setTransformationMethod(new PasswordTransformationMethod());
        // Masked and capped at 32 characters; checkData enforces the 6-character minimum.
        detPassword.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        llContent.addView(detPassword, UI.MPWC);

        detPasswordConfirm = new DialogEditText(context, Lang.getString(context, R.string.label_confirm_password), new int[]{0, 10, C.getDP(10), 10});
        detPasswordConfirm.etContent.setTransformationMethod(new PasswordTransformationMethod());
        detPasswordConfirm.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        llContent.addView(detPasswordConfirm, UI.MPWC);
    }

    @Override
    protected boolean checkData() {
        detEmail.setError("");
        detPassword.setError("");
        detPasswordConfirm.setError("");
        boolean isError = false;

        // Text is trimmed first, so an all-space entry counts as empty and fails here.
        if (detEmail.etContent.getText().toString().trim().length() == 0 || !C.checkEmail(detEmail.etContent.getText().toString().trim())) {
            detEmail.setError(Lang.getString(context, R.string.label_please_enter_a_valid_email_address));
            isError = true;
        }
        if (detPassword.etContent.getText().toString().trim().length() < 6) {
            detPassword.setError(Lang.getString(context, R.string.label_password_must_be_at_least_6_characters_long));
            isError = true;
        }
        // The confirmation is compared with the password only when it has 6 or more characters
        // itself. For example, "abc" against "abcdef" shows the length message, not the mismatch
        // one.
        if (detPasswordConfirm.etContent.getText().toString().trim().length() < 6) {
            detPasswordConfirm.setError(Lang.getString(context, R.string.label_password_must_be_at_least_6_characters_long));
            isError = true;
        } else if (!detPassword.etContent.getText().toString().trim().equals(detPasswordConfirm.etContent.getText().toString().trim())) {
            detPasswordConfirm.setError(Lang.getString(context, R.string.label_confirm_password_not_match));
            isError = true;
        }

        return isError;
    }

    @Override
    protected void requestData() {
        detEmail.setEnable(false);
        detPassword.setEnable(false);
        detPasswordConfirm.setEnable(false);
        sstg.setEnabled(false);
        if (isSending) return;
        isSending = true;
        // The whole payload travels as one "data" form parameter holding getJson's output, and
        // noCache makes Ion skip its response cache.
        Ion.with(getContext()).load(Lang.getString(context, R.string.config_post_base) + "/user")
                .noCache()
                .setBodyParameter("data", getJson())
                .asString(Charsets.UTF_8).withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                isSending = false;
                if (result != null) {
                    Log.e("MM", "result.getResult() = " + result.getResult());
                } else {
                    Log.e("MM", "result null");
                }
                // Only a 200 response is examined, and its body is a code. 9000 means a
                // verification email is waiting, 1101 means the email is taken, 1110 means a bad
                // format, and any other body shows the busy message.
                if (result != null && result.getHeaders().code() == 200) {
                    if (result.getResult().equals("9000")) {
                        createMessage(Lang.getString(context, R.string.label_please_sign_in_to_your_email_to_check_the_verification_email));
                        FireBase.selectContent(context, "Dialog", "register ok");
                    } else if (result.getResult().equals("1101")) {
                        createMessage(Lang.getString(context, R.string.label_the_email_has_been_taken_by_another_account));
                        FireBase.selectContent(context, "Dialog Err", "register err " + result.getResult());
                    } else if (result.getResult().equals("1110")) {
                        createMessage(Lang.getString(context, R.string.label_invalid_email_format));
                        FireBase.selectContent(context, "Dialog Err", "register err " + result.getResult());
                    } else {
                        createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
                    }
                } else {
                    // A null result or a non-200 status shows the busy message. The body goes to
                    // analytics only when one exists.
                    createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
                    if (result != null && result.getResult() != null)
                        FireBase.selectContent(context, "Dialog Err", "register err " + result.getResult());
                }
            }
        });
    }

    /**
     * Collects the trimmed email and password, the stored COUNTRY value (TW if none), the gender
     * code from sstg's tag, and fixed name, action and os values. It serializes them with Jackson
     * and passes the JSON through JniGet.encrypt. If serialization throws, the empty string is
     * returned without encrypting.
     */
    private String getJson() {
        Map<String, Object> map = new HashMap<>();
        map.put("mail", detEmail.etContent.getText().toString().trim());
        map.put("password", detPassword.etContent.getText().toString().trim());
        map.put("country", C.SP(context).getString("COUNTRY", "TW"));
        // The tag is an autoboxed Integer, so this sends "0", "1" or "2" as a string.
        map.put("sex", "" + sstg.getTag());
        map.put("name", "A");
        map.put("action", "register");
        map.put("os", "Android");
        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = "";
        try {
            jsonStr = mapper.writeValueAsString(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonStr.length() > 0 ? new JniGet().encrypt(jsonStr) : jsonStr;
    }
}
