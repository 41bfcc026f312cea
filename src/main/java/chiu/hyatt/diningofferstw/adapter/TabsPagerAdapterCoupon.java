/*
 * Single-page pager adapter that always shows one CouponFragment. getCount keeps it to page 0, and
 * getItem returns null for any other index.
 */
package chiu.hyatt.diningofferstw.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import chiu.hyatt.diningofferstw.fragment.CouponFragment;

public class TabsPagerAdapterCoupon extends HFragmentStatePagerAdapter {

	public TabsPagerAdapterCoupon(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case 0:
			return new CouponFragment();
		}

		return null;
	}

	@Override
	public int getCount() {
		return 1;
	}

}
