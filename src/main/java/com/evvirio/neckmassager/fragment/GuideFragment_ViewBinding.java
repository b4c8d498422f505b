/*
 * Assigns the guide fragment's intro image, intro text, scan button and scanner container fields
 * by id from the inflated view and nulls them on unbind. Each lookup fails if its view is missing
 * or has another type. Unbinding twice throws, because the first call clears target.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class GuideFragment_ViewBinding implements Unbinder {
    private GuideFragment target;

    @UiThread
    public GuideFragment_ViewBinding(GuideFragment target, View source) {
        this.target = target;

        target.mIntroImage = Utils.findRequiredViewAsType(source, R.id.intro_image, "field 'mIntroImage'", ImageView.class);
        target.mIntroText = Utils.findRequiredViewAsType(source, R.id.intro_text, "field 'mIntroText'", TextView.class);
        target.mScanButton = Utils.findRequiredViewAsType(source, R.id.scan_button, "field 'mScanButton'", ImageView.class);
        // The container must exist, since GuideFragment adds the scanner fragment into it by this
        // id.
        target.mScannerContainer = Utils.findRequiredViewAsType(source, R.id.scanner_container, "field 'mScannerContainer'", FrameLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        GuideFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mIntroImage = null;
        target.mIntroText = null;
        target.mScanButton = null;
        target.mScannerContainer = null;
    }
}
