/*
 * Supplies a ViewPager2 with two pages, each a TrafficCamsFragment built from its position index.
 */
package app.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.buslocation.map.TrafficCamsFragment;

public class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(FragmentActivity fa) {
        super(fa);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return TrafficCamsFragment.newInstance(position);
    }

    @Override
    public int getItemCount() {
        // A fixed count, so createFragment is only asked for positions 0 and 1.
        return 2;
    }
}
