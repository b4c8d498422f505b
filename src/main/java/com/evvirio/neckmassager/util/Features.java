/*
 * Checks the system settings that BLE scanning depends on: whether location is on, and whether the
 * Bluetooth adapter is enabled.
 */
package com.evvirio.neckmassager.util;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import androidx.annotation.NonNull;

public class Features {

   public static boolean isLocationEnabled(@NonNull Context context) {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // Either the GPS provider or the network provider being enabled is enough to count as on.
      return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
   }

   public static boolean isLocationSatisfied(@NonNull Context context) {
      // Below Lollipop this returns true without querying location at all.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? isLocationEnabled(context) : true;
   }

   public static boolean isBluetoothEnabled(@NonNull Context context) {
      BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      // Reports the enabled state of the device's default adapter.
      return bluetoothManager.getAdapter().isEnabled();
   }
}
