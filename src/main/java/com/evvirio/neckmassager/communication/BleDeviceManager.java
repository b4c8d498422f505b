/*
 * Scans for BLE devices through RxAndroidBle and keeps a single connection, publishing its state
 * on Rx subjects that other code observes. startDiscovery fills a list of scan results with no
 * repeated devices and pushes it on onDiscoveries. connect runs innerConnect and retries whenever
 * onDisconnectError reports a failure. An established connection is published on onConnection and
 * the device on onConnected, and onIsConnected mirrors these. reconnect chains a filtered scan,
 * connect and a wait for the connected device under a timeout. The discovery list, the last scan
 * and the disposables are shared by all these calls.
 */
package com.evvirio.neckmassager.communication;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.Nullable;

import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Ble设备管理器，使用单例模式
 */
public class BleDeviceManager {
    public static final String TAG = "BleDeviceManager";

    private RxBleClient mRxBleClient;

    private Context mContext;
    private ArrayList<ScanResult> mDiscoveries = new ArrayList<>();
    /**
     * Each emission is the list object itself, which is then mutated and re-emitted as results
     * arrive, so subscribers hold a live reference.
     */
    public final BehaviorSubject<ArrayList<ScanResult>> onDiscoveries = BehaviorSubject.createDefault(mDiscoveries);
    public final PublishSubject<Boolean> onFoundDevice = PublishSubject.create();
    private BluetoothDevice mConnectedDevice;
    public final BehaviorSubject<Optional<BluetoothDevice>> onConnected = BehaviorSubject.createDefault(Optional.empty());
    private Disposable mConnectDisposable;
    private Disposable mDiscoveryDisposable;
    /**
     * Scan result of the most recently connected device. It is placed at the start of each new
     * discovery list and cleared when the connection ends or fails.
     */
    private ScanResult mLastScan;
    private Disposable mRetryDisposable = null;
    public final BehaviorSubject<Boolean> onIsConnected = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Optional<RxBleConnection>> onConnection = BehaviorSubject.createDefault(Optional.empty());
    public final PublishSubject<BluetoothDevice> onDisconnectError = PublishSubject.create();


    private static BleDeviceManager sInstance;

    private BleDeviceManager(Context context) {
        mRxBleClient = RxBleClient.create(context);
        mContext = context;
        // Keeps onIsConnected in step with onConnection; since onConnection starts empty,
        // onIsConnected receives false at once.
        onConnection.subscribe(conn -> onIsConnected.onNext(conn.isNonempty()));
    }

    public static BleDeviceManager getInstance(Context context) {
        // The first caller's context builds the single instance; later calls return it and ignore
        // their argument.
        if (sInstance == null) {
            synchronized (BleDeviceManager.class) {
                sInstance = new BleDeviceManager(context);
            }
        }
        return sInstance;
    }

    /**
     * 开始扫描设备
     */
    public void startDiscovery(@Nullable Predicate<ScanResult> predFilter) {
        // Disposes any running scan first, so only one scan subscription adds to the discovery
        // list at a time.
        stopDiscovery();
        // A fresh list for each scan is published at once, holding only mLastScan if it is set, so
        // observers see the reset before any new result.
        mDiscoveries = new ArrayList<>();
        if (mLastScan != null) {
            mDiscoveries.add(mLastScan);
        }
        onDiscoveries.onNext(mDiscoveries);
        mDiscoveryDisposable = mRxBleClient
                .scanBleDevices(new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build())
                .filter(predFilter == null ? scanResult -> true : predFilter)
                .subscribe(
                        result -> {
                            BluetoothDevice device = result.getBleDevice().getBluetoothDevice();
                            boolean isExists = false;
                            // A scan reports the same device many times. Matching by MAC address
                            // keeps one entry per device, and only a new device causes an
                            // emission.
                            for (ScanResult res : mDiscoveries) {
                                if (res.getBleDevice().getMacAddress().equals(device.getAddress())) {
                                    isExists = true;
                                    break;
                                }
                            }
                            if (!isExists) {
                                mDiscoveries.add(result);
                                DLog.e(TAG, "discoveries: " + mDiscoveries.size() + ", new: " + device.getName());
                                onDiscoveries.onNext(mDiscoveries);
                            }
                        },
                        error -> {
                            DLog.e(TAG, "scan ble error: " + error.getLocalizedMessage());
                        }
                );
    }

    public void startDiscovery() {
        startDiscovery(null);
    }

    /**
     * 停止扫描设备
     */
    public void stopDiscovery() {
        if (mDiscoveryDisposable != null) {
            mDiscoveryDisposable.dispose();
        }
    }

    /**
     * 连接设备
     *
     * @param device 设备信息
     */
    public void connect(BluetoothDevice device) {
        // Drops the retry loop of any earlier connect so that retries never target the previous
        // device.
        cancelRetry();
        innerConnect(device);
        // Each connection error triggers a new attempt one second later, for at most 15 errors; a
        // successful connection or a later call cancels this.
        mRetryDisposable = onDisconnectError.take(AppConfig.RECONNECT_RETRY).delay(AppConfig.RECONNECT_DELAY, TimeUnit.SECONDS).subscribe(dev -> {
            DLog.e(TAG, String.format("retry when connect error"));
            innerConnect(device);
        });
    }

    private void cancelRetry() {
        if (mRetryDisposable != null) {
            DLog.e(TAG, String.format("cancelRetry..."));
            mRetryDisposable.dispose();
        }
    }

    /**
     * 内部连接设备
     */
    private void innerConnect(BluetoothDevice device) {
        // If a device is already published as connected, the same object means nothing to do. A
        // different one has its connection disposed, and this call returns without connecting to
        // the new device.
        Optional<BluetoothDevice> connected = onConnected.getValue();
        if (connected != null && connected.get() != null) {
            if (connected.get() == device) {
                return;
            } else {
                cancelConnect(connected.get());
                return;
            }
        }
        // The connection stays open only while mConnectDisposable is not disposed.
        mConnectDisposable = mRxBleClient.getBleDevice(device.getAddress())
                .establishConnection(false)
                .doOnDispose(() -> {
                    DLog.e(TAG, "connect dispose~~~");
                    onConnected.onNext(Optional.empty());
                    onConnection.onNext(Optional.empty());
                    mLastScan = null;
                })
                .flatMap(conn -> {
                    // find connected device scan result
                    for (ScanResult sc : mDiscoveries) {
                        if (device.getAddress().equals(sc.getBleDevice().getMacAddress())) {
                            mLastScan = sc;
                            break;
                        }
                    }
                    return Observable.just(conn);
                })
                .subscribe(conn -> {
                            cancelRetry();
                            onConnection.onNext(Optional.of(conn));
                            onConnected.onNext(Optional.of(device));
                            DLog.e(TAG, "connect device and discovery services success!");
                        },
                        e -> {
                            onConnection.onNext(Optional.empty());
                            onConnected.onNext(Optional.empty());
                            mLastScan = null;
                            // Reporting the device here is what triggers the delayed retry set up
                            // in connect.
                            onDisconnectError.onNext(device);
                            DLog.e(TAG, "connect or discover services error: " + e.getMessage());
                        },
                        () -> {
                            DLog.e(TAG, "connect and discovery complete!");
                        }
                );
    }


    /**
     * 解除设备连接
     * @param device 设备
     */
    public void cancelConnect(BluetoothDevice device) {
        DLog.ce(TAG,"cancelConnect");
        // The device argument is not used. Disposing the current connection subscription fires its
        // doOnDispose, which empties onConnected and onConnection.
        if (mConnectDisposable != null) {
            mConnectDisposable.dispose();
            mConnectDisposable = null;
        }
    }

    /**
     * 重连设备
     */
    public Observable<Optional<BluetoothDevice>> reconnect(String deviceAddr, int timeout,TimeUnit timeUnit) {
        // Restarts scanning limited to the target address, so the list holds only that device plus
        // any carried-over mLastScan.
        startDiscovery(scanResult -> {
            return scanResult.getBleDevice().getMacAddress().equals(deviceAddr);
        });
        // onDiscoveries replays the list just published, so if mLastScan already has this address
        // the chain goes on at once. Example: mLastScan is null and the first result for
        // deviceAddr arrives; the list grows to one entry, the entry matches, and take(1) passes
        // it once.
        return onDiscoveries.filter(scanList -> scanList.size() > 0 && scanList.get(0).getBleDevice().getMacAddress().equals(deviceAddr))
                .take(1)
                .map(scanList -> {
                    ScanResult cachedScanResult = null;
                    for (ScanResult sc : scanList) {
                        if (sc.getBleDevice().getMacAddress().equals(deviceAddr)) {
                            cachedScanResult = sc;
                            break;
                        }
                    }
                    return cachedScanResult;
                })
                .flatMap(scanRes -> {
                    onFoundDevice.onNext(true);
                    connect(scanRes.getBleDevice().getBluetoothDevice());
                    // Emits once the device is published as connected; if that does not happen
                    // within the timeout, timeout() signals an error.
                    return onConnected.filter(Optional::isNonempty);
                })
                .timeout(timeout, timeUnit);
    }


}
