/*
 * Hosts one operation screen and picks its fragment from the theme declared for the application:
 * the Aoxim style gets AoximOperationFragment, and any other theme gets OperationFragment.
 */
package com.evvirio.neckmassager.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.fragment.AoximOperationFragment;
import com.evvirio.neckmassager.fragment.OperationFragment;

public class OperationActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    protected Fragment createFragment() {
        try {
            PackageManager pm = getPackageManager();
            // The theme comes from the package's ApplicationInfo; if this lookup throws, the empty
            // catch falls through to the OperationFragment return.
            if(pm.getApplicationInfo(getPackageName(),0).theme!=R.style.Aoxim){
                return OperationFragment.newInstance();
            }

                return new AoximOperationFragment();

        } catch (Exception e) {
        }
        return OperationFragment.newInstance();
    }

}
