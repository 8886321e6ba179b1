/*
 * Shows the details of one service status update as a set of swipeable tabs. newInstance stores
 * the update in the fragment arguments. onViewCreated reads it back and then calls initViews,
 * which builds the pager and links the tab strip to it. The page-change listener saves the
 * selected tab index in prefs under "last_opened_status_tab", and initViews reads that value to
 * reopen the same tab next time. The layout variant is chosen in onCreateView from
 * AppSettings.useNewLayout.
 */
package app.buslocation.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.StatusUpdate;

import app.ui.StatusPagerAdapter;

import app.dortenex.AppSettings;

public class StatusDetailsFragment extends BaseFragment {

    /**
     * Filled by readArguments from the arguments bundle; initViews dereferences it, so
     * readArguments has to run before initViews.
     */
    private StatusUpdate statusUpdate;


    /**
     * Stores the update under key "s", which is the same key readArguments reads back.
     */
    public static StatusDetailsFragment newInstance(StatusUpdate statusUpdate) {
        StatusDetailsFragment fragment = new StatusDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable("s", statusUpdate);
        fragment.setArguments(args);
        return fragment;
    }


    private void initViews(View rootView) {
        ViewPager viewPager = rootView.findViewById(R.id.viewpager);
        setupPager(viewPager, statusUpdate);

        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Falls back to tab 0 when nothing has been saved yet, so a first visit opens the first
        // page.
        int currentStatInt = prefs.getInt("last_opened_status_tab", 0);

        selectTabDeferred(tabLayout, currentStatInt);
        TextView txtTitle = rootView.findViewById(R.id.txtTitle);
        // A status named "TFL Rail" in any letter case is shown with the title "Elizabeth Line";
        // every other name is shown as it is.
        txtTitle.setText(statusUpdate.name.equalsIgnoreCase("TFL Rail") ? "Elizabeth Line" : statusUpdate.name);
        // The title is visible only in dual-pane layouts.
        txtTitle.setVisibility(isDualPane ? View.VISIBLE : View.GONE);
    }

    private static void selectTab(TabLayout tabLayout, int tabIndex) {
        // getTabAt returns null for an index the strip does not have, for example a saved index
        // that is now too high, and then nothing is selected.
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        if (tab != null) {
            tab.select();
        }
    }

    private void setupPager(ViewPager viewPager, StatusUpdate statusUpdate) {
        StatusPagerAdapter adapter = new StatusPagerAdapter(prefs, getContext(),
                getChildFragmentManager(), statusUpdate);
        viewPager.setAdapter(adapter);
        // Setting the limit to the page count keeps every tab's page alive, so switching tabs does
        // not rebuild them.
        viewPager.setOffscreenPageLimit(adapter.getCount());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page change overwrites the saved index, so the last tab the user viewed is
                // the one restored.
                prefs.edit().putInt("last_opened_status_tab", position).apply();
            }
        });
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        readArguments(getArguments());
        initViews(view);
    }

    private void readArguments(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            statusUpdate = savedInstanceState.getParcelable("s");
        }
    }


    private void selectTabDeferred(TabLayout tabLayout, int tabIndex) {
        // Posted to the tab strip's message queue, so the selection runs after setupWithViewPager
        // has filled in the tabs.
        tabLayout.post(() -> selectTab(tabLayout, tabIndex));
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(AppSettings.useNewLayout(context) ? R.layout.fragment_status_details_v2 :
                R.layout.fragment_status_details, container, false);
    }
}
