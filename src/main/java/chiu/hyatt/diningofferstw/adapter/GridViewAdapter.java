/*
 * Feeds a grid of store thumbnails from the store lists reached through C.A(context), using the
 * filtered list STORE_DATA_F whenever FILTER_TYPE is above 0 and STORE_DATA otherwise. Every
 * accessor, sort and hit update applies that same switch, so a FILTER_TYPE change must come before
 * the grid reads again. setData and addHit write hit counts and dates into one list and copy the
 * changed item into the other by sid. getView sizes each cell from the screen width and starts a
 * ThumbnailTask3 for it.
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
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.task.ThumbnailTask3;
import chiu.hyatt.diningofferstw.ui.UI;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;

public class GridViewAdapter extends BaseAdapter {
	/**
	 * LightingColorFilter multiplies each channel by LTGRAY and adds DKGRAY; getView applies it
	 * only to recycled views.
	 */
	private ColorFilter filter = new LightingColorFilter(Color.LTGRAY,
			Color.DKGRAY);

	private Context context;

	public GridViewAdapter(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Uses the same cell-size rule as getView and draws two concentric circles on a size×size
	 * ARGB_4444 bitmap: white with a shadow, radius size/2−5, then dark gray, radius size/2−11.
	 */
	private void init() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int sizeX = metrics.widthPixels;
		int size = 0;

		if (context.getResources().getBoolean(R.bool.is_tablet)) {
			size = sizeX / 5;
		} else {
			// Phones fit three cells per row minus 10 scaled dp each, e.g. 1080 px wide at
			// scaledDensity 3 gives 360 − 30 = 330 px; tablets use a fifth of the width, e.g. 1600
			// px gives 320.
			size = (int) ((sizeX / 3) - (10 * metrics.scaledDensity));
		}

		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);

		float ratio = (float) size / 360;
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);

		int circleSize = size / 2;

		Paint circle_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint circle_paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

		circle_paint.setShadowLayer(6.0f, 0.0f, 0.0f,
				Color.parseColor(("#424242")));
		circle_paint.setColor(Color.WHITE);
		circle_paint2.setColor(Color.parseColor(("#424242")));
		canvas.drawCircle(circleSize, circleSize, circleSize - 5, circle_paint);
		canvas.drawCircle(circleSize, circleSize, circleSize - 11,
				circle_paint2);

	}


	/**
	 * Finds the first STORE_DATA entry whose sid matches, overwrites its hit, uDate, save and news
	 * and sets has to true. The same object is then placed into the filtered list.
	 */
	public void setData(String sid, int hit, String uDate, int save, int news) {
		Log.e("MM", "setData sid = " + sid + " hit = " + hit);
		ItemStore item = null;
		for (int i = 0; i < C.A(context).STORE_DATA.size(); i++) {
			ItemStore store = C.A(context).STORE_DATA.get(i);
			if (store.sid.equals(sid)) {
				item = store;
				item.hit = hit;

				// A null or empty date is always stored as "", so uDate is never null after this
				// call.
				if (uDate != null && !uDate.equals("")) {
					item.uDate = uDate;
				} else {
					item.uDate = "";
				}

				item.has = true;

				item.save = save;
				item.news = news;
				break;
			}
		}

		// Runs even when no sid matched; item is then null and updateFilterData does nothing.
		updateFilterData(sid, item);

	}

	/**
	 * Sorts the list currently shown, in place, and doesn't call notifyDataSetChanged itself; a
	 * sortBy value other than 0, 1 or 2 leaves the order unchanged.
	 */
	public void sort(int sortBy) {
		List<ItemStore> LIST_STORE;
		if (C.A(context).FILTER_TYPE > 0) {
			LIST_STORE = C.A(context).STORE_DATA_F;
		} else {
			LIST_STORE = C.A(context).STORE_DATA;
		}

		switch (sortBy) {
		// Highest hit count first; equal counts compare as 0 and keep their relative order.
		case 0:
			// hit
			Collections.sort(LIST_STORE, new Comparator<ItemStore>() {
				@Override
				public int compare(ItemStore o1, ItemStore o2) {
					if (o1.hit > o2.hit) {
						return -1;
					} else if (o1.hit < o2.hit) {
						return 1;
					} else {
						return 0;
					}
				}
			});
			break;
		// Collections.sort is stable, so the second pass by uDate keeps the hit order among items
		// it treats as equal. An item moves ahead when compareToDay(o1, o2) returns 1; two stores
		// with equal dates and hits 9 and 3 stay in 9-then-3 order.
		case 1:
			// sort by hit
			Collections.sort(LIST_STORE, new Comparator<ItemStore>() {
				@Override
				public int compare(ItemStore o1, ItemStore o2) {
					if (o1.hit > o2.hit) {
						return -1;
					} else if (o1.hit < o2.hit) {
						return 1;
					} else {
						return 0;
					}
				}
			});
			
			// sort by hit & date
			Collections.sort(LIST_STORE, new Comparator<ItemStore>() {
				@Override
				public int compare(ItemStore o1, ItemStore o2) {
					int result1 = C.compareToDay(o1.uDate, o2.uDate);
					int result2 = C.compareToDay(o2.uDate, o1.uDate);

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
		case 2:
			// sort by store number
			Collections.sort(LIST_STORE, new Comparator<ItemStore>() {

				@Override
				public int compare(ItemStore o1, ItemStore o2) {
					// A 4-character sid is parsed whole ("0042" → 42); any other sid uses
					// characters 3 to 5 ("ABC015" → 15), so it needs at least 6 characters and
					// digits there, or the compare throws.
					int sid1 = Integer.valueOf((o1.sid.length()==4 ? o1.sid : o1.sid.substring(3, 6)));
					int sid2 = Integer.valueOf((o2.sid.length()==4 ? o2.sid : o2.sid.substring(3, 6)));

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
	 * Adds hit to the item at position in the displayed list and returns the new total, e.g. 4
	 * plus 1 returns 5.
	 */
	public int addHit(int position, int hit) {

		ItemStore item = null;
		Log.e("MM", "addHit = " + C.A(context).FILTER_TYPE);
		if (C.A(context).FILTER_TYPE > 0) {
			item = C.A(context).STORE_DATA_F.get(position);
			item.hit += hit;


			// Writes the changed filtered item back over the STORE_DATA entry with the same sid so
			// both lists show the same count.
			for (int i = 0; i < C.A(context).STORE_DATA.size(); i++) {
				ItemStore itemS = C.A(context).STORE_DATA.get(i);
				if (item.sid.equals(itemS.sid)) {
					C.A(context).STORE_DATA.set(i, item);
					break;
				}
			}
		} else {
			// Without a filter the item is changed in place in STORE_DATA; the loop that follows
			// only logs.
			item = C.A(context).STORE_DATA.get(position);
			item.hit += hit;
			for (int i = 0; i < C.A(context).STORE_DATA.size(); i++) {
				ItemStore itemS = C.A(context).STORE_DATA.get(i);
				Log.e("MM",
						"itemS " + itemS.sid + "hit = "
								+ itemS.hit);
			}
		}

		return item.hit;
	}

	/**
	 * Replaces the first STORE_DATA_F entry whose sid matches with item, so the filtered list
	 * holds the updated object.
	 */
	private void updateFilterData(String sid, ItemStore item) {
		if (item != null) {
			for (int i = 0; i < C.A(context).STORE_DATA_F.size(); i++) {
				if (C.A(context).STORE_DATA_F.get(i).sid.equals(sid)) {
					C.A(context).STORE_DATA_F.set(i, item);
					break;
				}
			}
	
			// Logging only; changes no data.
			for (int i = 0; i < C.A(context).STORE_DATA_F.size(); i++) {
				ItemStore itemF = C.A(context).STORE_DATA_F.get(i);
				Log.e("MM", "STORE_DATA_F " + itemF.sid + " item.hit = " + itemF.hit);
			}
		}
	}

	@Override
	public int getCount() {
		if (C.A(context).FILTER_TYPE > 0) {
			return ((GlobalVar) context.getApplicationContext()).STORE_DATA_F.size();
		} else {
			return ((GlobalVar) context.getApplicationContext()).STORE_DATA.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if (C.A(context).FILTER_TYPE > 0) {
			return ((GlobalVar) context.getApplicationContext()).STORE_DATA_F.get(position);
		} else {
			return ((GlobalVar) context.getApplicationContext()).STORE_DATA.get(position);
		}
	}


	/**
	 * Returns the store's drawableId rather than its position, read from whichever list
	 * FILTER_TYPE selects.
	 */
	@Override
	public long getItemId(int position) {
		if (C.A(context).FILTER_TYPE > 0) {
			return ((GlobalVar) context.getApplicationContext()).STORE_DATA_F.get(position).drawableId;
		} else {
			return ((GlobalVar) context.getApplicationContext()).STORE_DATA.get(position).drawableId;
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		ImageView imageView;

		// A new cell is an ImageView wrapped in a RelativeLayout; the outer view's tag holds the
		// ImageView so a later call can get it back without a lookup.
		if (view == null) {
			imageView = new ImageView(context);

			RelativeLayout rl = new RelativeLayout(context);
			rl.addView(imageView, UI.MPMP);
			view = rl;

			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			int sizeX = metrics.widthPixels;
			int size = 0;

			if (context.getResources().getBoolean(R.bool.is_tablet)) {
				size = sizeX / 5;
			} else {
				size = (int) ((sizeX / 3) - (10 * metrics.scaledDensity));
			}
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(size,
					size));
			imageView.setTag(position);
			view.setTag(imageView);
		} else {
			// Recycled cells get the lighting filter set on their ImageView; new cells are created
			// without it.
			imageView = (ImageView) view.getTag();
			imageView.setColorFilter(filter);
		}
		// Set on every call, so a recycled ImageView always carries the position it is currently
		// bound to.
		imageView.setTag(position);

		try {
			ItemStore item = null;

			if (C.A(context).FILTER_TYPE > 0) {
				item = C.A(context).STORE_DATA_F.get(position);
			} else {
				item = C.A(context).STORE_DATA.get(position);
			}

			// Each call starts its own ThumbnailTask3 on a newly created cached thread pool,
			// passing the item, position, view and context.
			ThumbnailTask3 thumbnailTask = new ThumbnailTask3(item, position,
					imageView, context);

			thumbnailTask.executeOnExecutor(Executors.newCachedThreadPool());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}
}
