package com.evvirio.neckmassager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvirio.neckmassager.AppTestCase;
import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.util.AppUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.Host;

public class AoximOperationTest extends AppTestCase {

    @Test
    public void startWritesTheSettingsCountsDownAndStops() {
        // The massager starts at mode 6, strength 1, heat 0 and time 5.
        Activity operation = connect();
        operation.findViewById(R.id.start_button).performClick();
        waitFor("the start", () -> operation.findViewById(R.id.start_button).isSelected());
        // Starting stops first, then writes mode, heat, strength and time.
        assertEquals(Arrays.asList("f2 06", "f2 00", "f4 00", "f3 01", "f7 05"), received());
        // Time was written as 5 minutes, so one second of main-looper time leaves 04 : 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("04 : 59", ((TextView) operation.findViewById(R.id.left_time_text)).getText().toString());
        // Cleared so the wait below sees only the stop's write. Otherwise the start's own f2 06
        // would satisfy it at once.
        massager.received.clear();
        operation.findViewById(R.id.start_button).performClick();
        waitFor("the stop", () -> received().contains("f2 06"));
        assertFalse(operation.findViewById(R.id.start_button).isSelected());
    }

    @Test
    public void eachControlIsWrittenToTheMassager() {
        Activity operation = connect();
        operation.findViewById(R.id.knock_mode).performClick();
        // Knock mode is mode 1, written as f2 01.
        waitFor("the mode", () -> received().contains("f2 01"));
        assertTrue(operation.findViewById(R.id.knock_mode).isSelected());
        // Each click moves one step: strength goes from 1 to 2 (f3 02), and time goes from 5 to 6
        // (f7 06) and then back to 5 (f7 05).
        operation.findViewById(R.id.strength_add_button).performClick();
        waitFor("the strength", () -> received().contains("f3 02"));
        operation.findViewById(R.id.time_add_button).performClick();
        waitFor("the time", () -> received().contains("f7 06"));
        operation.findViewById(R.id.time_minus_button).performClick();
        waitFor("the time back", () -> received().contains("f7 05"));
    }

    @Test
    public void refreshWritesAndStartsTheMassage() {
        Activity operation = connect();
        operation.findViewById(R.id.refresh_button).performClick();
        // Refresh writes f6 01 together with the time, 5 minutes as f7 05.
        waitFor("the refresh", () -> received().contains("f6 01") && received().contains("f7 05"));
        waitFor("the refresh state", () -> operation.findViewById(R.id.refresh_button).isSelected());
    }

    @Test
    public void refusedWritesLeaveTheControlsAsTheyWere() {
        // Taken before connecting so it covers every write in the test. The last assert requires
        // it to stay empty even though writes are refused.
        List<Throwable> unhandled = unhandledErrors();
        // The saved mute goes out on connecting, and a new mode resets the strength.
        massager.refused.addAll(Arrays.asList(0xf8, 0xf3, 0xf6, 0xf1));
        Activity operation = connect();
        operation.findViewById(R.id.knock_mode).performClick();
        operation.findViewById(R.id.refresh_button).performClick();
        ((OperationFragment) screen(operation)).mPopup.getContentView().findViewById(R.id.mute_button).performClick();
        operation.findViewById(R.id.elder_lock_button).performClick();
        // Confirming the lock warning sends the lock, f5 01, which is accepted, and the shutdown,
        // f1 05, which is refused.
        confirm();
        // Refused commands still land in received, because the device records each write before it
        // checks refused. Of these five, only f5 01 is applied.
        waitFor("the refused writes", () -> received().containsAll(Arrays.asList("f3 01", "f6 01", "f8 00", "f5 01", "f1 05")));
        Host.idle();
        // f6 01 was refused and left unapplied, so the refresh button must not stay selected.
        assertFalse(operation.findViewById(R.id.refresh_button).isSelected());
        assertEquals(Collections.emptyList(), unhandled);
    }

    @Test
    public void elderLockShutsDownAndTheMaskUnlocks() {
        Activity operation = connect();
        operation.findViewById(R.id.elder_lock_button).performClick();
        assertEquals(operation.getString(R.string.lock_warn_msg), dialogMessage());
        confirm();
        // f5 01 locks the device and f1 05 powers it off. The device answers first, marks itself
        // off and drops the link a second later.
        waitFor("the lock and the shutdown", () -> received().contains("f5 01") && received().contains("f1 05"));
        waitFor("the restart alert", () -> dialogMessage().equals(operation.getString(R.string.restart_after_lock_msg)));
        // locked was set by the accepted f5 01, and the link is gone after the delayed drop.
        assertTrue(massager.locked);
        assertFalse(massager.isConnected());

        // Powered back on, because f1 05 left poweredOn false and advertise() returns false while
        // it is.
        massager.poweredOn = true;
        OperationFragment fragment = (OperationFragment) screen(operation);
        fragment.mPopup.getContentView().findViewById(R.id.reconnect_button).performClick();
        // advertise() waits up to ten seconds, 500 rounds of Host.idle, for the scan that the
        // reconnect button starts, then sends its advertisement to that scan.
        assertTrue(massager.advertise());
        waitFor("the reconnection", massager::isConnected);
        waitFor("the toast", () -> operation.getString(R.string.already_connected).equals(ShadowToast.getTextOfLatestToast()));
        View mask = operation.findViewById(R.id.lock_mask);
        // The device still holds locked as true, so its reports after reconnecting make the screen
        // show the lock mask.
        waitForReport("the lock mask", () -> mask.getVisibility() == View.VISIBLE);
        operation.findViewById(R.id.big_lock_button).performClick();
        assertEquals(operation.getString(R.string.unlock_warn_msg), dialogMessage());
        confirm();
        // Unlocking writes f5 00 and hides the mask.
        waitFor("the unlock", () -> received().contains("f5 00") && mask.getVisibility() == View.GONE);
    }

    @Test
    public void thePopupMutesScansAndShutsDown() {
        Activity operation = connect();
        OperationFragment fragment = (OperationFragment) screen(operation);
        View popup = fragment.mPopup.getContentView();
        TextView bottom = popup.findViewById(R.id.pop_bottom_text);
        assertEquals(operation.getString(R.string.already_connected), bottom.getText().toString());
        // Tapping the device image opens the popup.
        operation.findViewById(R.id.device_image).performClick();
        assertTrue(fragment.mPopup.isShowing());
        popup.findViewById(R.id.mute_button).performClick();
        // f8 00 means mute to the device, which sets muted when the value is 0. The choice is also
        // saved in the settings.
        waitFor("the mute", () -> received().contains("f8 00"));
        assertTrue(AppUtil.getMute(app));
        assertEquals(operation.getString(R.string.mute), ((TextView) popup.findViewById(R.id.mute_button)).getText().toString());

        popup.findViewById(R.id.scan_button).performClick();
        ScannerActivity scanner = follow(operation, ScannerActivity.class);
        // The scanner asks for permissions; Host grants the last request, delivers the result and
        // idles the main looper.
        Host.grantRequestedPermissions(scanner);
        RecyclerView list = scanner.findViewById(R.id.scanner_recycler_view);
        // The single row is the connected massager, and its signal field shows the connected text.
        waitFor("the connected row", () -> list.getChildCount() == 1);
        assertEquals(operation.getString(R.string.already_connected),
                ((TextView) list.getChildAt(0).findViewById(R.id.device_signal)).getText().toString());
        back(scanner, operation);

        popup.findViewById(R.id.shutdown_button).performClick();
        assertEquals(operation.getString(R.string.shutdown_warn_msg), dialogMessage());
        confirm();
        // Shutdown is f1 05, and the device drops the link a second after answering it.
        waitFor("the shutdown", () -> received().contains("f1 05") && !massager.isConnected());
        waitFor("the bottom text", () -> bottom.getText().toString().equals(operation.getString(R.string.disconnect_msg)));
    }

    @Test
    public void aDroppedLinkIsReconnectedEachTime() {
        Activity operation = connect();
        TextView bottom = ((OperationFragment) screen(operation)).mPopup.getContentView().findViewById(R.id.pop_bottom_text);
        // BleDeviceManager's own retries wait on this clock, so only the screen's reconnect brings the link back.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        // Two rounds, so the screen must reconnect again after a link it has already rebuilt once
        // drops.
        for (int drops = 1; drops <= 2; drops++) {
            // dropLink notifies a disconnection only while the link is connected.
            massager.dropLink();
            waitFor("the error", () -> bottom.getText().toString().equals(operation.getString(R.string.disconnect_error_msg)));
            // The device stays powered on here, so advertise() returns true once the screen's own
            // scan is running.
            assertTrue(massager.advertise());
            waitFor("the reconnection", () -> massager.isConnected()
                    && bottom.getText().toString().equals(operation.getString(R.string.already_connected)));
        }
    }
}
