/*
 * Guide screen that shows intro images and texts pushed by a GuideViewModel and hosts a
 * ScannerFragment in a child container. The view model is created in onCreate. onStart subscribes
 * to its image and text streams on the main thread and then starts the intro; onStop disposes the
 * subscriptions and stops it. The layout id comes from a theme attribute, so the theme decides
 * which guide layout is shown. The scan button opens ScannerActivity.
 */
package com.evvirio.neckmassager.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.UI;
import com.evvirio.neckmassager.viewModel.GuideViewModel;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

public class GuideFragment extends BaseFragment {
    public static final String TAG = "GuideFragment";

    @BindView(R.id.intro_image)
    ImageView mIntroImage;
    @BindView(R.id.intro_text)
    TextView mIntroText;
    @BindView(R.id.scan_button)
    ImageView mScanButton;
    @BindView(R.id.scanner_container)
    FrameLayout mScannerContainer;

    private List<Disposable> mDisposables;
    private GuideViewModel mViewModel;

    public static GuideFragment newInstance() {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public GuideFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model receives the application context, not the activity.
        mViewModel = new GuideViewModel(getActivity().getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();

        // The streams are subscribed before startIntro, so anything the intro emits once started
        // already has a subscriber.
        bindViews();
        mViewModel.startIntro();
    }

    @Override
    public void onStop() {
        super.onStop();

        unbindViews();
        mViewModel.stopIntro();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        int layoutResId = UI.getAttributeValue(getActivity(),R.attr.guideLayout);
        DLog.e(TAG, String.format("%d, %d", R.layout.fragment_guide_aoxim, layoutResId));
        View layout = inflater.inflate(layoutResId, container, false);

        ButterKnife.bind(this, layout);

        FragmentManager fragmentManager = getChildFragmentManager();

        // After re-creation the child manager can already hold a restored scanner fragment, and
        // this check keeps a second one from being added on top.
        if (fragmentManager.findFragmentById(R.id.scanner_container) == null) {
            ScannerFragment scannerFragment = ScannerFragment.newInstance();

            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.scanner_container, scannerFragment)
                    .commit();
        }

        return layout;
    }

    /**
     * Does not dispose old subscriptions itself, so it relies on onStop having called unbindViews
     * before the next onStart.
     */
    private void bindViews() {
        mDisposables = Arrays.asList(
                RxView.clicks(mScanButton).subscribe(v -> {
                    startActivity(new Intent(getActivity(), ScannerActivity.class));
                }),
                mViewModel.onIntroImage.observeOn(AndroidSchedulers.mainThread()).subscribe(id -> {
                    // observeOn has moved each emission to the main thread, where views may be
                    // changed; the emitted id is turned into a bitmap by UI.readBitmap.
                    mIntroImage.setImageBitmap(UI.readBitmap(getActivity(), id));
                }),
                mViewModel.onIntroText.observeOn(AndroidSchedulers.mainThread()).subscribe(mIntroText::setText)
        );
    }

    /**
     * Does nothing when nothing is bound, and nulls the list so a repeat call is a no-op.
     */
    private void unbindViews(){
        if (mDisposables != null) {
            for (Disposable d : mDisposables) {
                d.dispose();
            }
            mDisposables = null;
        }
    }


}
