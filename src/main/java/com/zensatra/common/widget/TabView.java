/*
 * Treats each child view as a tab. Once inflated, every child gets a click listener that calls
 * setFocusIndex with its own position. setFocusIndex moves the selected state from the old child
 * to the new one and reports both indexes to the listener. Children added after inflation get no
 * click listener.
 */
package com.zensatra.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of tabs, one a child view; a tap focuses its tab and tells the listener.
 */
public class TabView extends LinearLayout {
    private OnTabFocusChangedListener mListener;
    /**
     * -1 means no tab is focused yet, so the first change reports a null pre view and a
     * preFocusIndex of -1.
     */
    private int mFocusIndex = -1;

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            // Copied into a final local because the anonymous listener can only capture
            // effectively final values.
            final int index = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFocusIndex(index);
                }
            });
        }
    }

    public void setOnTabFocusChangedListener(OnTabFocusChangedListener listener) {
        mListener = listener;
    }

    public void setFocusIndex(int index) {
        int preIndex = mFocusIndex;
        View pre = preIndex < 0 ? null : getChildAt(preIndex);
        if (pre != null) {
            pre.setSelected(false);
        }
        // index must be a child's position: getChildAt returns null for any other index, and this
        // line then throws. Selecting the tab that is already focused still notifies the listener.
        getChildAt(index).setSelected(true);
        mFocusIndex = index;
        if (mListener != null) {
            mListener.onTabFocusChanged(this, pre, index, preIndex);
        }
    }

    public interface OnTabFocusChangedListener {
        void onTabFocusChanged(TabView tabview, View pre, int currentFocusIndex, int preFocusIndex);
    }
}
