package qa;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter whose rows fall into sections, each led by a header row. The header of the
 * section in view can be drawn pinned at the top of the list (see SectionTouchHelper).
 *
 * @param <H>  view holder of a pinned header
 * @param <VH> view holder of the rows
 */
public abstract class SectionedAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /** Adapter position of the header of the section that holds the row at position. */
    public abstract int getSectionPosition(int position);

    /** A view holder for the pinned header. */
    public abstract H createHeaderViewHolder(ViewGroup parent);

    /** Binds the pinned header to the header row at headerPosition. */
    public abstract void onBindSectionHeader(H holder, int headerPosition);
}
