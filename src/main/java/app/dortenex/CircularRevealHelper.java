/*
 * Animates an activity's root view in as a growing circle centred on the coordinates from its
 * intent, and out again as a shrinking circle before finishing the activity. The constructor does
 * all the opening work: with both extras present it hides the view and waits for the first layout
 * pass, because the radius depends on the measured size; without them it shows the view at once
 * and reports onRevealed. hide() ends by finishing the activity with no transition. Both listener
 * calls pass true.
 */
package app.dortenex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;

/**
 * Circular reveal of a screen's root view from the point given in the intent
 * ("EXTRA_CIRCULAR_REVEAL_X/Y"), and the reverse animation that closes the screen.
 */
public class CircularRevealHelper {

    public interface RevealListener {
        void onRevealed(boolean forward);

        void onHidden(boolean forward);
    }

    /**
     * In milliseconds, used for both directions.
     */
    private static final long DURATION = 400;

    private final View rootLayout;
    private final Activity activity;
    private final RevealListener listener;
    private final int revealX;
    private final int revealY;

    public CircularRevealHelper(View rootLayout, Intent intent, Activity activity, RevealListener listener) {
        this.rootLayout = rootLayout;
        this.activity = activity;
        this.listener = listener;
        // With an extra missing these default to 0, the top-left corner, which hide() then shrinks
        // toward.
        this.revealX = intent.getIntExtra("EXTRA_CIRCULAR_REVEAL_X", 0);
        this.revealY = intent.getIntExtra("EXTRA_CIRCULAR_REVEAL_Y", 0);

        if (intent.hasExtra("EXTRA_CIRCULAR_REVEAL_X") && intent.hasExtra("EXTRA_CIRCULAR_REVEAL_Y")) {
            rootLayout.setVisibility(View.INVISIBLE);
            ViewTreeObserver observer = rootLayout.getViewTreeObserver();
            // If the observer is no longer alive, no listener is added and the view stays
            // invisible.
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so later layout passes, such as resizes, do not start the
                        // reveal again.
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        reveal();
                    }
                });
            }
        } else {
            rootLayout.setVisibility(View.VISIBLE);
            listener.onRevealed(true);
        }
    }

    private float finalRadius() {
        // Longest side times 1.1: a 1080 by 1920 view gives a radius of 2112.0.
        return (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);
    }

    private void reveal() {
        Animator animator = ViewAnimationUtils.createCircularReveal(rootLayout, revealX, revealY, 0, finalRadius());
        animator.setDuration(DURATION);
        // Shown after the animator is created but before it starts, so the first frame is the
        // clipped circle, not the full view.
        rootLayout.setVisibility(View.VISIBLE);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onRevealed(true);
            }
        });
        animator.start();
    }

    /** Shrinks the root view back into the reveal point, then closes the screen. */
    public void hide() {
        Animator animator = ViewAnimationUtils.createCircularReveal(rootLayout, revealX, revealY, finalRadius(), 0);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rootLayout.setVisibility(View.INVISIBLE);
                listener.onHidden(true);
                activity.finish();
                // Zero animations suppress the system's exit transition, which would otherwise
                // play after the shrink.
                activity.overridePendingTransition(0, 0);
            }
        });
        animator.start();
    }
}
