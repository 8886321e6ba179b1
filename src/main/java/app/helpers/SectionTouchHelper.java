/*
 * Draws the header of the section that owns the topmost visible row over the top of a
 * RecyclerView, and turns a tap on that drawn header into a click on its view. One header view
 * holder is created lazily and rebound only when the section changes. A data observer resets the
 * cached position on every adapter change. headerFor binds, measures and lays out the view, and
 * onDrawOver shifts it up when the next section's header reaches it. The touch methods claim a
 * down inside the header and click on the up.
 */
package app.helpers;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import qa.SectionedAdapter;

/**
 * Keeps the header of the section at the top of a list pinned while its rows scroll under it,
 * and passes a tap on the pinned header on to that header view.
 */
public class SectionTouchHelper extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    /**
     * Cast once so that a holder made by createHeaderViewHolder can be passed back to
     * onBindSectionHeader.
     */
    private final SectionedAdapter<RecyclerView.ViewHolder, ?> adapter;
    private RecyclerView.ViewHolder header;
    /**
     * Adapter position the header holder is bound to. NO_POSITION forces a rebind on the next
     * draw.
     */
    private int boundHeaderPosition = RecyclerView.NO_POSITION;
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            boundHeaderPosition = RecyclerView.NO_POSITION;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    };

    @SuppressWarnings("unchecked")
    public SectionTouchHelper(SectionedAdapter<? extends RecyclerView.ViewHolder, ?> adapter) {
        this.adapter = (SectionedAdapter<RecyclerView.ViewHolder, ?>) adapter;
    }

    /**
     * Call this after the list has its adapter. With no adapter set, the observer isn't registered
     * and the cached header binding is never reset when the data changes.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
        RecyclerView.Adapter<?> recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter != null) {
            recyclerAdapter.registerAdapterDataObserver(dataObserver);
        }
    }

    private View headerFor(RecyclerView parent) {
        if (parent.getChildCount() == 0) {
            return null;
        }
        int topPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
        if (topPosition == RecyclerView.NO_POSITION || topPosition >= adapter.getItemCount()) {
            return null;
        }
        // As the drawing loop's test shows, a row is a section header when getSectionPosition
        // returns its own position. Here the top row is mapped to its header: for example, row 7
        // of a section headed at 5 gives 5.
        int headerPosition = adapter.getSectionPosition(topPosition);
        if (headerPosition == RecyclerView.NO_POSITION || headerPosition < 0) {
            return null;
        }
        if (header == null) {
            header = adapter.createHeaderViewHolder(parent);
        }
        if (headerPosition != boundHeaderPosition) {
            adapter.onBindSectionHeader(header, headerPosition);
            boundHeaderPosition = headerPosition;
        }
        View view = header.itemView;
        // The width is the list's exact width less its horizontal padding, and the height is left
        // free so the header takes its own height. Laying out at 0,0 is needed because the view is
        // never attached and is only drawn onto the canvas.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(),
                params != null ? params.width : ViewGroup.LayoutParams.MATCH_PARENT);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, 0,
                params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        view.measure(childWidth, childHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        View view = headerFor(parent);
        if (view == null) {
            return;
        }
        // The next section's header pushes the pinned one up as it arrives.
        int offset = 0;
        // Starts at the second child, since the first is the row the pinned header sits over.
        // Example: with a header 60 px high and the next section header's top at 40 px, the offset
        // is -20, so the pinned header is drawn 20 px higher.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && adapter.getSectionPosition(position) == position
                    && position != boundHeaderPosition && child.getTop() < view.getHeight()) {
                offset = child.getTop() - view.getHeight();
                break;
            }
        }
        canvas.save();
        canvas.translate(0, offset);
        view.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (header == null || boundHeaderPosition == RecyclerView.NO_POSITION) {
            return false;
        }
        // Only a down inside the header's height is claimed. Once it is claimed, the rest of that
        // gesture goes to onTouchEvent, whose up performs the click.
        return e.getY() <= header.itemView.getHeight() && e.getAction() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (header != null && e.getAction() == MotionEvent.ACTION_UP) {
            header.itemView.performClick();
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
