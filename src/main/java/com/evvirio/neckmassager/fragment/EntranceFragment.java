/*
 * Shows the entrance screen with a logo and an enter button that opens GuideActivity. The layout
 * is inflated and bound in onCreateView. The click subscription is made in onStart and disposed in
 * onStop, so taps launch the activity only while the fragment is started. onCreateView also reads
 * the coarse-location permission state but only logs it.
 */
package com.evvirio.neckmassager.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.GuideActivity;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

public class EntranceFragment extends BaseFragment {
    public static final String TAG = "EntranceFragment";
    /**
     * Holds the subscriptions made in onStart; it is null while none are active.
     */
    private List<Disposable> mDisposables;


    @BindView(R.id.enter_button)
    ImageView mEnterButton;
    @BindView(R.id.logo_image)
    ImageView mLogoImage;

    /**
     * Attaches an empty arguments Bundle; onCreate checks for it but reads nothing from it.
     */
    public static EntranceFragment newInstance() {
        EntranceFragment fragment = new EntranceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public EntranceFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");

        bindViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_entrance, container, false);
        ButterKnife.bind(this, layout);
        // The result is only written to the log; no permission is requested and nothing else uses
        // the value.
        int permission = ContextCompat.checkSelfPermission(
                getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

        Log.e(TAG, "onCreateView: " + permission + ", " + PackageManager.PERMISSION_GRANTED);
        return layout;
    }


    /**
     * Disposes the previous subscriptions first, so a repeated call does not leave two click
     * handlers that would each launch GuideActivity.
     */
    private void bindViews() {
        unbindViews();
        mDisposables = Arrays.asList(
                RxView.clicks(mEnterButton).subscribe(v -> {
                    Intent i = new Intent(getActivity(), GuideActivity.class);
                    startActivity(i);
                })
        );
    }

    /**
     * Does nothing when mDisposables is null, and clears it after disposing so a second call is a
     * no-op.
     */
    private void unbindViews() {
        if (mDisposables != null) {
            for (Disposable d : mDisposables) {
                d.dispose();
            }
            mDisposables = null;
        }
    }



}
