/*
 * Assigns the shared operation-screen fields by id: the time and strength wheels, the heat picker,
 * an optional mode picker, the start, refresh and lock buttons, the remaining-time text and the
 * lock mask. AoximOperationFragment_ViewBinding calls this constructor first and this unbind last.
 * unbind nulls every field and throws if it is called twice.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.view.WheelView;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.techdew.lib.HorizontalWheel.HorizontalView;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

@SuppressWarnings("deprecation")
public class OperationFragment_ViewBinding implements Unbinder {
    private OperationFragment target;

    @UiThread
    public OperationFragment_ViewBinding(OperationFragment target, View source) {
        this.target = target;

        target.mTimePicker = Utils.findRequiredViewAsType(source, R.id.time_picker, "field 'mTimePicker'", WheelView.class);
        target.mHeatPicker = Utils.findRequiredViewAsType(source, R.id.heat_picker, "field 'mHeatPicker'", HorizontalView.class);
        target.mStrengthPicker = Utils.findRequiredViewAsType(source, R.id.strength_picker, "field 'mStrengthPicker'", WheelView.class);
        // This is the only optional lookup: a layout without a mode_picker view gets null here
        // instead of an exception, so code using mModePicker must handle null.
        target.mModePicker = Utils.findOptionalViewAsType(source, R.id.mode_picker, "field 'mModePicker'", DiscreteScrollView.class);
        target.mStartButton = Utils.findRequiredViewAsType(source, R.id.start_button, "field 'mStartButton'", ImageButton.class);
        target.mLeftTimeText = Utils.findRequiredViewAsType(source, R.id.left_time_text, "field 'mLeftTimeText'", TextView.class);
        target.mRefreshButton = Utils.findRequiredViewAsType(source, R.id.refresh_button, "field 'mRefreshButton'", Button.class);
        target.mLockButton = Utils.findRequiredViewAsType(source, R.id.elder_lock_button, "field 'mLockButton'", Button.class);
        target.mLockMaskView = Utils.findRequiredViewAsType(source, R.id.lock_mask, "field 'mLockMaskView'", ViewGroup.class);
        target.mBigLockButton = Utils.findRequiredViewAsType(source, R.id.big_lock_button, "field 'mBigLockButton'", IconicsImageButton.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        OperationFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target before clearing the fields makes any repeat call hit the check above.
        this.target = null;

        target.mTimePicker = null;
        target.mHeatPicker = null;
        target.mStrengthPicker = null;
        target.mModePicker = null;
        target.mStartButton = null;
        target.mLeftTimeText = null;
        target.mRefreshButton = null;
        target.mLockButton = null;
        target.mLockMaskView = null;
        target.mBigLockButton = null;
    }
}
