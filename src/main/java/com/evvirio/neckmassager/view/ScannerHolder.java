/*
 * One row of the scanner list. The constructor inflates list_item_scanner and lets ButterKnife
 * fill the two TextViews. bind writes the device name and either the RSSI or an already-connected
 * label. A tap on the row publishes a CONNECT_DEVICE event carrying the BluetoothDevice of the
 * last bound result.
 */
package com.evvirio.neckmassager.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.BuildConfig;
import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.communication.AppEvent;
import com.evvirio.neckmassager.communication.RxPublisher;
import com.evvirio.neckmassager.util.DLog;
import com.polidea.rxandroidble2.scan.ScanResult;

public class ScannerHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "ScannerHolder";
    @BindView(R.id.device_name)
    TextView mDeviceName;

    @BindView(R.id.device_signal)
    TextView mDeviceSignal;

    private ScanResult mScanResult;

    public ScannerHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.list_item_scanner, parent, false));

        ButterKnife.bind(this, itemView);

        // mScanResult is read at click time, not when the listener is created, so a recycled row
        // connects to whatever result was bound last; before the first bind the field is null.
        itemView.setOnClickListener(view -> {
            DLog.e(TAG, TAG + ": " + getAdapterPosition());
            RxPublisher.getInstance().publish(AppEvent.CONNECT_DEVICE, mScanResult.getBleDevice().getBluetoothDevice());
        });

    }

    public void bind(ScanResult device, Boolean connected) {
        String name = device.getBleDevice().getName();
        // The test uppercases the name, while the replacement uses the (?i) flag, so the first
        // match is swapped regardless of case; BLUE_PREFIX_FROM is treated as a regular expression
        // there.
        if (name.toUpperCase().startsWith(BuildConfig.BLUE_PREFIX_FROM)) {
            name = name.replaceFirst("(?i)" + BuildConfig.BLUE_PREFIX_FROM, BuildConfig.BLUE_PREFIX_TO);
        }
        mDeviceName.setText(name);
        if (connected)
            mDeviceSignal.setText(R.string.already_connected);
        else
            mDeviceSignal.setText(String.format("%s", device.getRssi()));
        // Stored after the text is set so the click listener uses the result this row now shows.
        this.mScanResult = device;
    }
}
