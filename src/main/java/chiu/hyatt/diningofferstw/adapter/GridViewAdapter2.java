/*
 * Drives a grid of store thumbnails from lists shared through C.A(context): whenever FILTER_TYPE
 * is above zero every method reads STORE_DATA_F, otherwise STORE_DATA. setData and addHit change
 * hit counts and flags on one store object and copy that object into the other list by sid, so
 * both lists keep referring to the same updated item. sort reorders whichever list is active in
 * place. getView builds square image cells sized from the screen width and fills each one through
 * a ThumbnailTask3 on the shared AsyncTask pool. The context must be an Activity, because cell
 * sizing casts it to read the window metrics.
 */
package chiu.hyatt.diningofferstw.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.item.ItemStore;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.task.ThumbnailTask3;
import chiu.hyatt.diningofferstw.ui.UI;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class GridViewAdapter2 extends BaseAdapter {
	private Context context;
	/**
	 * Per colour channel this multiplies by 0xcc and adds 0x44. It is set on a cell only when that
	 * cell is reused.
	 */
	private ColorFilter filter = new LightingColorFilter(0xffcccccc, 0xff444444);
	/**
	 * When true, getCount reports three cells past the store list; getView shows those as blank
	 * and getItem returns a plain Object for them.
	 */
	public boolean isAd2Float = false;

	public GridViewAdapter2(Context c) {
		this.context = c;
		init();
	}

	private void init() {

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int GL_ITEM_IMG_WH = (int) (metrics.widthPixels / 3 - (10 * metrics.scaledDensity));
		if (context.getResources().getBoolean(R.bool.is_tablet))
			GL_ITEM_IMG_WH = metrics.widthPixels / 5;
		Bitmap SHADOW = Bitmap.createBitmap(GL_ITEM_IMG_WH, GL_ITEM_IMG_WH, Bitmap.Config.ARGB_4444);
		Canvas cas = new Canvas(SHADOW);
		float scale = (GL_ITEM_IMG_WH / 360f);
		Matrix mm = new Matrix();
		mm.postScale(scale, scale);
		int cc = GL_ITEM_IMG_WH / 2;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShadowLayer(6f, 0, 0, Color.parseColor("#424242"));
		paint.setColor(Color.WHITE);
		paint2.setColor(Color.parseColor("#424242"));
		cas.drawCircle(cc, cc, cc - 5, paint);
		cas.drawCircle(cc, cc, cc - 11, paint2);
	}

	/**
	 * Updates only the first STORE_DATA entry whose sid matches, then passes that same object to
	 * updateFilterData. If no sid matches, neither list changes.
	 */
	public void setData(String sid, int hit, String uDate, int hasCoupon, int hasNew) {

		ItemStore newItem = null;

		for (ItemStore item : C.A(context).STORE_DATA) {
			if (item.sid.equals(sid)) {
				newItem = item;
				item.hit = hit;
				// A null date and an empty date are both stored as the empty string.
				if (uDate == null || uDate.equals("")) {
					item.uDate = "";
				} else {
					item.uDate = uDate;
				}
				item.has = true;
				item.save = hasCoupon;
				item.news = hasNew;
				break;
			}
		}

		updateFilterData(sid, newItem);
	}

	/**
	 * Sorts the active list in place. Type values other than 0, 1 and 2 leave it untouched.
	 */
	public void sort(int type) {

		List<ItemStore> S = C.A(context).FILTER_TYPE > 0 ? C.A(context).STORE_DATA_F : C.A(context).STORE_DATA;

		switch (type) {
		case 1:
			Collections.sort(S, new Comparator<ItemStore>() {
				public int compare(ItemStore p1, ItemStore p2) {
					if (p1.hit > p2.hit)
						return -1;
					else if (p1.hit < p2.hit)
						return 1;
					else
						return 0;
				}
			});
			// Collections.sort is stable, so this second pass orders by uDate and keeps the
			// hit-descending order from the pass above among items it treats as equal. p1 goes
			// first when C.compareToDay(p1, p2) returns 1, and last when the reversed call returns
			// 1.
			Collections.sort(S, new Comparator<ItemStore>() {
				public int compare(ItemStore p1, ItemStore p2) {
					int result1 = C.compareToDay(p1.uDate, p2.uDate);
					int result2 = C.compareToDay(p2.uDate, p1.uDate);

					if (result1 == 1) {
						return -1;
					} else if (result2 == 1) {
						return 1;
					} else {
						return 0;
					}
				}
			});
			break;
		case 0:

			Collections.sort(S, new Comparator<ItemStore>() {
				public int compare(ItemStore p1, ItemStore p2) {
					if (p1.hit > p2.hit)
						return -1;
					else if (p1.hit < p2.hit)
						return 1;
					else
						return 0;
				}
			});
			break;
		case 2:
			Collections.sort(S, new Comparator<ItemStore>() {
				public int compare(ItemStore p1, ItemStore p2) {

					// A sid of length 4 is parsed whole. Any other sid is parsed from characters 3
					// to 5, so "0001234" yields 123. If the text is not numeric, Integer.valueOf
					// throws.
					int sid1 = Integer.valueOf(p1.sid.length() == 4 ? p1.sid : p1.sid.substring(3, 6));
					int sid2 = Integer.valueOf(p2.sid.length() == 4 ? p2.sid : p2.sid.substring(3, 6));

					if (sid1 < sid2) {
						return -1;
					} else if (sid1 > sid2) {
						return 1;
					} else {
						return 0;
					}
				}
			});
			break;
		}
	}

	/**
	 * position indexes the active list, and an index out of range throws from List.get. The
	 * returned value is the store's new total, for example 12 after adding 2 to 10.
	 */
	public int addHit(int position, int hit) {
		int hit_new = 0;
		if (C.A(context).FILTER_TYPE > 0) {
			ItemStore item = C.A(context).STORE_DATA_F.get(position);
			item.hit = item.hit + hit;
			hit_new = item.hit;

			// In filtered mode the updated object is also written back over the STORE_DATA entry
			// with the same sid, so the full list stays in step.
			for (int i = 0; i < C.A(context).STORE_DATA.size(); i++) {
				ItemStore item2 = C.A(context).STORE_DATA.get(i);
				if (item.sid.equals(item2.sid)) {
					C.A(context).STORE_DATA.set(i, item);
					break;
				}
			}
		} else {
			ItemStore item = C.A(context).STORE_DATA.get(position);
			item.hit = item.hit + hit;
			hit_new = item.hit;
		}
		return hit_new;
	}

	private void updateFilterData(String sid, ItemStore item) {
		// A null item means setData found no matching sid, so the filtered list is left alone.
		if (item != null) {
			for (int i = 0; i < C.A(context).STORE_DATA_F.size(); i++) {
				ItemStore item2 = C.A(context).STORE_DATA_F.get(i);
				if (item2.sid.equals(sid)) {
					C.A(context).STORE_DATA_F.set(i, item);
					break;
				}
			}
		}
	}

	public int getCount() {
		int size = 0;
		// For example, 20 filtered stores with isAd2Float set give 23 cells.
		size += isAd2Float ? 3 : 0;
		if (C.A(context).FILTER_TYPE > 0) {
			size += C.A(context).STORE_DATA_F.size();
		} else {
			size += C.A(context).STORE_DATA.size();
		}
		return size;
	}

	public Object getItem(int position) {
		if (C.A(context).FILTER_TYPE > 0) {
			// A position past the list returns a new plain Object, so callers must check the type
			// before casting it to ItemStore.
			return position < C.A(context).STORE_DATA_F.size() ? C.A(context).STORE_DATA_F.get(position) : new Object();
		} else {
			return position < C.A(context).STORE_DATA.size() ? C.A(context).STORE_DATA.get(position) : new Object();
		}
	}

	public long getItemId(int position) {
		long itemId = 0;
		if (C.A(context).FILTER_TYPE > 0) {
			if (position < C.A(context).STORE_DATA_F.size()) {
				// The store's drawableId serves as the row id. Extra positions past the list get
				// 0.
				itemId = C.A(context).STORE_DATA_F.get(position).drawableId;
			}
		} else {
			if (position < C.A(context).STORE_DATA.size()) {
				itemId = C.A(context).STORE_DATA.get(position).drawableId;
			}
		}
		return itemId;
	}

	public View getView(final int position, View view, final ViewGroup parent) {
		ImageView imp = null;
		View v = view;
		// A new cell is an ImageView inside a RelativeLayout. The layout's tag holds the ImageView
		// so that a reused cell can find it again in the else branch.
		if (view == null) {
			imp = new ImageView(context);
			v = new RelativeLayout(context);
			((RelativeLayout) v).addView(imp, UI.MPMP);

			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The cell side is a third of the screen width minus 10 scaled pixels; for example,
			// 1080 px at scaledDensity 3 gives 360 - 30 = 330. Tablets use a fifth of the width
			// instead, for example 1600 / 5 = 320.
			int GL_ITEM_IMG_WH = (int) (metrics.widthPixels / 3 - (10 * metrics.scaledDensity));
			if (context.getResources().getBoolean(R.bool.is_tablet))
				GL_ITEM_IMG_WH = metrics.widthPixels / 5;
			imp.setLayoutParams(new RelativeLayout.LayoutParams(GL_ITEM_IMG_WH, GL_ITEM_IMG_WH));
			imp.setTag(position);
			v.setTag(imp);
		} else {
			imp = (ImageView) v.getTag();
			imp.setColorFilter(filter);
		}
		// The ImageView's tag is reset to the current position on every bind, including reused
		// cells.
		imp.setTag(position);
		try {

			// Alpha is restored first because a reused cell may have been hidden earlier as a
			// blank extra slot.
			imp.setImageAlpha(255);

			// positions past the store list (extra ad slots) stay blank
			if (C.A(context).FILTER_TYPE > 0) {
				if (C.A(context).STORE_DATA_F.size() <= position) {
					imp.setImageAlpha(0);
					return v;
				}
			} else {
				if (C.A(context).STORE_DATA.size() <= position) {
					imp.setImageAlpha(0);
					return v;
				}
			}
			ItemStore item = C.A(context).FILTER_TYPE > 0 ? C.A(context).STORE_DATA_F.get(position) : C.A(context).STORE_DATA.get(position);
			// The thumbnail loads asynchronously on the shared AsyncTask pool, so this method
			// returns the cell before any image is set.
			new ThumbnailTask3(item, position, imp, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

		} catch (RejectedExecutionException e) {
			Log.e("MM", "GridViewAdapter2:RejectedExecutionException:" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

}
