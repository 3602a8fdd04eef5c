/*
 * Moves itself by touch deltas in screen coordinates. ACTION_DOWN records the start; ACTION_MOVE
 * ignores movement within the touch slop, then shifts the view by each step, clamped to the
 * parent. After a drag, ACTION_UP swallows the release so no click fires.
 */
package com.zensatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;

/**
 * A floating button that follows a finger dragging it within its parent; a tap without a drag
 * is a click.
 */
public class DragFloatActionButton extends Button {
    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean isDrag;

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used because the view itself moves during the drag, and its
        // local coordinates would shift under the finger.
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isDrag = false;
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The slop is measured from the down point only once; after the first move past
                // it, even tiny steps move the view.
                if (!isDrag && Math.hypot(x - mDownX, y - mDownY) < mTouchSlop) {
                    break;
                }
                isDrag = true;
                View parent = (View) getParent();
                // Each step adds the finger's change since the last event. within keeps the left
                // edge between 0 and the parent's width minus the view's own; for example, 1080
                // and 150 give 0..930.
                setX(within(getX() + x - mLastX, parent.getWidth() - getWidth()));
                setY(within(getY() + y - mLastY, parent.getHeight() - getHeight()));
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // Returning true skips Button's own up handling, which would fire the click;
                // setPressed(false) and cancelLongPress undo what the down event started.
                if (isDrag) {
                    setPressed(false);
                    cancelLongPress();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private static float within(float value, int max) {
        // A parent smaller than the button gives a max below 0, which is raised to 0, so the view
        // stays at 0.
        return Math.max(0, Math.min(value, Math.max(max, 0)));
    }
}
