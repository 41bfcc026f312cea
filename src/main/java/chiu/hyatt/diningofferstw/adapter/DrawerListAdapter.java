/*
 * Builds the rows of a navigation drawer list from the DRAWER_DATA list held by the GlobalVar
 * application object, which every method reads fresh through the application context. Each
 * ItemDrawer's type picks a layout: a title, a content-and-description row, three toggle settings
 * or a country row. Per-item enable flags decide which rows respond to clicks. Setting rows show a
 * checked toggle and an "enabled" description when the item's initSet is the string "true".
 */
package chiu.hyatt.diningofferstw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.item.ItemDrawer;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.Lang;

public class DrawerListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;

	/**
	 * Reported to the list as the number of view types, while getItemViewType reports type 0 for
	 * every row.
	 */
	private static final int TYPE_MAX_COUNT = 5;

	public DrawerListAdapter(Context mContext) {
		context = mContext;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returning false makes the ListView ask isEnabled for each position instead of treating every
	 * row as clickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * A row is clickable exactly when its ItemDrawer.enable flag is true; position must be within
	 * DRAWER_DATA or get throws.
	 */
	@Override
	public boolean isEnabled(int position) {
		return ((GlobalVar) context.getApplicationContext()).DRAWER_DATA
				.get(position).enable;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return ((GlobalVar) context.getApplicationContext()).DRAWER_DATA.size();
	}

	@Override
	public ItemDrawer getItem(int position) {
		return ((GlobalVar) context.getApplicationContext()).DRAWER_DATA
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {

		return 0;
	}

	/**
	 * Inflates a new layout on every call, chosen by the item's type; a type outside 0 to 5
	 * matches no case, so the passed convertView is returned as is.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		switch (((GlobalVar) context.getApplicationContext()).DRAWER_DATA.get(
				position).type) {
		case 0:
			view = mInflater.inflate(R.layout.drawer_list_item_title, null);
			((TextView) view.findViewById(R.id.tv_content)).setText(getItem(
					position).content);
			break;
		case 1:
			view = mInflater.inflate(R.layout.drawer_list_item_intent, null);
			((TextView) view.findViewById(R.id.tv_content)).setText(getItem(
					position).content);
			((TextView) view.findViewById(R.id.tv_descript)).setText(getItem(
					position).descript);
			break;
		case 2:
			view = mInflater.inflate(R.layout.drawer_list_item_setting, null);
			ToggleButton tb_Notify = (ToggleButton) view
					.findViewById(R.id.tb_setting);
			// The tag lets a click handler tell which setting the shared toggle layout controls;
			// turning off focus keeps the ToggleButton from taking focus away from the list row,
			// so row clicks still arrive.
			tb_Notify.setTag("Notify");
			tb_Notify.setFocusable(false);
			tb_Notify.setFocusableInTouchMode(false);
			
			// initSet must be non-null because equals is called on it; "true" checks the button
			// and swaps the item's description for the localized enabled text, any other value
			// leaves the button unchecked and shows descript.
			if (getItem(position).initSet.equals("true")) {
				tb_Notify.setChecked(true);
				((TextView) view.findViewById(R.id.tv_descript))
						.setText(Lang.getString(context,
								R.string.drawer_notify_enable));
			} else {
				((TextView) view.findViewById(R.id.tv_descript)).setText(getItem(
						position).descript);
			}

			((TextView) view.findViewById(R.id.tv_content)).setText(getItem(
					position).content);
			break;
		// Same pattern as case 2, with the "Alert" tag and its own enabled-state text.
		case 3:
			view = mInflater.inflate(R.layout.drawer_list_item_setting, null);
			ToggleButton tb_Alert = (ToggleButton) view
					.findViewById(R.id.tb_setting);
			tb_Alert.setTag("Alert");
			tb_Alert.setFocusable(false);
			tb_Alert.setFocusableInTouchMode(false);
			if (getItem(position).initSet.equals("true")) {
				tb_Alert.setChecked(true);
				((TextView) view.findViewById(R.id.tv_descript))
						.setText(Lang.getString(context,
								R.string.drawer_show_alert_when_close_app_enable));
			} else {
				((TextView) view.findViewById(R.id.tv_descript)).setText(getItem(
						position).descript);
			}
			((TextView) view.findViewById(R.id.tv_content)).setText(getItem(
					position).content);
			break;
		// Same pattern again, tagged "UI", with its own enabled-state text.
		case 4:
			view = mInflater.inflate(R.layout.drawer_list_item_setting, null);
			ToggleButton tb_UI = (ToggleButton) view
					.findViewById(R.id.tb_setting);
			tb_UI.setTag("UI");
			
			tb_UI.setFocusable(false);
			tb_UI.setFocusableInTouchMode(false);
			
			if (getItem(position).initSet.equals("true")) {
				tb_UI.setChecked(true);
				((TextView) view.findViewById(R.id.tv_descript))
						.setText(Lang.getString(context,
								R.string.drawer_ui_full));
			} else {
				((TextView) view.findViewById(R.id.tv_descript)).setText(getItem(
						position).descript);
			}
			((TextView) view.findViewById(R.id.tv_content)).setText(getItem(
					position).content);
			break;
		case 5:
			view = mInflater
					.inflate(R.layout.drawer_list_item_country, null);
			// The country code is read under key "COUNTRY" with "TW" as the default; "JP" and "US"
			// get their own labels, and any other code shows the same label as the default.
			String country = C.SP(context).getString("COUNTRY", "TW");
			if (country.equals("JP")) {
				((TextView) view.findViewById(R.id.tv_country)).setText("日本");
			} else if (country.equals("US")) {
				((TextView) view.findViewById(R.id.tv_country)).setText("United States");
			} else {
				((TextView) view.findViewById(R.id.tv_country)).setText("台灣");
			}

			((TextView) view.findViewById(R.id.tv_content)).setText(getItem(
					position).content);
			((TextView) view.findViewById(R.id.tv_descript)).setText(getItem(
					position).descript);
			break;
		}
		return view;
	}

}
