/*
 * Finds and connects to the massager over BLE by delegating to a shared BleDeviceManager.
 * startScan starts discovery with a name filter, results come back through getScanned, and
 * stopScan ends discovery. connect ties a connection request to the manager's connection stream
 * and records the connected device's MAC address in preferences.
 */
package com.evvirio.neckmassager.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.util.AppUtil;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;
import com.polidea.rxandroidble2.scan.ScanResult;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class Scanner {
    public static final String TAG = "Scanner";

    /**
     * Obtained from BleDeviceManager.getInstance in the constructor, so every Scanner built from a
     * context works through that manager.
     */
    private BleDeviceManager mDeviceManager;
    private Context mContext;
    /**
     * Hands out the manager's discovery stream directly, so subscribers see results from every
     * scan the manager runs, not only this Scanner's.
     */
    public Observable<ArrayList<ScanResult>> getScanned() {
        return mDeviceManager.onDiscoveries;
    }

    public Scanner(Context context) {
        this.mContext = context;
        mDeviceManager = BleDeviceManager.getInstance(mContext);
    }

    private Disposable scanDisposable;
    public void startScan() {
        // Only results that pass the predicate count. A device that advertises no name is dropped.
        // Other names are upper-cased before the prefix test, so lower-case advertised names still
        // match an upper-case prefix.
        mDeviceManager.startDiscovery(scanResult ->
                {
                    String deviceName = scanResult.getBleDevice().getName();
                    return deviceName != null && deviceName.toUpperCase().startsWith(AppConfig.DEVICE_NAME_PREFIX);
                }
        );
    }


    public void stopScan() {
        mDeviceManager.stopDiscovery();
        if (scanDisposable != null) {
            scanDisposable.dispose();
        }
    }

    /**
     * Nothing happens until the Single is subscribed, and each new subscription issues another
     * connect call. Empty Optionals from the stream are skipped. The first present device has its
     * address saved, and take(1) then ends the stream. If the stream completes with no present
     * value, single() emits the passed-in device as a fallback.
     */
    public Single<BluetoothDevice> connect(BluetoothDevice bluetoothDevice) {
        return mDeviceManager.onConnected
                .doOnSubscribe(disposable -> {
                    DLog.e(TAG, String.format("DeviceManager.onConnected is subscribed, start connect\u2026\u2026"));
                    mDeviceManager.connect(bluetoothDevice);
                })
                .filter(Optional::isNonempty).map(Optional::get)
                .doOnNext(device -> AppUtil.setLastDeviceMac(mContext, device.getAddress()))
                .take(1)
                .single(bluetoothDevice);
    }
}
