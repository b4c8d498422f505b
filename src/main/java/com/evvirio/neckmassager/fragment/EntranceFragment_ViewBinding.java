/*
 * Assigns the entrance fragment's enter button and logo fields from the inflated view by id and
 * clears them on unbind. Because the first unbind nulls target, a second call throws
 * IllegalStateException.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class EntranceFragment_ViewBinding implements Unbinder {
    private EntranceFragment target;

    @UiThread
    public EntranceFragment_ViewBinding(EntranceFragment target, View source) {
        this.target = target;

        // Fails if either view is absent or is not an ImageView.
        target.mEnterButton = Utils.findRequiredViewAsType(source, R.id.enter_button, "field 'mEnterButton'", ImageView.class);
        target.mLogoImage = Utils.findRequiredViewAsType(source, R.id.logo_image, "field 'mLogoImage'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        EntranceFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mEnterButton = null;
        target.mLogoImage = null;
    }
}
