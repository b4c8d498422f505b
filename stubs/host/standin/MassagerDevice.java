/*
 * Stand-in for the neck massager itself, a device that can't be had here: it plays the device over
 * Robolectric's Bluetooth shadows. It advertises, accepts a connection, serves the OPERATION
 * (write) and INFO (notify) characteristics, applies every command written to it to its own state
 * and answers each with an INFO packet built from that state; a command it is told to refuse gets a
 * GATT error instead.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evvirio.neckmassager.communication.AppUUID;
import com.evvirio.neckmassager.communication.MassagerCharacteristic;
import com.evvirio.neckmassager.communication.MassagerService;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MassagerDevice {
    private static final int GATT_ERROR = 133;
    public final String mac;
    private final BluetoothDevice mDevice;
    private final ShadowBluetoothLeScanner mScanner;
    private final int mRssi;
    private final ScanRecord mRecord;
    private final BluetoothGattCharacteristic mOperation = new BluetoothGattCharacteristic(
            MassagerCharacteristic.OPERATION.getValue(), BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic mInfo = new BluetoothGattCharacteristic(
            MassagerCharacteristic.INFO.getValue(), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattService mService = new BluetoothGattService(
            MassagerService.OPERATION.getValue(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;

    /** Every command written to the device, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean poweredOn = true;
    public volatile int battery = 80;
    public volatile boolean charging;
    public volatile int mode = 6;
    public volatile int strength = 1;
    public volatile int heat;
    public volatile boolean locked;
    public volatile boolean refresh;
    public volatile int time = 5;
    public volatile boolean onNeck = true;
    public volatile boolean muted;
    /** The commands, by their first byte, that it answers with a GATT error and leaves unapplied. */
    public final Set<Integer> refused = ConcurrentHashMap.newKeySet();

    public MassagerDevice(Context context, String mac, String name, int rssi) {
        this.mac = mac;
        mRssi = rssi;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mScanner = shadowOf(manager.getAdapter().getBluetoothLeScanner());
        mDevice = manager.getAdapter().getRemoteDevice(mac);
        shadowOf(mDevice).setName(name);
        // Its advertising data, as a device sends it: flags (LE general discoverable, no BR/EDR),
        // then the complete local name.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        mRecord = ScanRecord.parseFromBytes(ByteBuffer.allocate(5 + nameBytes.length)
                .put(new byte[]{2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}).put(nameBytes).array());
        shadowOf(mDevice).setGattConnectionInterceptor(this::onConnect);
        mInfo.addDescriptor(new BluetoothGattDescriptor(AppUUID.fromPrefix("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        mService.addCharacteristic(mOperation);
        mService.addCharacteristic(mInfo);
    }

    /**
     * Waits up to ten seconds for a scan and sends it the advertisement; false when no scan came or
     * the device is off.
     */
    public boolean advertise() {
        if (!poweredOn) {
            return false;
        }
        Set<ScanCallback> scans = Collections.emptySet();
        for (int i = 0; i < 500 && scans.isEmpty(); i++) {
            Host.idle();
            scans = mScanner.getScanCallbacks();
        }
        if (scans.isEmpty()) {
            return false;
        }
        for (ScanCallback scan : scans) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(mDevice, mRecord, mRssi, SystemClock.elapsedRealtimeNanos()));
        }
        Host.idle();
        return true;
    }

    private void onConnect(BluetoothGatt gatt) {
        mGatt = gatt;
        mApp = shadowOf(gatt).getGattCallback();
        if (!poweredOn) {
            // Nothing answers: the attempt ends in a GATT error a moment later, as it does out of range.
            BluetoothGattCallback app = mApp;
            new Handler(Looper.getMainLooper()).post(() ->
                    app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        shadowOf(gatt).setGattCallback(new Link());
        shadowOf(gatt).addDiscoverableService(mService);
        shadowOf(gatt).allowCharacteristicNotification(mInfo);
        shadowOf(gatt).notifyConnection(mac);
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    public void dropLink() {
        drop(mGatt);
    }

    private void drop(BluetoothGatt link) {
        if (link != null && shadowOf(link).isConnected()) {
            shadowOf(link).notifyDisconnection(mac);
        }
    }

    /** [0, battery, charging, mode, strength, heat, lock, refresh, time, on the neck] */
    public byte[] infoPacket() {
        return new byte[]{0, (byte) battery, (byte) (charging ? 1 : 0), (byte) mode, (byte) strength,
                (byte) heat, (byte) (locked ? 1 : 0), (byte) (refresh ? 1 : 0), (byte) time,
                (byte) (onNeck ? 1 : 0)};
    }

    /** Sends the INFO packet of the current state. */
    public void push() {
        if (isConnected()) {
            byte[] packet = infoPacket();
            mInfo.setValue(packet);
            mApp.onCharacteristicChanged(mGatt, mInfo, packet);
        }
    }

    private void apply(byte[] command) {
        int value = command.length > 1 ? command[1] : 0;
        switch (command[0] & 0xff) {
            case 0xf1:
                if (value == 5) {
                    // It answers the command, then takes a second to turn off.
                    poweredOn = false;
                    BluetoothGatt link = mGatt;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> drop(link), 1000);
                }
                break;
            case 0xf2: mode = value; break;
            case 0xf3: strength = value; break;
            case 0xf4: heat = value; break;
            case 0xf5: locked = value == 1; break;
            case 0xf6: refresh = value == 1; break;
            case 0xf7: time = value; break;
            case 0xf8: muted = value == 0; break;
            default: break;
        }
    }

    /** The device's end of the link: sees each write before the app hears of it. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mApp.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue();
            received.add(command.clone());
            if (refused.contains(command[0] & 0xff)) {
                mApp.onCharacteristicWrite(gatt, characteristic, GATT_ERROR);
                return;
            }
            apply(command);
            mApp.onCharacteristicWrite(gatt, characteristic, status);
            push();
        }
    }
}
