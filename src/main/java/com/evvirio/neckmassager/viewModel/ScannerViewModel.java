/*
 * Thin wrapper over the Scanner model for the scanning screen. startScan and stopScan control
 * scanning, getScanned returns the stream of scan result lists, and connect returns a Single
 * carrying the connected device. Each call goes straight to Scanner with no extra handling.
 */
package com.evvirio.neckmassager.viewModel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evvirio.neckmassager.model.Scanner;
import com.polidea.rxandroidble2.scan.ScanResult;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;

public class ScannerViewModel {

    private Scanner mScanner;

    private ArrayList<BluetoothDevice> mDevices = new ArrayList<>();

    public ScannerViewModel(Context context){
        mScanner=new Scanner(context);
    }

    public Observable<ArrayList<ScanResult>> getScanned(){
        return mScanner.getScanned();
    }

    public void startScan(){
        mScanner.startScan();
    }

    public void stopScan(){
        mScanner.stopScan();
    }

    public Single<BluetoothDevice> connect(BluetoothDevice device){
        return mScanner.connect(device);
    }
}
