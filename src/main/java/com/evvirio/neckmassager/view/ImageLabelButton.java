/*
 * A button that shows one compound drawable, sized to drawableWidth by drawableHeight and placed
 * on the side chosen by drawablePosition (0 left, 1 top, 2 right, 3 bottom). The drawable is
 * either a font icon built with the Iconics library from the iconDrawable string, or the first
 * drawable already declared in XML. The two-argument constructor reads these attributes.
 * setSelected swaps between the normal and selected icon and color, and onTouchEvent retints the
 * current icon while it is pressed. New icons go through createIconDrawable and then
 * resizeDrawable.
 */
package com.evvirio.neckmassager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.util.DLog;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;

public class ImageLabelButton extends AppCompatButton {
    public static final String TAG="ImageLabelButton";

    private String mIconDrawable;
    private String mIconDrawableSelected;
    private int mIconColor;
    private int mIconColorSelected;
    private int mDrawablePosition;
    private float mDrawableWidth, mDrawableHeight;

    public ImageLabelButton(Context context) {
        super(context);
        DLog.e(TAG,String.format("ImageLabelButton(Context context)"));
    }

    public ImageLabelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ImageLabelButton, 0, 0);

        try {
            // Default for the selected icon color: the text color list's color for the selected
            // state, or the current text color when the list has no entry for it.
            int pressedColor = getTextColors().getColorForState(View.SELECTED_STATE_SET, getCurrentTextColor());

            // Both sizes come back in pixels; when an attribute is absent, the raw default 10 is
            // used unscaled.
            mDrawableWidth = array.getDimension(R.styleable.ImageLabelButton_drawableWidth, 10);
            mDrawableHeight = array.getDimension(R.styleable.ImageLabelButton_drawableHeight, 10);
            mIconDrawable = array.getString(R.styleable.ImageLabelButton_iconDrawable);
            mIconDrawableSelected = array.getString(R.styleable.ImageLabelButton_iconDrawableSelected);
            mIconColor = array.getColor(R.styleable.ImageLabelButton_iconColor, getCurrentTextColor());
            mIconColorSelected = array.getColor(R.styleable.ImageLabelButton_iconColorSelected, pressedColor);
            // When the attribute is absent, 1 puts the drawable on top; a value outside 0 to 3
            // leaves the button with no compound drawable.
            mDrawablePosition = array.getInt(R.styleable.ImageLabelButton_drawablePosition, 1);

            Drawable compoundDrawable = null;
            // With no font icon, the first non-null XML drawable in left, top, right, bottom order
            // is reused and moved to drawablePosition; if there is none, resizeDrawable gets null
            // and clears all four slots.
            if(mIconDrawable==null){
                for (Drawable drawable : getCompoundDrawables()) {
                    if (drawable != null) {
                        compoundDrawable = drawable;
                        break;
                    }
                }
            }else{
                compoundDrawable = createIconDrawable(mIconDrawable, mIconColor);
            }
            resizeDrawable(compoundDrawable);
        } finally {
            // Recycled in finally so the TypedArray is released even when reading an attribute
            // throws.
            array.recycle();
        }

    }

    /**
     * Reads no custom attributes: icons stay null, position 0 and sizes 0, so setSelected and
     * onTouchEvent leave the compound drawables alone.
     */
    public ImageLabelButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only the width feeds the Iconics size, truncated to int; the final drawn bounds come from
     * resizeDrawable.
     */
    private Drawable createIconDrawable(String icon, int color) {
        return new IconicsDrawable(getContext())
                .icon(icon)
                .size(IconicsSize.dp((int) mDrawableWidth))
                .color(IconicsColor.colorInt(color));
    }
    /**
     * Bounds must be set here because setCompoundDrawables draws with whatever bounds the drawable
     * already has; the drawable fills exactly one slot and the other three are cleared.
     */
    private void resizeDrawable(Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, (int) mDrawableWidth, (int) mDrawableHeight);
        }
        setCompoundDrawables(
                mDrawablePosition == 0 ? drawable : null,
                mDrawablePosition == 1 ? drawable : null,
                mDrawablePosition == 2 ? drawable : null,
                mDrawablePosition == 3 ? drawable : null);
    }
    private void setResizedIcon(String icon, int color){
        Drawable drawable = createIconDrawable(icon, color);
        resizeDrawable(drawable);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        getDrawableState();
        super.drawableStateChanged();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        return super.onCreateDrawableState(extraSpace);
    }

    @Override
    public void setSelected(boolean selected) {

        // Icons are rebuilt only on a real change of state, and before super.setSelected, so
        // isSelected() still reports the old state. Deselecting restores the normal icon only when
        // mIconDrawable is set. Selecting uses the selected icon, or the normal one when none was
        // given, in mIconColorSelected.
        if (isSelected() != selected) {
            if (!selected && mIconDrawable != null) {
                setResizedIcon(mIconDrawable, mIconColor);
            } else if (selected && (mIconDrawableSelected != null || mIconDrawable != null)) {
                setResizedIcon(mIconDrawableSelected == null ? mIconDrawable : mIconDrawableSelected,
                        mIconColorSelected);
            }
        }
        super.setSelected(selected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only font icons are retinted: the current text color while pressed or moving, and the
        // icon color of the selected state on up, cancel or any other action.
        Drawable currentDrawable = getCurrentDrawable();
        if(mIconDrawable!=null && currentDrawable!=null){
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    currentDrawable.setTint(getCurrentTextColor());
                    break;
                default:
                    currentDrawable.setTint(isSelected() ? mIconColorSelected : mIconColor);
            }
        }
        return super.onTouchEvent(e);
    }

    /**
     * Returns the first non-null drawable in left, top, right, bottom order, which is the single
     * slot resizeDrawable fills, or null.
     */
    private Drawable getCurrentDrawable(){
        Drawable result = null;
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null) {
                result = drawable;
                break;
            }
        }
        return result;
    }

}
