package listeners;

import android.view.View;

/**
 * A navigation-drawer row was tapped. Each host implements one of the names; the drawer calls
 * onDrawerItemSelected.
 */
public interface DrawerItemListener {

    default void onDrawerItemSelected(View view, int position) {
        onDrawerItemClick(view, position);
    }

    default void onDrawerItemClick(View view, int position) {
        onMenuOptionSelected(view, position);
    }

    default void onMenuOptionSelected(View view, int position) {
        onNavigationItemClicked(view, position);
    }

    default void onNavigationItemClicked(View view, int position) {
        onMenuItemClick(view, position);
    }

    default void onMenuItemClick(View view, int position) {
    }
}
