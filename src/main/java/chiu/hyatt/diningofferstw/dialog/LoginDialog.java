/*
 * Lets the user sign in with email and password, switch to a forgot-password form, or open
 * registration instead. Button presses reach clickSendEvent by view tag. Sign-in runs checkData,
 * shows the spinner, and then requestData posts a JSON "data" parameter through Ion to the
 * configured "/user" endpoint. The callback maps known result strings to messages, or else parses
 * the body as an ItemUser, copies its fields into the C.A state and SharedPreferences, and tells
 * the OnLogin listener. The inherited isSending flag guards each request and is cleared when the
 * callback runs.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.face.OnLogin;
import chiu.hyatt.diningofferstw.item.ItemUser;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.DialogEditText;
import chiu.hyatt.diningofferstw.ui.UI;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoginDialog extends BaseDialog {

	private DialogEditText detEmail, detPassword;
	private OnLogin listener;
	/**
	 * Once set, this stays true for the dialog's lifetime, and it turns tag 0 from "switch to the
	 * forgot-password form" into "send the reset request".
	 */
	private boolean isForgotten = false;

	public LoginDialog (Activity activity, OnLogin listener) {
		super(activity);
		this.listener = listener;

		// The labels are forgot password, register and sign in; clickSendEvent replaces this array
		// with a single request label when it switches to forgot-password mode.
		arrBtns = new String[]{Lang.getString(context, R.string.button_forgot_password), Lang.getString(context, R.string.button_register), Lang.getString(context, R.string.button_sign_in)};

		FireBase.selectContent(context, "Dialog", "LoginDialog");
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tvTitle.setText(Lang.getString(context, R.string.title_dialog_sign_in));
	}

	@Override protected void createContent() {
		// The margin array is passed straight to DialogEditText; only its third entry is converted
		// with C.getDP.
		detEmail = new DialogEditText(context, Lang.getString(context, R.string.label_email), new int[]{0, 10, C.getDP(10), 10});
		detEmail.etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		llContent.addView(detEmail, UI.MPWC);

		detPassword = new DialogEditText(context, Lang.getString(context, R.string.label_password), new int[]{0, 10, C.getDP(10), 10});
		detPassword.etContent.setTransformationMethod(new PasswordTransformationMethod());
		llContent.addView(detPassword, UI.MPWC);
	}

	/**
	 * Returns true when any field fails, so callers go ahead only on !checkData(). Both errors are
	 * cleared first so a corrected field loses its old message, and both fields are checked so
	 * every problem shows at once. The password rule is skipped while that field is hidden in
	 * forgot-password mode; e.g. " abc12 " trims to 5 characters and fails the 6-character
	 * minimum.
	 */
	@Override protected boolean checkData() {
		detEmail.setError("");
		detPassword.setError("");

		boolean isError = false;

		if (detEmail.etContent.getText().toString().trim().length() == 0 ||
				!C.checkEmail(detEmail.etContent.getText().toString().trim())) {
			detEmail.setError(Lang.getString(context, R.string.label_please_enter_a_valid_email_address));
			isError = true;
		}

		if (detPassword.getVisibility() == View.VISIBLE &&
				detPassword.etContent.getText().toString().trim().length() < 6) {
			detPassword.setError(Lang.getString(context, R.string.label_password_must_be_at_least_6_characters_long));
			isError = true;
		}

		return isError;
	}

	/**
	 * The fields are disabled before the isSending check, so a second call while a request is in
	 * flight still leaves them disabled and sends nothing.
	 */
	@Override protected void requestData() {
		detEmail.setEnable(false);
		detPassword.setEnable(false);

		if (isSending) return;
		else isSending = true;

		Map<String, Object> params = new HashMap<>();
		params.put("action", "login");
		params.put("os", "Android");
		// The device's ANDROID_ID is sent under the "imei" key.
		params.put("imei", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

		params.put("mail", detEmail.etContent.getText().toString().trim());
		params.put("password", detPassword.etContent.getText().toString().trim());

		// Ion runs onCompleted asynchronously; the body is read as a UTF-8 string together with
		// the response so that the HTTP status can be checked.
		Ion.with(getContext())
				.load(Lang.getString(context, R.string.config_post_base) + "/user")
				.noCache()
				.setBodyParameter("data", C.getJson(params))
				.asString(com.koushikdutta.async.util.Charsets.UTF_8)
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted (Exception e, Response<String> result) {
						// Cleared first so that any outcome, including a failure, allows another
						// attempt.
						isSending = false;

						// Only a 200 response is checked for result codes; a null result or any
						// other status falls to the generic busy message.
						if (result != null && result.getHeaders().code() == 200) {
							if (result.getResult().equals("1105")) {
								createMessage(Lang.getString(context, R.string.label_sign_in_failure));
								FireBase.selectContent(context, "Dialog Err", "login err " + result.getResult());
							}
							else if (result.getResult().equals("1106")) {
								createMessage(Lang.getString(context, R.string.label_please_sign_in_to_your_email_to_check_the_verification_email));
								FireBase.selectContent(context, "Dialog Err", "login err " + result.getResult());
							}
							else if (result.getResult().equals("1107")) {
								createMessage(Lang.getString(context, R.string.label_incorrect_email_or_password));
								FireBase.selectContent(context, "Dialog Err", "login err " + result.getResult());
							}
							else if (result.getResult().equals("1108")) {
								createMessage(Lang.getString(context, R.string.label_account_disabled));
								FireBase.selectContent(context, "Dialog Err", "login err " + result.getResult());
							}
							else if (result.getResult().equals("1118")) {
								createMessage(Lang.getString(context, R.string.label_account_disabled));
								FireBase.selectContent(context, "Dialog Err", "login err " + result.getResult());
							}
							else {
								// Any 200 body that matches none of the codes above is read as
								// user JSON; if Jackson cannot parse it, the IOException path
								// shows the busy message instead.
								try {
									ItemUser user = new ObjectMapper().readValue(result.getResult(), ItemUser.class);
									C.A(context).USER_ID = user.id;
									C.A(context).USER_NAME = user.name;
									C.A(context).USER_SEX = user.sex + "";
									C.A(context).USER_VIEWS = user.views;
									C.A(context).USER_POSTS = user.posts;
									C.A(context).USER_SCORE = user.score;
									C.A(context).FIRST_LOGIN_NOT_LOAD_MY = true;

									// Writing the same values to SharedPreferences keeps them
									// after a restart; apply writes asynchronously.
									SharedPreferences.Editor se = C.SP(context).edit();
									se.putInt("USER_ID", user.id);
									se.putString("USER_NAME", user.name);
									se.putString("USER_SEX", user.sex);
									se.putString("USER_VIEWS", user.views);
									se.putString("USER_POSTS", user.posts);
									se.putString("USER_SCORE", user.score);
									se.apply();

									// The listener may be null here; when present, it gets "ok"
									// before the success message appears.
									if (listener != null) listener.onLoggedIn("ok");

									createMessage(Lang.getString(context, R.string.label_sign_in_successful));
									FireBase.selectContent(context, "Dialog", "login ok");
								} catch (IOException e1) {
									e1.printStackTrace();
									createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
									FireBase.selectContent(context, "Dialog Err", "login err " + result.getResult());
								}
							}
						} else {
							createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
							// No analytics event is sent when there is no response body to report.
							if (result == null || result.getResult() == null) {
							} else {
								FireBase.selectContent(context, "Dialog Err", "login err " + result.getResult());
							}
						}
					}
				});
	}

	@Override protected void clickSendEvent(View v) {
		// Tag 0 has two roles. On the first press it rebuilds the buttons through createButton,
		// hides the password field and changes the title. On later tag 0 presses it sends the
		// reset request.
		if ((int) v.getTag() == 0) {
			if (!isForgotten) {
				isForgotten = true;
				arrBtns = new String[]{Lang.getString(context, R.string.button_request)};
				detPassword.setVisibility(View.GONE);
				tvTitle.setText(Lang.getString(context, R.string.title_dialog_forgot_password));
				createButton();
			} else {
				if (!checkData()) {
					// This uses the same spinner swap as sign-in, but here the isSending check
					// comes before the email field is disabled.
					ivClose.setVisibility(View.GONE);
					rlAiv.setVisibility(View.VISIBLE);

					if (isSending) return;
					else isSending = true;

					detEmail.setEnable(false);

					Map<String, Object> params = new HashMap<>();
					params.put("action", "forgotPassword");
					// The country falls back to "TW" when none has been saved.
					params.put("country", C.SP(context).getString("COUNTRY", "TW"));
					params.put("os", "Android");
					params.put("mail", detEmail.etContent.getText().toString().trim());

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

									if (result != null && result.getHeaders().code() == 200) {
										// Only "9000" counts as success; any other 200 body is
										// reported as an unknown email address.
										if (result.getResult().equals("9000")) {
											createMessage(Lang.getString(context, R.string.label_please_sign_in_to_your_email_to_check_the_verification_email));
											FireBase.selectContent(context, "Dialog", "forgotPassword ok");
										} else {
											createMessage(Lang.getString(context, R.string.label_email_address_not_found));
											FireBase.selectContent(context, "Dialog Err", "forgotPassword err " + result.getResult());
										}
									} else {
										createMessage(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
										if (result == null || result.getResult() == null) {
										} else {
											FireBase.selectContent(context, "Dialog Err", "forgotPassword err " + result.getResult());
										}
									}
								}
							});
				}
			}
		} else if ((int) v.getTag() == 1) {
			// Registration replaces this dialog: the new dialog is shown first and then this one
			// is dismissed.
			RegisterDialog dlg = new RegisterDialog(context);
			dlg.show();

			dismiss();
		} else if ((int) v.getTag() == 2) {
			// Sign-in goes ahead only when checkData reports no error; the spinner replaces the
			// close icon before the request starts.
			if (!checkData()) {
				ivClose.setVisibility(View.GONE);
				rlAiv.setVisibility(View.VISIBLE);

				requestData();
			}
		}
	}

}
