/*
 * Stand-in for the HorizontalWheel library (com.techdew.lib.HorizontalWheel), which no registry
 * here serves: a wheel whose items lie side by side; a drag or a tap settles on one item and then
 * tells the scrolling listeners.
 */
package com.techdew.lib.HorizontalWheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class HorizontalView extends AbstractWheel {
    private final int mTouchSlop;
    private float mDownX;
    private int mDownItem;
    private boolean mScrolling;

    public HorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getChildCount() == 0) {
            return false;
        }
        float itemWidth = (float) getWidth() / getChildCount();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownItem = getCurrentItem();
                mScrolling = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                if (!mScrolling && Math.abs(dx) > mTouchSlop) {
                    mScrolling = true;
                    notifyScrollingStarted();
                }
                if (mScrolling) {
                    // Dragging left brings the next items to the current place.
                    setCurrentItem(Math.max(0, Math.min(getChildCount() - 1, mDownItem - Math.round(dx / itemWidth))));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mScrolling) {
                    // A tap scrolls straight to the item under the finger.
                    notifyScrollingStarted();
                    setCurrentItem(Math.max(0, Math.min(getChildCount() - 1, (int) (event.getX() / itemWidth))));
                }
                mScrolling = false;
                notifyScrollingFinished();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling) {
                    mScrolling = false;
                    notifyScrollingFinished();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
