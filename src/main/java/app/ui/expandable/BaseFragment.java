package app.ui.expandable;

/**
 * A view that expands and collapses; ExpandableHelper tells its CoordinatorLayout parent when
 * the state changes.
 */
public interface BaseFragment {
}
