/*
 * Hosts three stop tabs (nearest, favourites, recent) over a ViewPager2 fed by MainPagerAdapter3,
 * and lets an activity reach its tab layout, pager and page selection through static lookups by
 * container id. onCreateView only inflates; onViewCreated reads arguments, binds views, sets the
 * adapter, attaches the tabs, picks the start page and then asks MainActivityVersion4 to show map
 * mode. Each page change is reported to that activity through a post on the pager.
 */
package app.buslocation.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.R;

import app.ui.MainPagerAdapter3;

import app.dortenex.TransitUtils;

public class TabbedStopsFragment extends BaseFragment {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    /**
     * From the "o_p_n_m_r" argument; when true the start page is 3, otherwise the last opened tab
     * stored in prefs.
     */
    private boolean useRecentTab;

    @Nullable
    private static TabbedStopsFragment findFragment(AppCompatActivity activity, @IdRes int containerViewId) {
        try {
            return (TabbedStopsFragment) activity.getSupportFragmentManager()
                    .findFragmentById(containerViewId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static TabLayout getTabLayout(AppCompatActivity activity, @IdRes int containerViewId) throws Exception {
        TabbedStopsFragment fragment = findFragment(activity, containerViewId);
        if (fragment == null) {
            throw new Exception("Fragment not attached to container");
        }
        return fragment.tabLayout;
    }

    @NonNull
    public static ViewPager2 getViewPager(AppCompatActivity activity, @IdRes int containerViewId) throws Exception {
        TabbedStopsFragment fragment = findFragment(activity, containerViewId);
        if (fragment == null) {
            throw new Exception("Fragment not attached to container");
        }
        return fragment.viewPager;
    }

    private void readArguments(@Nullable Bundle arguments) {
        // When the key is absent the field keeps its false default.
        if (arguments != null && arguments.containsKey("o_p_n_m_r")) {
            useRecentTab = arguments.getBoolean("o_p_n_m_r", false);
        }
    }

    private void bindViews(View rootView) {
        tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewpager);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                postPageSelected(position);
            }
        });
    }

    private void notifyPageChanged(int position) {
        if (getActivity() instanceof MainActivityVersion4) {
            MainActivityVersion4 mainActivityVersion4 = (MainActivityVersion4) getActivity();
            mainActivityVersion4.onPagerPageSelected(position);
        }
    }

    /**
     * Labels tabs by position; any position past 2 is left without text.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        if (position == 0) {
            tab.setText(getString(R.string.nearest));
        } else if (position == 1) {
            tab.setText(getString(R.string.favourites));
        } else if (position == 2) {
            tab.setText(getString(R.string.recent));
        }
    }

    private void notifyActivityReady() {
        if (getActivity() instanceof MainActivityVersion4) {
            MainActivityVersion4 mainActivityVersion4 = (MainActivityVersion4) getActivity();
            mainActivityVersion4.showStopsMapMode();
        }
    }

    public static void selectTab(AppCompatActivity activity,
                                 @IdRes int containerViewId,
                                 int position) {
        TabbedStopsFragment fragment = null;
        try {
            fragment = findFragment(activity, containerViewId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fragment != null) {
            fragment.selectPage(position);
        }
    }

    /**
     * attach must come first, because the mediator creates the tabs from the adapter; only then
     * can getTabAt return tabs whose views are replaced by custom text views, and a missing tab is
     * skipped.
     */
    private void setupTabs() {
        new TabLayoutMediator(
                tabLayout,
                viewPager,
                this::configureTab
        ).attach();

        for (int i = 0; i < 3; i++) {
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.layout_textview_new,
                    null);
            String text;
            if (i == 1) {
                text = getString(R.string.favourites);
            } else if (i == 2) {
                text = getString(R.string.recent);
            } else {
                text = getString(R.string.nearest);
            }
            view.setText(text);
            TabLayout.Tab fx = tabLayout.getTabAt(i);
            if (fx != null) {
                fx.setCustomView(view);
            }
        }
    }

    private void setupAdapter() {
        MainPagerAdapter3 adapter = new MainPagerAdapter3(getActivity());
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments(getArguments());
        bindViews(view);
        setupAdapter();
        setupTabs();
        // selectPage posts the change, so it runs after this setup has returned.
        selectPage(useRecentTab ? 3 : TransitUtils.getLastOpenedTab(prefs));
        notifyActivityReady();
    }

    private void setCurrentPage(int position) {
        viewPager.setCurrentItem(position);
    }

    private void postPageSelected(int position) {
        // Posting defers the activity callback until the pager has finished its own selection
        // handling.
        viewPager.post(() -> {
            notifyPageChanged(position);
        });
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        return view;
    }

    /**
     * Needs the pager bound by onViewCreated; the post applies the page on the pager's next
     * message-queue pass.
     */
    public void selectPage(int position) {
        viewPager.post(() -> {
            setCurrentPage(position);
        });
    }
}
