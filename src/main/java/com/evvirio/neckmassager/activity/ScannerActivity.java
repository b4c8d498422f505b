/*
 * Hosts the scanner screen by handing SingleFragmentActivity a new ScannerFragment from
 * createFragment.
 */
package com.evvirio.neckmassager.activity;

import androidx.fragment.app.Fragment;

import com.evvirio.neckmassager.fragment.ScannerFragment;

public class ScannerActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return ScannerFragment.newInstance();
    }
}
