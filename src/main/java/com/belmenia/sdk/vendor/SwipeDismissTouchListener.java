/*
 * Follows one gesture at a time in downX and swiping. A press records where it started, and a move
 * beyond the touch slop begins the swipe once the callbacks allow it. While swiping, the view
 * follows the finger and fades with distance. An up or cancel then either animates the view out or
 * springs it back.
 */
package com.belmenia.sdk.vendor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user swipe a view sideways to dismiss it. The touches may come from a child of that
 * view. A swipe past half the view's width slides it out and reports it through
 * {@link DismissCallbacks}; a shorter one slides it back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked on every move until a swipe begins, and onDismiss runs only after the
     * slide-out animation has ended.
     */
    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    /**
     * The distance in pixels that a finger must travel before a move counts as a swipe, scaled for
     * the screen.
     */
    private final int touchSlop;
    /**
     * The platform's short animation time in milliseconds, used both for sliding out and for
     * sliding back.
     */
    private final long animationTime;
    /**
     * downX is the raw x of the latest press, and swiping stays true from the first move past the
     * slop until the up or cancel.
     */
    private float downX;
    private boolean swiping;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        animationTime = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates, since the view under the finger moves with the swipe.
        float deltaX = event.getRawX() - downX;
        // On a press, deltaX is measured from the previous press and goes unused.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                // Returning false leaves the press to the touched view, so taps still work unless
                // a swipe starts.
                return false;

            case MotionEvent.ACTION_MOVE:
                // With a slop of 16 px, a 10 px move changes nothing, and at 17 px the swipe
                // starts if canDismiss agrees.
                if (!swiping && Math.abs(deltaX) > touchSlop && callbacks.canDismiss(token)) {
                    swiping = true;
                    // Cancel the press, so the touched view does not take the swipe as a click.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    v.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // The max(1, width) guards against a zero width before layout. For example,
                    // with a width of 400 and deltaX of -100, alpha is 0.75, and at 400 or more it
                    // reaches 0.
                    view.setAlpha(1f - Math.min(1f, Math.abs(deltaX) / Math.max(1, view.getWidth())));
                }
                // Moves are consumed only once a swipe is under way.
                return swiping;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                // With a width of 400 the integer half is 200, so a release at 250 slides out to
                // +400, at -250 to -400, and at 150 it springs back; a cancel always springs back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(deltaX) > view.getWidth() / 2) {
                    dismiss(deltaX > 0 ? view.getWidth() : -view.getWidth());
                } else {
                    // Clearing the listener on the view's reused animator keeps a dismiss listener
                    // set earlier from firing at the end of this return.
                    view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                // A finished swipe ends the gesture as consumed.
                return true;

            default:
                // Other actions, such as a second pointer, pass through untouched.
                return false;
        }
    }

    /**
     * Slides the view a full width towards the side of the release while fading it to 0.
     */
    private void dismiss(float translationX) {
        view.animate().translationX(translationX).alpha(0).setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callbacks.onDismiss(view, token);
                    }
                });
    }
}
