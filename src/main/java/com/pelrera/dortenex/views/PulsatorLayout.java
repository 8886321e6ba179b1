/*
 * Draws a pulsing marker. start() adds three circle views behind the layout's other children, each
 * as large as the layout. It then runs one AnimatorSet in which each circle grows from nothing to
 * full size while fading out, repeating without end, with the circles started a third of a cycle
 * apart. stop() ends the set and drops it, and detaching from the window calls stop(). The circle
 * views stay in the layout and the next start() reuses them. start, stop and isStarted all lock on
 * the layout and share animatorSet.
 */
package com.pelrera.dortenex.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/** A live-data marker: circles that grow and fade out from the centre, over and over. */
public class PulsatorLayout extends RelativeLayout {

    /**
     * Circles per cycle and also the divisor of the stagger: with 3 and 2000 ms, the start delays
     * are 0, 666 and 1333 ms.
     */
    private static final int COUNT = 3;
    private static final long DURATION = 2000;

    /**
     * Filled by the first start() and kept across stop(), so a restart adds no more views.
     */
    private final List<View> pulses = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AnimatorSet animatorSet;

    public PulsatorLayout(Context context) {
        this(context, null);
    }

    public PulsatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(120, 0, 150, 136));
    }

    public synchronized void start() {
        if (isStarted()) {
            return;
        }
        if (pulses.isEmpty()) {
            for (int i = 0; i < COUNT; i++) {
                View pulse = new PulseView(getContext());
                pulse.setScaleX(0);
                pulse.setScaleY(0);
                pulse.setAlpha(1);
                // Index 0 puts each circle under the children already in the layout; MATCH_PARENT
                // sizes it to the layout, so onDraw's radius follows the layout's smaller side.
                addView(pulse, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                pulses.add(pulse);
            }
        }
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < pulses.size(); i++) {
            View pulse = pulses.get(i);
            // Multiplying before dividing keeps precision: i = 2 gives 4000 / 3 = 1333 ms rather
            // than 2 * 666.
            long delay = i * DURATION / COUNT;
            animators.add(repeat(ObjectAnimator.ofFloat(pulse, "ScaleX", 0f, 1f), delay));
            animators.add(repeat(ObjectAnimator.ofFloat(pulse, "ScaleY", 0f, 1f), delay));
            animators.add(repeat(ObjectAnimator.ofFloat(pulse, "Alpha", 1f, 0f), delay));
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        // Applies the 2000 ms to every child animator, so the scale and alpha of one circle stay
        // in step.
        animatorSet.setDuration(DURATION);
        animatorSet.start();
    }

    private ObjectAnimator repeat(ObjectAnimator animator, long delay) {
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        // The start delay comes only before the first run and not between repeats, so the stagger
        // set in start() holds for every cycle.
        animator.setStartDelay(delay);
        return animator;
    }

    public synchronized void stop() {
        if (animatorSet != null) {
            animatorSet.end();
            animatorSet = null;
        }
    }

    public synchronized boolean isStarted() {
        return animatorSet != null && animatorSet.isStarted();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    private class PulseView extends View {
        PulseView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
