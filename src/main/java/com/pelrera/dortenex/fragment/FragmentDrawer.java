/*
 * Builds the navigation drawer's rows, links the drawer to the host's DrawerLayout and reports a
 * tapped row's id to the host. refreshDrawer fills two parallel lists together: items for display
 * and itemIds for dispatch, so a row's position in one finds its id in the other. onCreateView
 * must run before refreshDrawer can fill anything. setUp must run before openDrawer or
 * toggleDrawer do anything. setup, setDrawerItemListener and setListener all route to
 * setDrawerListener and store the same single listener.
 */
package com.pelrera.dortenex.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.NavDrawerItem;

import java.util.ArrayList;
import java.util.List;

import app.dortenex.AppSettings;
import app.dortenex.RecyclerClickListener;
import app.listeners.ItemClickListener;
import app.ui.NavDrawerAdapter;
import listeners.DrawerItemListener;

/**
 * Navigation drawer of the main and secondary screens. Each row stands for a drawer id that the
 * host's DrawerItemListener receives: 1 nearest, 2 exit, 3 manage schedulers, 4 journey planner,
 * 5 my routes, 6 status updates, 7 traffic cams, 8 cycles, 9 more, 16 offers, 19 send report.
 */
public class FragmentDrawer extends Fragment {
    /**
     * Parallel to itemIds: entry i of both lists describes the same row.
     */
    private final List<NavDrawerItem> items = new ArrayList<>();
    private final List<Integer> itemIds = new ArrayList<>();
    private NavDrawerAdapter adapter;
    /**
     * Null until setUp runs; the drawer methods check it and do nothing while it is null.
     */
    private DrawerLayout drawerLayout;
    private View containerView;
    private DrawerItemListener drawerListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        RecyclerView recyclerView = layout.findViewById(R.id.drawerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is given the items list. refreshDrawer rebuilds that list and then notifies
        // the adapter.
        adapter = new NavDrawerAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerClickListener(getActivity(), recyclerView, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onDrawerRowClicked(view, position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        // The first fill happens here, because refreshDrawer returns early while the adapter is
        // still null.
        refreshDrawer();
        return layout;
    }

    /**
     * Binds the drawer to the host's DrawerLayout; with a toolbar its navigation button opens and
     * closes the drawer.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The view to open is looked up in the activity by id. If nothing is found, openDrawer
        // falls back to this fragment's own view.
        containerView = requireActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(requireActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Posted so that syncState runs after the current pass, and the toggle icon then matches
        // the drawer's open or closed state.
        drawerLayout.post(drawerToggle::syncState);
    }

    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        setUp(fragmentId, drawerLayout, toolbar);
    }

    public void setDrawerListener(DrawerItemListener listener) {
        drawerListener = listener;
    }

    public void setDrawerItemListener(DrawerItemListener listener) {
        setDrawerListener(listener);
    }

    public void setListener(DrawerItemListener listener) {
        setDrawerListener(listener);
    }

    public void openDrawer() {
        if (drawerLayout != null)
            drawerLayout.openDrawer(containerView != null ? containerView : getView());
    }

    public void toggleDrawer() {
        if (drawerLayout == null)
            return;
        // The open state is checked at the start edge only, so the drawer is assumed to sit there.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            openDrawer();
        }
    }

    /**
     * Rebuilds the rows: London-only rows (traffic cams, cycles) follow the region, the offers row
     * and its badge follow the flags the offers check stores, the report row the report flag.
     */
    public void refreshDrawer() {
        // Before onCreateView, or when there is no activity, there is nothing to fill, so the call
        // is skipped.
        if (adapter == null || getActivity() == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean london = AppSettings.isTflRegion(getActivity());
        // Both lists are cleared together so their positions stay aligned.
        items.clear();
        itemIds.clear();
        // Call order is row order. In a London region the drawer lists nearest, my routes, journey
        // planner, status updates, traffic cams and cycles, then schedulers, the optional offers
        // and report rows, and finally more and exit.
        addItem(1, R.string.nearest, R.drawable.ic_bus_red, false);
        addItem(5, R.string.my_routes, R.drawable.ic_menu_mybuses, false);
        addItem(4, R.string.journey_planner, R.drawable.ic_travel, false);
        addItem(6, R.string.status_updates, R.drawable.live_status, false);
        if (london) {
            addItem(7, R.string.traffic_cams, R.drawable.ic_security_camera, false);
            addItem(8, R.string.santandercycles, R.drawable.ic_santander, false);
        }
        addItem(3, R.string.manage_schedulers, R.drawable.clock, false);
        // The stored value must be exactly "1". A missing key reads as "0" and hides the row.
        if ("1".equals(prefs.getString("show_offers_menu", "0"))) {
            addItem(16, R.string.offers, R.drawable.ic_star, prefs.getBoolean("nt_badge", false));
        }
        if (AppSettings.isReportEnabled(getActivity())) {
            addItem(19, R.string.send_report, R.drawable.ic_communication, false);
        }
        addItem(9, R.string.more, R.drawable.img_menu, false);
        addItem(2, R.string.exit, R.drawable.ic_back_new, false);
        adapter.notifyDataSetChanged();
    }

    public void updateOffersMenu() {
        refreshDrawer();
    }

    public void showRatingPrompt(AlertDialog prompt) {
        // The prompt is shown only while the fragment is added to an activity; otherwise it is
        // dropped.
        if (isAdded())
            prompt.show();
    }

    private void addItem(int id, int titleRes, int iconRes, boolean showBadge) {
        itemIds.add(id);
        items.add(new NavDrawerItem(getString(titleRes), iconRes, showBadge));
    }

    private void onDrawerRowClicked(View view, int position) {
        // Positions outside the current rows are ignored.
        if (position < 0 || position >= itemIds.size())
            return;
        // The drawers close first, then the listener gets the row's id. For example, position 0
        // gives id 1 (nearest) in every region.
        if (drawerLayout != null)
            drawerLayout.closeDrawers();
        if (drawerListener != null)
            drawerListener.onDrawerItemSelected(view, itemIds.get(position));
    }
}
