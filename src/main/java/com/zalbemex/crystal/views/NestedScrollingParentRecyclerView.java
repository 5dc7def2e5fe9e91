/*
 * Stops intercepting a touch gesture once it turns horizontal, so child views keep the swipe, and
 * defers to the normal RecyclerView interception otherwise. Each gesture records its down
 * position. Each move compares horizontal and vertical distance from that point against the system
 * touch slop. isHorizontalSwipe stays set until the gesture ends.
 */
package com.zalbemex.crystal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MotionEventCompat;

/***
 * RecyclerView that does not intercept horizontal swipes,
 * leaving them to its children
 */
public class NestedScrollingParentRecyclerView extends RecyclerView {

    private int touchSlop;
    private boolean isHorizontalSwipe = false;

    private float downX;
    private float downY;

    public NestedScrollingParentRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    private void initTouchSlop(Context context) {
        final ViewConfiguration config = ViewConfiguration.get(context);
        // The slop is in pixels and already scaled for the screen density.
        touchSlop = config.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts undecided, and the starting point is stored for later
                // distance checks.
                isHorizontalSwipe = false;
                setOriginalMotionEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isHorizontalSwipe) {
                    final float distanceX = getHorizontalDistance(ev);
                    final float distanceY = getVerticalDistance(ev);
                    // Horizontal wins only when it passes the slop and beats the vertical
                    // distance. Example: slop 16, dx 20, dy 5 makes the gesture horizontal, while
                    // dx 20, dy 25 does not.
                    if (distanceX > touchSlop && distanceX > distanceY) {
                        isHorizontalSwipe = true;
                        return false;
                    }
                } else {
                    // Once horizontal, every later move is left to the children for the rest of
                    // the gesture.
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isHorizontalSwipe = false;
                // The flag is reset at the end of the gesture so the next one starts undecided.
                return false;
            default:
                break;
        }

        // Undecided or vertical movement falls through to the RecyclerView's own interception,
        // which handles vertical scrolling.
        return super.onInterceptTouchEvent(ev);
    }

    public void setOriginalMotionEvent(final MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
    }

    public int getHorizontalDistance(final MotionEvent ev) {
        // The distance is truncated to whole pixels before being compared with the slop.
        return (int) Math.abs(downX - ev.getX());
    }

    public int getVerticalDistance(final MotionEvent ev) {
        return (int) Math.abs(downY - ev.getY());
    }
}
