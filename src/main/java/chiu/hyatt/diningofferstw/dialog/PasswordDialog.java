/*
 * Changes the signed-in user's password. Three masked fields (current, new and confirm), each
 * capped at 32 characters, are checked by checkData. requestData then sends them, with the user id
 * and country, as a "resetPassword" action to the "/user" endpoint. A "9000" reply shows a success
 * message and any other outcome shows the busy message; in both cases the dialog stays open.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.DialogEditText;
import chiu.hyatt.diningofferstw.ui.UI;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.HashMap;
import java.util.Map;

public class PasswordDialog extends BaseDialog {

	private DialogEditText detPasswordNew, detPasswordOld, detPasswordConfirm;

	public PasswordDialog(Activity activity) {
		super(activity);

		FireBase.selectContent(context, "Dialog", "PasswordDialog");
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tvTitle.setText(Lang.getString(context, R.string.label_reset_password));
	}

	@Override protected void createContent() {
		detPasswordOld = new DialogEditText(context, Lang.getString(context, R.string.label_current_password), new int[]{0, 10, C.getDP(10), 10});
		detPasswordOld.etContent.setTransformationMethod(new PasswordTransformationMethod());
		detPasswordOld.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		llContent.addView(detPasswordOld, UI.MPWC);

		detPasswordNew = new DialogEditText(context, Lang.getString(context, R.string.label_new_password), new int[]{0, 10, C.getDP(10), 10});
		detPasswordNew.etContent.setTransformationMethod(new PasswordTransformationMethod());
		detPasswordNew.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		llContent.addView(detPasswordNew, UI.MPWC);

		detPasswordConfirm = new DialogEditText(context, Lang.getString(context, R.string.label_confirm_password), new int[]{0, 10, C.getDP(10), 10});
		detPasswordConfirm.etContent.setTransformationMethod(new PasswordTransformationMethod());
		detPasswordConfirm.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		llContent.addView(detPasswordConfirm, UI.MPWC);
	}

	/**
	 * Returns true on error, and each length rule needs at least 6 characters after trimming. A
	 * short confirm field returns at once, so the new-versus-confirm comparison runs only when the
	 * confirm value is long enough. For example, new "abcdef" with confirm "abcdeg" passes the
	 * length checks and then fails the match.
	 */
	@Override protected boolean checkData() {
		detPasswordOld.setError("");
		detPasswordNew.setError("");
		detPasswordConfirm.setError("");

		boolean isError = false;
		if (detPasswordOld.etContent.getText().toString().trim().length() < 6) {
			detPasswordOld.setError(Lang.getString(context, R.string.label_password_must_be_at_least_6_characters_long));

			isError = true;
		}

		if (detPasswordNew.etContent.getText().toString().trim().length() < 6) {
			detPasswordNew.setError(Lang.getString(context, R.string.label_password_must_be_at_least_6_characters_long));

			isError = true;
		}

		if (detPasswordConfirm.etContent.getText().toString().trim().length() < 6) {
			detPasswordConfirm.setError(Lang.getString(context, R.string.label_password_must_be_at_least_6_characters_long));

			return true;
		}

		// This comparison uses untrimmed text, so "abcdef " and "abcdef" differ here even though
		// both trim to the same value.
		if (!detPasswordNew.etContent.getText().toString().equals(detPasswordConfirm.etContent.getText().toString())) {
			detPasswordConfirm.setError(Lang.getString(context, R.string.label_confirm_password_not_match));

			isError = true;
		}

		return isError;
	}

	@Override protected void requestData() {
		// Logs at error level on each call, before the duplicate-request guard.
		Log.e("MM","requestData");
		detPasswordOld.setEnable(false);
		detPasswordNew.setEnable(false);
		detPasswordConfirm.setEnable(false);

		if (isSending) return;
		else isSending = true;

		Map<String, Object> params = new HashMap<>();
		// The country defaults to "TW" when no preference is stored.
		params.put("country", C.SP(context).getString("COUNTRY", "TW"));
		params.put("os", "Android");
		params.put("id", C.A(context).USER_ID);
		params.put("passwordOld", detPasswordOld.etContent.getText().toString().trim());
		// The confirm field's value is sent as the new password; checkData has already required it
		// to match the new-password field.
		params.put("password", detPasswordConfirm.etContent.getText().toString().trim());
		params.put("action", "resetPassword");

		Ion.with(getContext())
		   .load(Lang.getString(context, R.string.config_post_base) + "/user")
		   .noCache()
		   .setBodyParameter("data", C.getJson(params))
		   .asString(com.koushikdutta.async.util.Charsets.UTF_8)
		   .withResponse()
		   .setCallback(new FutureCallback<Response<String>>() {
			   @Override
			   public void onCompleted (Exception e, Response<String> result) {
				   isSending = false;

				   // Success needs a response, HTTP 200 and the body "9000". A null result falls
				   // through to the busy message and, having no body, sends no analytics event.
				   if (result != null && result.getHeaders().code() == 200 &&
					   result.getResult().equals("9000")) {
					   createMessage(Lang.getString(context, R.string.label_password_change_successfully));
					   FireBase.selectContent(context, "Dialog", "update password ok");
				   } else {
					   createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
					   if (result == null || result.getResult() == null) {
					   } else {
						   FireBase.selectContent(context, "Dialog Err", "update password err " + result.getResult());
					   }
				   }
			   }
		   });
	}

}
