/*
 * Connects a ScannerFragment's two view fields to the views in its inflated layout, and clears
 * them again on unbind.
 */
package com.evvirio.neckmassager.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvirio.neckmassager.R;

public class ScannerFragment_ViewBinding implements Unbinder {
  private ScannerFragment target;

  public ScannerFragment_ViewBinding(ScannerFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, so a layout
    // without these ids cannot bind.
    target.mScannerRecyclerView = Utils.findRequiredViewAsType(source, R.id.scanner_recycler_view, "field 'mScannerRecyclerView'", RecyclerView.class);
    target.mSwipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'mSwipeLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    ScannerFragment target = this.target;
    // A second unbind throws, since the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScannerRecyclerView = null;
    target.mSwipeLayout = null;
  }
}
