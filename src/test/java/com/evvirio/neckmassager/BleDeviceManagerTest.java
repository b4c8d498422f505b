/*
 * Exercises BleDeviceManager directly, without any screen: discovery that merges adverts by MAC,
 * the retry after a failed connection, and the timeout of reconnect. The retry test drives its
 * delays with a TestScheduler in place of RxJava's computation scheduler.
 */
package com.evvirio.neckmassager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.evvirio.neckmassager.communication.BleDeviceManager;

import org.junit.Test;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.Host;
import standin.MassagerDevice;

public class BleDeviceManagerTest extends AppTestCase {

    @Test
    public void listsOneRowPerMac() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BleDeviceManager manager = BleDeviceManager.getInstance(app);
        MassagerDevice other = new MassagerDevice(app, "C8:FD:19:00:00:02", "APEX_BLE_0002", -70);
        manager.startDiscovery();
        assertTrue(massager.advertise());
        // Two adverts from the same device and one from another: the list holds one entry per MAC,
        // and a later advert from a known MAC adds no row.
        assertTrue(massager.advertise());
        assertTrue(other.advertise());
        waitFor("two rows", () -> manager.onDiscoveries.getValue().size() == 2);
        assertTrue(massager.advertise());
        assertEquals(2, manager.onDiscoveries.getValue().size());
    }

    @Test
    public void retriesOnceAfterEachConnectionError() {
        BleDeviceManager manager = BleDeviceManager.getInstance(app);
        BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(MAC);
        TestObserver<?> errors = manager.onDisconnectError.test();
        // Retry delays then run only when the test advances this clock, so each retry can be
        // counted.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // The massager refuses every connection until it is powered on again.
        massager.poweredOn = false;
        manager.connect(device);
        waitFor("the error", () -> errors.valueCount() == 1);
        // A second call takes the place of the first one's retries.
        manager.connect(device);
        waitFor("the second error", () -> errors.valueCount() == 2);
        // One second lets the single pending retry run. The idle and the exact count of three
        // check that no further retry fired with it.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        waitFor("the retry's error", () -> errors.valueCount() >= 3);
        Host.idle();
        assertEquals(3, errors.valueCount());
        massager.poweredOn = true;
        // The retry scheduled after the third error now finds the massager on.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        waitFor("the retry", manager.onIsConnected::getValue);
        assertTrue(massager.isConnected());
    }

    @Test
    public void reconnectGivesUpAfterItsTimeout() {
        // awaitDone allows five seconds for the one-second timeout to end the stream with
        // TimeoutException.
        BleDeviceManager.getInstance(app).reconnect(MAC, 1, TimeUnit.SECONDS).test()
                .awaitDone(5, TimeUnit.SECONDS).assertError(TimeoutException.class);
    }
}
