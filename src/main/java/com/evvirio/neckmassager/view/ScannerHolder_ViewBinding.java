/*
 * Connects ScannerHolder's two TextView fields to the views with ids device_name and device_signal
 * inside source, and clears them again on unbind.
 */
package com.evvirio.neckmassager.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class ScannerHolder_ViewBinding implements Unbinder {
  private ScannerHolder target;

  public ScannerHolder_ViewBinding(ScannerHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view is not a TextView, naming
    // the field in the message.
    target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'mDeviceName'", TextView.class);
    target.mDeviceSignal = Utils.findRequiredViewAsType(source, R.id.device_signal, "field 'mDeviceSignal'", TextView.class);
  }

  @Override
  public void unbind() {
    ScannerHolder target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceName = null;
    target.mDeviceSignal = null;
  }
}
