/*
 * Supplies two ViewPager2 pages, each a SantanderCyclesFragment created with its page position, 0
 * or 1, as its argument.
 */
package app.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.buslocation.map.SantanderCyclesFragment;

public class SecondaryPagerAdapter extends FragmentStateAdapter {


    public SecondaryPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return SantanderCyclesFragment.newInstance(position);
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
