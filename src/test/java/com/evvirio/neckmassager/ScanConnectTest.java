/*
 * Drives the scan and connect screens as a user would: from the entrance through the guide and the
 * scanner to the operation screen, with the massager advertising on demand. It checks the rows a
 * scan lists, pull-to-refresh, the dialogs that lead to location or Bluetooth settings, and the
 * toast after a failed connection. follow() and back() move the activities through their
 * lifecycles in Android's order.
 */
package com.evvirio.neckmassager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvirio.neckmassager.activity.EntranceActivity;
import com.evvirio.neckmassager.activity.GuideActivity;
import com.evvirio.neckmassager.activity.OperationActivity;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.fragment.AoximOperationFragment;
import com.evvirio.neckmassager.util.AppUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.Host;
import standin.MassagerDevice;

public class ScanConnectTest extends AppTestCase {

    @Test
    public void entersScansAndConnects() {
        // Mute is saved before any screen opens. After connecting, it reaches the massager as f8
        // 00, whereas connect(), without this setting, waits for f8 01.
        AppUtil.setMute(app, true);
        EntranceActivity entrance = launch(EntranceActivity.class);
        entrance.findViewById(R.id.enter_button).performClick();
        GuideActivity guide = follow(entrance, GuideActivity.class);
        // Grants what the guide has requested so far.
        Host.grantRequestedPermissions(guide);
        guide.findViewById(R.id.scan_button).performClick();
        ScannerActivity scanner = follow(guide, ScannerActivity.class);
        assertEquals(scanner.getString(R.string.scan_title),
                ((TextView) scanner.findViewById(R.id.action_bar_title)).getText().toString());
        RecyclerView scanned = listTheMassager(scanner);
        assertEquals("GD-M136_0001", ((TextView) scanned.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        // -58 is the signal strength the massager was built with in AppTestCase.
        assertEquals("-58", ((TextView) scanned.getChildAt(0).findViewById(R.id.device_signal)).getText().toString());
        // Back on the guide, whose own list shows the massager once it advertises again.
        back(scanner, guide);
        RecyclerView list = guide.findViewById(R.id.scanner_recycler_view);
        assertTrue(massager.advertise());
        waitFor("the guide's row", () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // A dialog shows while the connection is made and is gone once the guide finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the connection", guide::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The operation screen opens with AoximOperationFragment, and the massager's MAC is saved
        // as the last device.
        assertTrue(screen(follow(guide, OperationActivity.class)) instanceof AoximOperationFragment);
        assertEquals(MAC, AppUtil.getLastDeviceMac(app));
        assertTrue(massager.isConnected());
        waitFor("the saved mute", () -> received().contains("f8 00"));
    }

    @Test
    public void pullToRefreshScansUntilADeviceShows() {
        ScannerActivity scanner = launch(ScannerActivity.class);
        Host.grantRequestedPermissions(scanner);
        SwipeRefreshLayout swipe = scanner.findViewById(R.id.swipe_layout);
        // setRefreshing does not call the listener, so onRefresh is invoked through the private
        // field, as a user's pull would call it.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertTrue(massager.advertise());
        assertTrue(new MassagerDevice(app, "C8:FD:19:00:00:02", "APEX_BLE_0002", -70).advertise());
        // The refresh ends once a device shows, while the list goes on to hold both.
        waitFor("the end of the refresh", () -> !swipe.isRefreshing());
        RecyclerView list = scanner.findViewById(R.id.scanner_recycler_view);
        waitFor("both rows", () -> list.getChildCount() == 2);
        // Leaving the screen leaves nothing of its scans listening.
        controller(scanner).pause();
        assertFalse(BleDeviceManager.getInstance(app).onDiscoveries.hasObservers());
    }

    @Test
    public void locationOrBluetoothOffLeadsToItsSettings() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        String[][] cases = {{Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.getString(R.string.need_location_msg)},
                {Settings.ACTION_BLUETOOTH_SETTINGS, app.getString(R.string.need_open_bluetooth_msg)}};
        for (String[] off : cases) {
            // The first case turns location off with Bluetooth on; the second turns location on
            // with Bluetooth off.
            boolean locationOff = off == cases[0];
            shadowOf(location).setLocationEnabled(!locationOff);
            Host.bluetoothOn(locationOff);
            ScannerActivity scanner = launch(ScannerActivity.class);
            assertEquals(off[1], dialogMessage());
            confirm();
            // Confirming the dialog starts the matching settings screen for a result.
            assertEquals(off[0], shadowOf(scanner).getNextStartedActivityForResult().intent.getAction());
        }
    }

    @Test
    public void aFailedConnectionShowsAToast() {
        ScannerActivity scanner = launch(ScannerActivity.class);
        RecyclerView list = listTheMassager(scanner);
        // Connection delays then run only as this clock is advanced.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        massager.poweredOn = false;
        list.getChildAt(0).performClick();
        Host.idle();
        // 31 seconds on that clock let the failing attempt give up.
        clock.advanceTimeBy(31, TimeUnit.SECONDS);
        waitFor("the toast", () -> scanner.getString(R.string.fail_to_connect).equals(ShadowToast.getTextOfLatestToast()));
        // The dialog closes and the scanner stays open for another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(scanner.isFinishing());
    }
}
