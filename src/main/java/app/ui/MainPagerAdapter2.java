/*
 * Supplies the four tabs of a main pager: three NearestStopsFragment instances with filter modes
 * 0, 1 and 2, then a MyBusesFragment. Fragments are recorded by position in a SparseArray when the
 * pager instantiates them and are dropped when it destroys them, so getCachedFragment returns the
 * live fragment for a tab. Tab titles switch to shorter strings when the display zoom is above the
 * device default, and saveState discards the saved per-page fragment states.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelrera.dortenex.R;

import app.buslocation.map.NearestStopsFragment;
import app.buslocation.map.MyBusesFragment;

import app.dortenex.Logger;

public class MainPagerAdapter2 extends FragmentStatePagerAdapter {

    private Context context;
    /**
     * Holds only the fragments that are currently instantiated; getCachedFragment returns null for
     * any other position.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();

    public MainPagerAdapter2(Context context, FragmentManager fragmentManager) {
        // With this behavior only the current page reaches the resumed state, and the other pages
        // stay at STARTED.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        this.fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // This is the current density minus the stable device density; a positive value means the
        // display is zoomed in, for example 480 − 420 = 60, and it switches tabs 1 and 3 to
        // shorter titles. Below API N it stays 0, so the long titles are used.
        int screenZoomDPI = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            screenZoomDPI = getContext().getResources().getDisplayMetrics().densityDpi - DisplayMetrics.DENSITY_DEVICE_STABLE;
            Logger.debug("fontScale", "screenZoomDPI : " + screenZoomDPI);
        }

        if (position == 0) {
            return getContext().getString(R.string.nearest);
        } else if (position == 1) {
            return getContext().getString(screenZoomDPI > 0 ? R.string.favs : R.string.favourites);
        } else if (position == 2) {
            return getContext().getString(R.string.recent);
        }
        // Used for position 3 and for any position the earlier branches do not match.
        return getContext().getString(screenZoomDPI > 0 ? R.string.routes : R.string.my_buses);
    }

    @Override
    public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
        // super either returns the fragment the manager already has or creates a new one through
        // getItem; both cases are recorded so the cache matches the pager.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        this.fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            // Nulling the "states" array drops the saved Fragment.SavedState of each page, so
            // after a restore the pages start from fresh state instead of from their saved state.
            bundle.putParcelableArray("states", null);
        }
        return bundle;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            NearestStopsFragment frg = new NearestStopsFragment();
            frg.setFilterMode(0);
            return frg;
        } else if (position == 1) {
            NearestStopsFragment frg = new NearestStopsFragment();
            frg.setFilterMode(1);
            return frg;
        } else if (position == 2) {
            NearestStopsFragment frg = new NearestStopsFragment();
            frg.setFilterMode(2);
            return frg;
        }
        return new MyBusesFragment();
    }

    @Override
    public int getCount() {
        return 4;
    }

    public Context getContext() {
        return this.context;
    }

    public Fragment getCachedFragment(int position) {
        return this.fragments.get(position);
    }
}
