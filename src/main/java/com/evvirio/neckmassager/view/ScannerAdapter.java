/*
 * Lists BLE scan results in a RecyclerView, one ScannerHolder row per result, and marks the row
 * whose MAC address matches the device that BleDeviceManager reports as connected.
 */
package com.evvirio.neckmassager.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.polidea.rxandroidble2.scan.ScanResult;

import java.util.ArrayList;

public class ScannerAdapter extends RecyclerView.Adapter<ScannerHolder> {

    private Context mContext;
    private ArrayList<ScanResult> mResults;

    public ScannerAdapter(ArrayList<ScanResult> results, Context context) {
        this.mContext = context;
        this.mResults = results;
    }

    /**
     * Swaps the backing list reference only; RecyclerView shows the new rows after a notify call
     * on this adapter.
     */
    public void setDevices(ArrayList<ScanResult> devices) {
        this.mResults = devices;
    }


    @Override
    public ScannerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        return new ScannerHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(ScannerHolder holder, int position) {
        ScanResult result = mResults.get(position);
        // Read on every bind from the manager's current onConnected value; a null device means
        // nothing is connected, so every row shows its signal strength.
        BluetoothDevice connectedDevice = BleDeviceManager.getInstance(this.mContext).onConnected.getValue().get();
        boolean connected = connectedDevice!=null && result.getBleDevice().getMacAddress().equals(connectedDevice.getAddress());
        holder.bind(result,connected);
    }

    @Override
    public int getItemCount() {
        return mResults.size();
    }
}
