/*
 * Supplies a pager with a fixed set of fragments and titles. They are kept in two parallel lists
 * that addFragment fills, so position i maps to the i-th fragment and the i-th title. The base
 * adapter's saved state is kept except for its per-fragment states, which are cleared before it is
 * returned.
 */
package app.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FragmentTabAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public FragmentTabAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Parcelable saveState() {
        // Clearing the "states" entry drops each fragment's saved state but returns the rest of
        // the bundle; a null bundle passes through unchanged.
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            // Discard the saved fragment states
            bundle.putParcelableArray("states", null);
        }
        return bundle;
    }


    /**
     * The fragment and title are appended together so both lists keep the same size and index;
     * getCount reads only the fragment list.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }


    @NotNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
