package app.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of a horizontally scrolling strip inside a list row: a tap is handed to the
 * click callback, while scrolling goes on to the strip itself.
 */
public class RowTouchListener implements View.OnTouchListener {

    private final View.OnClickListener clickListener;
    private GestureDetector gestureDetector;

    public RowTouchListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    clickListener.onClick(view);
                    return true;
                }
            });
        }
        gestureDetector.onTouchEvent(event);
        return false;
    }
}
