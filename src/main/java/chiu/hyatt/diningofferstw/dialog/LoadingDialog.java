/*
 * Shows a "please wait" dialog with the spinner (rlAiv) visible and the close icon hidden.
 * setLoaded swaps the spinner for a message. The integer given to setResult is passed to the
 * OnLoading listener when the cancel-click handler runs, and then the dialog dismisses.
 */
package chiu.hyatt.diningofferstw.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.face.OnLoading;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.UI;

public class LoadingDialog extends BaseDialog {

	private OnLoading listener;
	private String title;
	/**
	 * Stays 0 unless setResult is called before the cancel-click handler fires.
	 */
	private int result = 0;

	public LoadingDialog(Activity activity, OnLoading listener, String title) {
		super(activity);

		this.title = title;
		this.listener = listener;

		arrBtns = new String[]{Lang.getString(context, R.string.button_ok)};

		FireBase.selectContent(context, "Dialog", "LoadingDialog");
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tvTitle.setText(title);

		llContent.addView(UI.getTextView(context, Lang.getString(context, R.string.label_please_wait), 20, HColor.primary, Gravity.CENTER,
				new int[]{C.getDP(5), C.getDP(20), C.getDP(5), C.getDP(20)}));

		rlAiv.setVisibility(View.VISIBLE);
		ivClose.setVisibility(View.GONE);
	}

	public void setLoaded (String s) {
		createMessage(s);
		rlAiv.setVisibility(View.GONE);
	}

	public void setResult (int s) {
		result = s;
	}

	/**
	 * The listener is called before dismiss, with no null check, so the caller must supply one.
	 */
	@Override protected void clickCancelEvent(View v) {
		listener.onLoaded(result);
		dismiss();
	}

}
