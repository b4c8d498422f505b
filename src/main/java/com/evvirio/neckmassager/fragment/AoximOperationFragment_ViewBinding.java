/*
 * Binds and clears the Aoxim fragment's extra mode and step buttons on top of
 * OperationFragment_ViewBinding. The constructor lets the parent bind the shared pickers and
 * buttons first. It then looks up each view by id in the given root and stores it in the
 * fragment's field. findRequiredViewAsType fails if a view is missing or has the wrong type.
 * unbind nulls these fields and then hands over to the parent to clear the shared ones.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class AoximOperationFragment_ViewBinding extends OperationFragment_ViewBinding {
    /**
     * Kept until unbind; null afterwards marks the binding as cleared.
     */
    private AoximOperationFragment target;

    @UiThread
    public AoximOperationFragment_ViewBinding(AoximOperationFragment target, View source) {
        super(target, source);

        this.target = target;

        target.customButton = Utils.findRequiredViewAsType(source, R.id.custom_mode, "field 'customButton'", Button.class);
        target.knockButton = Utils.findRequiredViewAsType(source, R.id.knock_mode, "field 'knockButton'", Button.class);
        target.guashaButton = Utils.findRequiredViewAsType(source, R.id.guasha_mode, "field 'guashaButton'", Button.class);
        target.acupunctureButton = Utils.findRequiredViewAsType(source, R.id.acupuncture_mode, "field 'acupunctureButton'", Button.class);
        target.massageButton = Utils.findRequiredViewAsType(source, R.id.massage_mode, "field 'massageButton'", Button.class);
        target.physicalButton = Utils.findRequiredViewAsType(source, R.id.physical_mode, "field 'physicalButton'", Button.class);
        target.timeAddButton = Utils.findRequiredViewAsType(source, R.id.time_add_button, "field 'timeAddButton'", ImageButton.class);
        target.timeMinusButton = Utils.findRequiredViewAsType(source, R.id.time_minus_button, "field 'timeMinusButton'", ImageButton.class);
        target.strengthAddButton = Utils.findRequiredViewAsType(source, R.id.strength_add_button, "field 'strengthAddButton'", ImageButton.class);
        target.strengthMinusButton = Utils.findRequiredViewAsType(source, R.id.strength_minus_button, "field 'strengthMinusButton'", ImageButton.class);
    }

    @Override
    public void unbind() {
        AoximOperationFragment target = this.target;
        // A second unbind throws here instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.customButton = null;
        target.knockButton = null;
        target.guashaButton = null;
        target.acupunctureButton = null;
        target.massageButton = null;
        target.physicalButton = null;
        target.timeAddButton = null;
        target.timeMinusButton = null;
        target.strengthAddButton = null;
        target.strengthMinusButton = null;

        // Runs last, so the parent checks and clears its own target and shared fields after this
        // class is done.
        super.unbind();
    }
}
