/*
 * Feeds each touch that lands on a row into a GestureDetector from onInterceptTouchEvent. A
 * completed single tap makes the detector return true, which calls onItemClick and consumes the
 * event; a long press is reported from the detector's own callback instead. Touches outside any
 * row, or with no listener, are not intercepted, so scrolling and other touch handling carry on.
 */
package app.dortenex;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.listeners.ItemClickListener;

/**
 * Turns taps and long presses on a RecyclerView's rows into ItemClickListener calls with the
 * row's view and adapter position.
 */
public class RecyclerClickListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector gestureDetector;
    private final ItemClickListener listener;

    public RecyclerClickListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only this callback returns true, so the detector reports true on the lift of a
                // plain tap; a lift after a long press is not a tap, so one gesture never fires
                // both listener calls.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Found again from the press coordinates; it may be null if no row is under the
                // finger by then.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        // Events that are not over a row never reach the detector.
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            // Intercepting on the lift sends the row a cancel, so its own click handling does not
            // also fire.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
