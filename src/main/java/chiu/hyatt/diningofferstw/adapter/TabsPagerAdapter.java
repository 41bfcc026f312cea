/*
 * Builds the main tab pager, choosing its pages from fullVersion and the COUNTRY preference. A
 * fullVersion of 9 gives one coupon page, and 1 gives home, card, post, save and my. Any other
 * value gives coupon, card, save and my for "TW", or coupon, save and my for every other country.
 * getItem creates a fresh fragment for each position, and instantiateItem stores each live
 * instance in a public field so callers can reach it. Because getItemPosition returns
 * POSITION_NONE, every notifyDataSetChanged makes the ViewPager recreate all pages.
 */
package chiu.hyatt.diningofferstw.adapter;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import chiu.hyatt.diningofferstw.fragment.CardFragment;
import chiu.hyatt.diningofferstw.fragment.CouponFragment;
import chiu.hyatt.diningofferstw.fragment.HomeFragment;
import chiu.hyatt.diningofferstw.fragment.MyFragment;
import chiu.hyatt.diningofferstw.fragment.PostFragment;
import chiu.hyatt.diningofferstw.fragment.SaveFragment;
import chiu.hyatt.diningofferstw.model.C;

public class TabsPagerAdapter extends HFragmentStatePagerAdapter {

	private Context context;
	/**
	 * Holds the last position passed to getItem.
	 */
	public int index = 0;
	private int fullVersion;
	private String country;
	public HomeFragment homeFragment;
	public CardFragment cardFragment;
	public PostFragment postFragment;
	public SaveFragment saveFragment;
	public CouponFragment couponFragment;
	public MyFragment myFragment;

	public TabsPagerAdapter(FragmentManager fm, Context context, int fullVersion) {
		super(fm);
		this.context = context;
		this.fullVersion = fullVersion;
		// The country is read once here and defaults to "TW". A later change to the preference
		// only takes effect in a new adapter.
		this.country = C.SP(context).getString("COUNTRY", "TW");
		Log.e("MM", "TabsPagerAdapter init fullVersion = " + fullVersion);
		notifyDataSetChanged();
	}

	/**
	 * Clears the stored fragment references only; it leaves the pages the pager already holds in
	 * place.
	 */
	public void resetFragment() {
		Log.e("MM", "resetFragment");
		this.homeFragment = null;
		this.cardFragment = null;
		this.postFragment = null;
		this.saveFragment = null;
		this.myFragment = null;
		this.couponFragment = null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Each cast below relies on getItem having placed that fragment type at the same position
		// under the same fullVersion and country, so the two switches must change together.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		if (fullVersion == 9) {

			couponFragment = (CouponFragment) fragment;
		} else {

			if (fullVersion == 1) {

				switch (position) {
				case 0:
					homeFragment = (HomeFragment) fragment;
					break;

				case 1:
					cardFragment = (CardFragment) fragment;
					break;
				case 2:
					postFragment = (PostFragment) fragment;
					break;
				case 3:
					saveFragment = (SaveFragment) fragment;
					break;
				case 4:
					myFragment = (MyFragment) fragment;
					break;
				}
			} else if (country.equals("TW")) {
				switch (position) {
				case 0:
					couponFragment = (CouponFragment) fragment;
					break;
				case 1:
					cardFragment = (CardFragment) fragment;
					break;
				case 2:
					saveFragment = (SaveFragment) fragment;
					break;
				case 3:
					myFragment = (MyFragment) fragment;
					break;
				}
			} else {
				switch (position) {
				case 0:
					couponFragment = (CouponFragment) fragment;
					break;
				case 1:
					saveFragment = (SaveFragment) fragment;
					break;
				case 2:
					myFragment = (MyFragment) fragment;
					break;
				}
			}
		}
		return fragment;
	}

	@Override
	public Fragment getItem(int index) {
		this.index = index;
		if (fullVersion == 9) {
			return new CouponFragment();
		} else {
			if (fullVersion == 1) {
				switch (index) {
				case 0: {
					return new HomeFragment();
				}
				case 1: {
					return new CardFragment();
				}
				case 2: {
					return new PostFragment();
				}
				case 3: {
					return new SaveFragment();
				}
				case 4: {
					return new MyFragment();
				}
				}
			} else if (country.equals("TW")) {
				switch (index) {
				case 0: {
					return new CouponFragment();
				}
				case 1: {
					return new CardFragment();
				}
				case 2: {
					return new SaveFragment();
				}
				case 3: {
					return new MyFragment();
				}
				}
			} else {
				switch (index) {
				case 0: {
					return new CouponFragment();
				}
				case 1: {
					return new SaveFragment();
				}
				case 2: {
					return new MyFragment();
				}

				}
			}
		}

		// Reached only for a position outside the current layout's mapping.
		return null;
	}

	@Override
	public int getCount() {
		// These page counts must match the cases handled in getItem and instantiateItem.
		if (fullVersion == 9) {
			return 1;
		} else {
			if (fullVersion == 1) {
				return 5;
			} else if (country.equals("TW")) {
				return 4;
			} else {
				return 3;
			}
		}
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}
