/*
 * Lists nearby Bluetooth devices found by a ScannerViewModel and connects to the one the user
 * picks. Scanning runs between onResume and onPause, and the app-wide RxPublisher subscriptions
 * live between onStart and onStop, so each start has its matching stop. A pull-to-refresh restarts
 * the scan and hides the spinner on the first non-empty result or after ten seconds. A
 * CONNECT_DEVICE message stops the scan, shows a progress HUD and connects; success is published
 * as DEVICE_CONNECTED, which this same fragment receives to open OperationActivity.
 * mScanDisposable is shared by startScan, stopScan and unbindViews and holds the latest
 * scan-related subscription.
 */
package com.evvirio.neckmassager.fragment;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.OperationActivity;
import com.evvirio.neckmassager.communication.AppEvent;
import com.evvirio.neckmassager.communication.RxPublisher;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Features;
import com.evvirio.neckmassager.util.UI;
import com.evvirio.neckmassager.view.ScannerAdapter;
import com.evvirio.neckmassager.viewModel.ScannerViewModel;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScannerFragment extends BaseFragment {
    public static final String TAG = "ScannerFragment";

    /**
     * Attaches an empty argument bundle; nothing in this fragment reads arguments.
     */
    public static ScannerFragment newInstance() {
        ScannerFragment fragment = new ScannerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both views are filled by ButterKnife.bind in onCreateView and must not be touched before it.
     */
    @BindView(R.id.scanner_recycler_view) RecyclerView mScannerRecyclerView;
    @BindView(R.id.swipe_layout) SwipeRefreshLayout mSwipeLayout;

    private RxPermissions rxPermissions;

    private ScannerViewModel mViewModel;
    private KProgressHUD progressHUD;

    /**
     * Holds first the permission-request subscription and then, once permissions pass, the
     * scan-results subscription that replaces it.
     */
    private Disposable mScanDisposable;
    /**
     * The two RxPublisher subscriptions made in bindViews; null while unbound.
     */
    private List<Disposable> mDisposables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.scan_title);
        DLog.e(TAG, "onCreate scanner");
        mViewModel = new ScannerViewModel(getActivity().getApplicationContext());

        rxPermissions = new RxPermissions(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scanner, container, false);
        ButterKnife.bind(this, view);

        // The adapter starts with an empty list; each scan result later replaces the whole list
        // through setDevices.
        ScannerAdapter scannerAdapter = new ScannerAdapter(new ArrayList<>(), getActivity());
        mScannerRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mScannerRecyclerView.setAdapter(scannerAdapter);
        mScannerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSwipeLayout.setOnRefreshListener(() -> {
            // A false return means the location or Bluetooth check failed and no scan was
            // requested, so the spinner is stopped at once.
            if (!startScan()) mSwipeLayout.setRefreshing(false);
            else {
                // Waits for the first non-empty device list only to end the spinner; take(1) and
                // the timeout end this subscription either way, and after ten seconds without a
                // device the error path stops the scan too.
                mViewModel.getScanned()
                        .filter(devices -> devices.size() > 0)
                        .take(1)
                        .timeout(10, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(devices -> {
                            DLog.e(TAG, String.format("get scanned " + devices));
                            mSwipeLayout.setRefreshing(false);
                        }, error -> {
                            DLog.e(TAG, String.format("refresh scanner failed %s", error.getMessage()));
                            stopScan();
                            mSwipeLayout.setRefreshing(false);
                        });
            }
        });
        return view;
    }

    private boolean startScan() {
        // Either check failing returns false before any permission request, leaving the previous
        // scan subscription in place.
        if (!checkLocation() || !checkBluetooth()) {
            return false;
        }

        // The four permissions are requested together. The single emitted flag is true only when
        // all of them are granted. The earlier scan's subscription goes first, and the answer comes
        // on the main thread's next pass, so the scan subscription it makes is the one kept.
        if (mScanDisposable != null)
            mScanDisposable.dispose();
        mScanDisposable = rxPermissions
                .request(Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(granted -> {
                    // Only logs; whether to scan is decided by the checks in the subscriber below.
                    if (granted && !Features.isLocationEnabled(getContext()))
                        DLog.e(TAG, "Location Not Enabled ");
                })
                .subscribe(granted -> {
                    // Both checks run again at answer time; a denial or a failed check ends the
                    // refresh spinner without scanning.
                    if (!(granted && checkLocation() && checkBluetooth()))
                    {
                        mSwipeLayout.setRefreshing(false);
                        return ;
                    }

                    mViewModel.startScan();
                    DLog.e(TAG, "startScan ...");
                    // refresh the device list with every scan result
                    mScanDisposable = mViewModel.getScanned()
                            .subscribe(devices -> {
                                // Each emission replaces the whole list and notifyDataSetChanged
                                // redraws every row.
                                ScannerAdapter scannerAdapter = (ScannerAdapter) mScannerRecyclerView.getAdapter();
                                scannerAdapter.setDevices(devices);
                                scannerAdapter.notifyDataSetChanged();
                            });
                }, error -> {
                    DLog.e(TAG, "scan error : " + error.getLocalizedMessage());
                });
        // True only means the permission request was made; the scan itself starts later, if at
        // all.
        return true;
    }

    /**
     * Runs from onPause as well as after a refresh timeout. The null check covers a stop before
     * any scan has started.
     */
    private void stopScan() {
        DLog.e(TAG, "stopScan ...");
        if (mScanDisposable != null)
            mScanDisposable.dispose();
        mViewModel.stopScan();
    }

    private void bindViews() {
        // Drops any earlier subscriptions first, including mScanDisposable, so a repeated onStart
        // never leaves two handlers per message.
        unbindViews();

        mDisposables = Arrays.asList(
                // when device connected
                RxPublisher.getInstance().onMessage
                        .filter(message -> message.getMessage().equals(AppEvent.DEVICE_CONNECTED))
                        .subscribe(event -> {
                            // Reached for every DEVICE_CONNECTED message while bound, including
                            // the one this fragment publishes after its own connect.
                            DLog.e(TAG, "device is connected!");
                            hideHud();
                            Intent intent = new Intent(getActivity(), OperationActivity.class);
                            startActivity(intent);
                            // Finishing the host activity removes the scanner screen from the back
                            // stack.
                            getActivity().finish();
                        }),
                // receive device to connect
                RxPublisher.getInstance().onMessage
                        .filter(message -> message.getMessage().equals(AppEvent.CONNECT_DEVICE))
                        .subscribe(event -> {
                            DLog.e(TAG, "need connect device: " + event.getContent());

                            // Scanning is stopped before connecting, and showHud replaces any HUD
                            // already showing.
                            stopScan();
                            showHud(R.string.try_connecting);
                            BluetoothDevice device = (BluetoothDevice) event.getContent();
                            // The result is held back 500 ms; the 30-second timeout spans the
                            // connect plus that delay, and a timeout lands in the error handler
                            // like any other connect failure.
                            mViewModel.connect(device)
                                    .delay(500, TimeUnit.MILLISECONDS)
                                    .timeout(30, TimeUnit.SECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(result -> {
                                        DLog.e(TAG, "connect ok, publish...");
                                        // Publishing instead of navigating here routes the result
                                        // through the DEVICE_CONNECTED handler above.
                                        RxPublisher.getInstance().publish(AppEvent.DEVICE_CONNECTED, result);
                                    }, e -> {
                                        hideHud();
                                        UI.toast(getActivity(), R.string.fail_to_connect);
                                    });
                        })
        );
    }

    private void showHud(int message) {
        // Dismisses any HUD already showing so at most one is tracked.
        hideHud();
        progressHUD = UI.showProgressHud(getActivity(), message);
    }

    private void hideHud() {
        if (progressHUD != null)
            progressHUD.dismiss();
        // Cleared even when nothing was showing, so hideHud can be called any number of times.
        progressHUD = null;
    }

    /**
     * Only drops the subscriptions and leaves the view model's scan running. onPause has stopped
     * the scan before onStop calls this.
     */
    private void unbindViews() {
        if (mScanDisposable != null)
            mScanDisposable.dispose();
        if (mDisposables != null) {
            for (Disposable d : mDisposables) {
                d.dispose();
            }
            // Null marks the unbound state, so a second unbindViews skips the loop.
            mDisposables = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound here and released in onStop, so the connect handlers stay live while the fragment
        // is paused but still started.
        bindViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The boolean is ignored here; a failed check simply leaves the list unscanned.
        startScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, so no scan runs while the fragment is paused.
        stopScan();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean checkLocation() {
        // Request code 1 is passed for location and 0 for Bluetooth; a false result from either
        // makes startScan return early.
        return UI.checkOrGotoLocation(getActivity(), 1);
    }

    private boolean checkBluetooth() {
        return UI.checkOrGotoBluetooth(getActivity(), 0);
    }
}
