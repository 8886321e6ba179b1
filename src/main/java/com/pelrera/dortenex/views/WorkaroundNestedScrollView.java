package com.pelrera.dortenex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView holding a map: a touch that starts on a child which asked not to be
 * intercepted (the map's TouchableFrameLayout) stays with that child.
 */
public class WorkaroundNestedScrollView extends NestedScrollView {

    public WorkaroundNestedScrollView(Context context) {
        super(context);
    }

    public WorkaroundNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // NestedScrollView stops scrolling on a down event without passing it on; pass it on
            // so children get it too.
            onTouchEvent(ev);
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
