/*
 * Timers are run by advancing the main looper's clock with pass(), and each test reads the
 * commands the massager received as hex pairs. The cases cover picker positions and battery icons,
 * the countdown and its shutdown five seconds before the end, writes the massager refuses, the
 * commands sent for refresh and lock, and what happens with no link at all.
 */
package com.evvirio.neckmassager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.evvirio.neckmassager.activity.EntranceActivity;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.model.Operation;
import com.evvirio.neckmassager.util.UI;
import com.evvirio.neckmassager.viewModel.OperationViewModel;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.observers.TestObserver;
import standin.Host;

/** OperationViewModel's and Operation's rules, on a link made straight through BleDeviceManager. */
public class OperationRulesTest extends AppTestCase {

    /**
     * Returns only once onIsConnected is true, so commands sent afterwards reach the massager.
     */
    private void connectDirectly() {
        BleDeviceManager manager = BleDeviceManager.getInstance(app);
        manager.connect(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(MAC));
        waitFor("the link", manager.onIsConnected::getValue);
    }

    /**
     * Moves the main looper's clock forward, running every task due in that time; this is how the
     * countdown's timers fire here.
     */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void pickerPositionsAndBatteryIcons() {
        // The icons come from the theme, as the operation screen's activity has it.
        Activity themed = launch(EntranceActivity.class);
        // Strength 1 and time 5 come back as picker indices 1 and 4, while setTime(9) reads back
        // as index 9.
        OperationViewModel model = new OperationViewModel(themed, MassageMode.CUSTOM, HeatMode.NONE, 1, 5);
        assertEquals(0, model.getModeIndex());
        assertEquals(0, model.getHeatIndex());
        assertEquals(1, model.getStrengthIndex());
        assertEquals(4, model.getTimeIndex());
        model.setTime(9);
        assertEquals(9, model.getTimeIndex());
        // Mode picker index 4 is MASSAGE, whose byte is also 4 in ProtocolTest.
        model.setMode(4);
        assertEquals(MassageMode.MASSAGE, model.getMode());
        // Pairs sit on each side of every step. 87 and above shows the full icon, 75 to 86 the 80
        // icon, 50 to 74 the 60, 25 to 49 the 40, 1 to 24 the 20, and 0 or less the empty one. -56
        // is what a battery byte of 200 reads as.
        int[][] icons = {{87, R.drawable.battery_100}, {86, R.drawable.battery_80}, {75, R.drawable.battery_80},
                {74, R.drawable.battery_60}, {50, R.drawable.battery_60}, {49, R.drawable.battery_40},
                {25, R.drawable.battery_40}, {24, R.drawable.battery_20}, {1, R.drawable.battery_20},
                {0, R.drawable.battery_0}, {-56, R.drawable.battery_0}};
        for (int[] icon : icons) {
            // sameAs compares the two bitmaps' pixels.
            assertTrue("battery " + icon[0], model.getBatteryImage(themed, icon[0]).sameAs(UI.readBitmap(app, icon[1])));
        }
    }

    @Test
    public void countdownShutsDownFiveSecondsBeforeTheEnd() {
        connectDirectly();
        OperationViewModel model = new OperationViewModel(app, MassageMode.CUSTOM, HeatMode.NONE, 1, 5);
        TestObserver<String> left = model.onLeftTime.test();
        model.start();
        waitFor("the start", BleDeviceTalk.getInstance(app).onPlaying::getValue);
        // Five minutes are 300 seconds; after 130 of them, the label shows the 170 left as 02 :
        // 50.
        pass(130);
        left.assertValueAt(left.valueCount() - 1, "02 : 50");
        // Less time than has passed shows no time left, and the next second shuts down.
        model.setTime(0);
        waitFor("the new time", () -> left.values().get(left.valueCount() - 1).equals("00 : 00"));
        // Cleared so the check below sees only the shutdown's commands: f2 06 switches the mode to
        // STOP, then f1 05 follows.
        massager.received.clear();
        pass(1);
        waitFor("the shutdown", () -> received().equals(Arrays.asList("f2 06", "f1 05")));
    }

    @Test
    public void shutdownComesAtFiftyFiveSecondsOfAMinute() {
        connectDirectly();
        Operation operation = new Operation(app, MassageMode.CUSTOM, HeatMode.NONE, 1, 1);
        operation.start();
        waitFor("the start", BleDeviceTalk.getInstance(app).onPlaying::getValue);
        // A one-minute operation shuts down five seconds early: at 54 seconds nothing has been
        // sent, and the next second sends it.
        pass(54);
        assertFalse(received().contains("f1 05"));
        pass(1);
        waitFor("the shutdown", () -> received().contains("f1 05"));
    }

    @Test
    public void refusedWritesAreLoggedNotThrown() {
        // Collects what reaches RxJava's global handler; the test ends by requiring this list to
        // be empty.
        List<Throwable> unhandled = unhandledErrors();
        connectDirectly();
        BleDeviceTalk talk = BleDeviceTalk.getInstance(app);
        Operation operation = new Operation(app, MassageMode.CUSTOM, HeatMode.NONE, 1, 1);
        operation.setRefresh(true).subscribe();
        waitFor("the refresh", talk.onRefreshChanged::getValue);
        // A new time first turns refresh off and restarts the massage.
        massager.refused.addAll(Arrays.asList(0xf6, 0xf2, 0xf7));
        operation.setTime(3);
        // Seeing f7 03 shows the sequence went on past the refused writes.
        waitFor("the refused time", () -> received().contains("f7 03"));
        massager.refused.clear();
        operation.start();
        waitFor("the start", talk.onPlaying::getValue);
        // The stop and the shutdown at the end of the countdown.
        massager.refused.addAll(Arrays.asList(0xf2, 0xf1));
        pass(55);
        waitFor("the refused shutdown", () -> received().contains("f1 05"));
        // Runs anything still queued, so an error raised late would reach the list before it is
        // checked.
        Host.idle();
        assertEquals(Collections.emptyList(), unhandled);
    }

    @Test
    public void refreshStartsOrStopsTheMassageAndLockIsSentOnlyWhenAsked() {
        connectDirectly();
        Operation operation = new Operation(app, MassageMode.KNOCK, HeatMode.MIDDLE, 3, 10);
        operation.setRefresh(true).subscribe();
        // KNOCK, MIDDLE, strength 3 and time 10 give five commands. First f6 01 turns refresh on,
        // then come the mode f2 01, the heat f4 02, the strength f3 03 and the time f7 0a, which
        // is 10 in hex.
        waitFor("the refresh", () -> received().size() == 5);
        assertEquals(Arrays.asList("f6 01", "f2 01", "f4 02", "f3 03", "f7 0a"), received());
        massager.received.clear();
        operation.setRefresh(false).subscribe();
        // Turning refresh off sends f6 00 and then the STOP mode f2 06.
        waitFor("the refresh off", () -> received().equals(Arrays.asList("f6 00", "f2 06")));

        BleDeviceTalk talk = BleDeviceTalk.getInstance(app);
        // With false as its second argument, setLock changes the lock flag in BleDeviceTalk but
        // sends no f5 command; the next call sends f5 01.
        operation.setLock(true, false).subscribe();
        assertTrue(talk.onLockChanged.getValue());
        operation.setLock(true, true).subscribe();
        waitFor("the lock", () -> received().contains("f5 01"));
    }

    @Test
    public void withoutALinkNothingIsSent() {
        // Nothing connects here, so every call below runs without a link.
        Operation operation = new Operation(app, MassageMode.CUSTOM, HeatMode.NONE, 1, 5);
        // setLock still emits true and sets the flag, setStrength is kept on the Operation,
        // refresh emits false, and reconnect emits an empty device. None of it reaches the
        // massager.
        operation.setLock(true, true).test().assertValue(true);
        assertTrue(BleDeviceTalk.getInstance(app).onLockChanged.getValue());
        operation.setStrength(9);
        assertEquals(9, operation.getStrength());
        BleDeviceTalk.getInstance(app).setRefresh(true).test().assertValue(false);
        operation.reconnect().test().assertValue(device -> device.isEmpty());
        assertTrue(massager.received.isEmpty());
    }
}
