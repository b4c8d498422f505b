/*
 * Hosts the guide screen by handing SingleFragmentActivity a new GuideFragment from
 * createFragment.
 */
package com.evvirio.neckmassager.activity;

import androidx.fragment.app.Fragment;

import com.evvirio.neckmassager.fragment.GuideFragment;

public class GuideActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return GuideFragment.newInstance();
    }
}
