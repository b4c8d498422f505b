/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry here serves: asks
 * the system for the permissions not yet granted, through the fragment's result launcher.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RxPermissions {
    private final Fragment mFragment;
    private final ActivityResultLauncher<String[]> mLauncher;
    private PublishSubject<Boolean> mPending;

    /**
     * Must be made while the fragment is being created, as its result launcher is registered here.
     */
    public RxPermissions(Fragment fragment) {
        mFragment = fragment;
        mLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);
    }

    /**
     * Emits one value: true only when every permission is granted.
     */
    public Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mFragment.requireContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(true);
        }
        PublishSubject<Boolean> result = PublishSubject.create();
        return result.doOnSubscribe(d -> {
            mPending = result;
            mLauncher.launch(missing.toArray(new String[0]));
        });
    }

    private void onResult(Map<String, Boolean> grants) {
        if (mPending != null) {
            PublishSubject<Boolean> pending = mPending;
            mPending = null;
            pending.onNext(!grants.isEmpty() && !grants.containsValue(false));
            pending.onComplete();
        }
    }
}
