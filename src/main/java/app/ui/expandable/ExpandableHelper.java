/*
 * Tracks an expanded flag and a component id hint for one view, and saves and restores both
 * through a Bundle. After restoring an expanded state, it asks a CoordinatorLayout parent to
 * update the views that depend on this one.
 */
package app.ui.expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableHelper {

  @IdRes
  private int expandedComponentIdHint = 0;

  private boolean expanded = false;
  @NonNull private final View view;

  public ExpandableHelper(BaseFragment expandable) {
    // The argument must also be a View, or this cast throws a ClassCastException.
    view = (View) expandable;
  }

  /**
   * Does nothing when the parent is null or is not a CoordinatorLayout.
   */
  private void notifyParentLayout() {
    ViewParent parent = view.getParent();
    if (parent instanceof CoordinatorLayout) {
      CoordinatorLayout layout = (CoordinatorLayout) parent;
      layout.dispatchDependentViewsChanged(view);
    }
  }


  
  public void restoreState(@NonNull Bundle bundle) {
    // Missing keys fall back to collapsed and an id hint of 0.
    expanded = bundle.getBoolean("expanded", false);
    expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);
    if (expanded) {
      notifyParentLayout();
    }
  }

  
  @NonNull
  public Bundle saveState() {
    // Uses the same two keys that restoreState reads.
    Bundle bundle = new Bundle();
    bundle.putBoolean("expanded", expanded);
    bundle.putInt("expandedComponentIdHint", expandedComponentIdHint);
    return bundle;
  }

  @IdRes
  public int getExpandedComponentIdHint() {
    return expandedComponentIdHint;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void setExpandedComponentIdHint(@IdRes int expandedComponentIdHint) {

    this.expandedComponentIdHint = expandedComponentIdHint;
  }
}
