/*
 * Binds the mode_image view of a mode list item to ModeHolder.mModeImage when the holder is built,
 * and clears that field again on unbind.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class OperationFragment$ModeHolder_ViewBinding implements Unbinder {
  private OperationFragment.ModeHolder target;

  @UiThread
  public OperationFragment$ModeHolder_ViewBinding(OperationFragment.ModeHolder target, View source) {
    this.target = target;

    target.mModeImage = Utils.findRequiredViewAsType(source, R.id.mode_image, "field 'mModeImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OperationFragment.ModeHolder target = this.target;
    // Unbind can run only once, because the first call nulls the target and any later call throws
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mModeImage = null;
  }
}
