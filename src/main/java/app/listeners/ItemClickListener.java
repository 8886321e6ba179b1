package app.listeners;

import android.view.View;

/** Row tap and long press of a RecyclerView. */
public interface ItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
