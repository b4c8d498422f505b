/*
 * Hosts the entrance screen by handing SingleFragmentActivity a new EntranceFragment from
 * createFragment.
 */
package com.evvirio.neckmassager.activity;

import androidx.fragment.app.Fragment;

import com.evvirio.neckmassager.fragment.EntranceFragment;

public class EntranceActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return EntranceFragment.newInstance();
    }
}
