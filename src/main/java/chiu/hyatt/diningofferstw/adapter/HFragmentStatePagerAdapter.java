package chiu.hyatt.diningofferstw.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Base of the main screen's tab adapters (TabsPagerAdapter, TabsPagerAdapterCoupon).
 * Only the page on screen is resumed; the pages kept beside it stay started.
 */
public abstract class HFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public HFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }
}
