/*
 * Edits the user's nickname. The field is prefilled with the given name, must not be blank, and is
 * posted with the user id as a "resetName" action to the "/user" endpoint. On a "9000" reply, the
 * trimmed name is written to the C.A state and to SharedPreferences, the OnRequest listener
 * receives ("name", "9000"), and the dialog closes. On any other reply a busy message is shown.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.face.OnRequest;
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

public class NameDialog extends BaseDialog {

	private DialogEditText detName;
	private String name;
	private OnRequest listener;

	public NameDialog(Activity activity, OnRequest listener, String name) {
		super(activity);
		this.listener = listener;
		this.name = name;

		FireBase.selectContent(context, "Dialog", "NameDialog");
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tvTitle.setText(Lang.getString(context, R.string.title_dialog_set_nickname));
	}

	@Override protected void createContent() {
		detName = new DialogEditText(context, Lang.getString(context, R.string.label_nickname), new int[]{0, 10, C.getDP(10), 10});
		// Input is capped at 32 characters, and because setText runs after setFilters, a longer
		// prefilled name is cut by this filter too.
		detName.etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		detName.etContent.setText(name);
		llContent.addView(detName, UI.MPWC);
	}

	/**
	 * Returns true on error; whitespace-only input such as "   " trims to length 0 and is
	 * rejected.
	 */
	@Override protected boolean checkData() {
		detName.setError("");

		boolean isError = false;
		if (detName.etContent.getText().toString().trim().length() == 0) {
			detName.setError(Lang.getString(context, R.string.label_please_enter_your_nickname));

			isError = true;
		}

		return isError;
	}

	@Override protected void requestData() {
		detName.setEnable(false);

		// The field is disabled even when this early return skips a duplicate request.
		if (isSending) return;
		else isSending = true;

		Map<String, Object> params = new HashMap<>();
		params.put("os", "Android");
		params.put("id", C.A(context).USER_ID);
		params.put("name", detName.etContent.getText().toString().trim());
		params.put("action", "resetName");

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

				   // Success needs all three: a response, HTTP 200 and the exact body "9000".
				   // Anything else, including a null result, takes the busy-message branch.
				   if (result != null && result.getHeaders().code() == 200 &&
					   result.getResult().equals("9000")) {
					   // The name is read again from the field, which is still disabled, so it
					   // matches the value that was sent.
					   C.A(context).USER_NAME = detName.etContent.getText().toString().trim();
					   C.SP(context).edit().putString("USER_NAME", detName.etContent.getText().toString().trim()).apply();

					   // The listener is called without a null check, so callers must pass one.
					   listener.onRequested("name", "9000");
					   dismiss();

					   FireBase.selectContent(context, "Dialog", "update name ok");
				   } else {
					   createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
					   if (result == null || result.getResult() == null) {
					   } else {
						   FireBase.selectContent(context, "Dialog Err", "update name err " + result.getResult());
					   }
				   }
			   }
		   });
	}

}
