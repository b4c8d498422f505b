/*
 * Draws a list of items as a vertical wheel with the selected item centred, and lets the user drag
 * it to pick another. A drag moves every row by a pixel offset. On release that offset is rounded
 * to whole rows, the selection moves that far, and select() animates whatever offset is left back
 * to rest. Callers can also select a position directly, with or without the settle and the
 * listener call. Item height is twice the text size, and both measuring and drawing build on it.
 */
package com.evvirio.neckmassager.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evvirio.neckmassager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel. It draws its items, the selected one in the middle; a drag moves the
 * selection and tells the listener when it is let go.
 */
public class WheelView<T> extends View {
    /**
     * Rows the measured height makes room for; drawing covers whatever rows fall within the view's
     * real height, plus one item height beyond each edge.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<T> mData = new ArrayList<>();
    /**
     * Index into mData of the item resting in the middle. setData resets it to 0, and the setters
     * and the drag keep it inside the list.
     */
    private int mSelectedPosition;
    // Pixels by which the items are drawn off their resting place, while dragged or settling.
    private float mOffset;
    /**
     * Touch y at which the offset would be zero, so a move only has to subtract it.
     */
    private float mDownY;
    /**
     * The running settle animation, if any. It is cancelled before anything else writes mOffset,
     * so two writers never compete.
     */
    private ValueAnimator mSettle;
    private OnItemSelectedListener<T> mListener;

    public interface OnItemSelectedListener<T> {
        void onItemSelected(WheelView<T> wheelView, T data, int position);
    }

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(18f, true);
    }

    /**
     * Keeps the list it is given and puts the first item in the middle without telling the
     * listener.
     */
    public void setData(List<T> data) {
        mData = data;
        mSelectedPosition = 0;
        mOffset = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Size is in pixels unless isSp. The view is remeasured because the item height, and with it
     * the view's whole size, follows the text size.
     */
    public void setTextSize(float size, boolean isSp) {
        mPaint.setTextSize(isSp ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()) : size);
        requestLayout();
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        mListener = listener;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    /**
     * Selects the item at once and tells the listener.
     */
    public void setSelectedItemPosition(int position) {
        setSelectedItemPosition(position, false, true);
    }

    /**
     * Positions outside the list are ignored, so on an empty list nothing can be selected.
     */
    public void setSelectedItemPosition(int position, boolean smooth, boolean notify) {
        if (position < 0 || position >= mData.size()) {
            return;
        }
        select(position, smooth, notify);
    }

    /**
     * Makes position the selected item; when smooth, it settles into the middle from where the items
     * are drawn now. The listener hears of a changed selection only.
     */
    private void select(int position, boolean smooth, boolean notify) {
        if (mSettle != null) {
            mSettle.cancel();
        }
        // Compared before the update, so settling back onto the same item does not notify.
        boolean changed = position != mSelectedPosition;
        // When smooth, the offset grows by the rows moved so nothing jumps. With 40-pixel rows,
        // moving from item 2 to item 4 adds 80, so item 4 stays drawn at centerY + 80, where it
        // was, before settling to 0.
        mOffset = smooth ? mOffset + (position - mSelectedPosition) * getItemHeight() : 0;
        mSelectedPosition = position;
        // An offset of 0 needs no animation, which is always the case when not smooth.
        if (mOffset != 0) {
            mSettle = ValueAnimator.ofFloat(mOffset, 0);
            mSettle.addUpdateListener(animation -> {
                mOffset = (float) animation.getAnimatedValue();
                invalidate();
            });
            mSettle.start();
        }
        invalidate();
        if (changed && notify && mListener != null) {
            mListener.onItemSelected(this, mData.get(position), position);
        }
    }

    private float getItemHeight() {
        return mPaint.getTextSize() * 2;
    }

    private String getItemText(T item) {
        return item instanceof IWheelEntity ? ((IWheelEntity) item).getWheelText() : String.valueOf(item);
    }

    /**
     * Width is the widest item text plus one item height of margin plus padding; height is five
     * item heights with no padding. Both go through resolveSize, so the parent's limits still win.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (T item : mData) {
            width = Math.max(width, mPaint.measureText(getItemText(item)));
        }
        setMeasuredDimension(
                resolveSize((int) (width + getItemHeight()) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (VISIBLE_ITEMS * getItemHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        // Ascent is negative, so this moves the baseline down by half the glyph box and centres
        // the text on y.
        float baseline = -(mPaint.ascent() + mPaint.descent()) / 2;
        for (int i = 0; i < mData.size(); i++) {
            float y = centerY + (i - mSelectedPosition) * itemHeight + mOffset;
            // Rows more than one item height beyond either edge are skipped; rows partly in view
            // are still drawn.
            if (y < -itemHeight || y > getHeight() + itemHeight) {
                continue;
            }
            // Share of the way from the centre to just past the edge, capped at 1. With the alpha
            // below, text fades from 255 in the middle down to 51 at the cap.
            float distance = Math.min(Math.abs(y - centerY) / (centerY + itemHeight), 1);
            // The colour is set first because setColor also replaces the alpha that the next line
            // sets.
            mPaint.setColor(ContextCompat.getColor(getContext(),
                    i == mSelectedPosition ? R.color.colorAccent : R.color.textNormal));
            mPaint.setAlpha((int) (255 * (1 - distance * 0.8f)));
            canvas.drawText(getItemText(mData.get(i)), getWidth() / 2f, y + baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mData.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mSettle != null) {
                    mSettle.cancel();
                }
                // Keeps a scrolling parent from taking over the gesture once the wheel has the
                // down event.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Subtracting the current offset lets a drag that interrupts a settle carry on
                // from where the items are drawn, instead of jumping.
                mDownY = event.getY() - mOffset;
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset = event.getY() - mDownY;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Dragging up gives a negative offset and a later item. With 40-pixel rows, an
                // offset of -70 gives round(1.75) = 2 steps, and select() then settles the
                // remaining 10 pixels. The new position is clamped to the list.
                int steps = Math.round(-mOffset / getItemHeight());
                int position = Math.max(0, Math.min(mData.size() - 1, mSelectedPosition + steps));
                select(position, true, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
