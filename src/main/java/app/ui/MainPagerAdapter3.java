/*
 * Supplies three ViewPager2 pages, each a NearbyStopsFragment created with its page index.
 * Positions 0 and 1 map to themselves, and any other position gets index 2, which with a count of
 * 3 means only position 2.
 */
package app.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.buslocation.map.NearbyStopsFragment;

public class MainPagerAdapter3 extends FragmentStateAdapter {

    private final FragmentActivity activity;

    public MainPagerAdapter3(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.activity = fragmentActivity;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return NearbyStopsFragment.newInstance(0);
        } else if (position == 1) {
            return NearbyStopsFragment.newInstance(1);
        }
        return NearbyStopsFragment.newInstance(2);
    }

    @Override
    public int getItemCount() {
        // Must stay in step with createFragment; any page added beyond 3 would also get index 2.
        return 3;
    }
}
