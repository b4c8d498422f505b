/*
 * Checks the byte formats without a device: DeviceInfo parsed from report packets, the opcode and
 * value pairs that modes, heat and OperationData write, and the wrap-around of CommonUtil.cycle.
 * From the packets here, index 1 carries the battery, 2 charging, 3 mode, 4 strength, 5 heat, 6
 * lock, 7 refresh, 8 time and 9 touch.
 */
package com.evvirio.neckmassager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirio.neckmassager.model.DeviceInfo;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.model.OperationData;
import com.evvirio.neckmassager.util.CommonUtil;

import org.junit.Test;

/** The bytes that go to and come from the massager. */
public class ProtocolTest {

    @Test
    public void deviceInfoReadsShortFullAndSignedPackets() {
        // A six-byte packet: the fields past heat are missing and read as lock and refresh off,
        // time 0 and touch true.
        DeviceInfo brief = new DeviceInfo(new byte[]{0, 60, 1, 2, 9, 3});
        assertEquals(MassageMode.GUA_SHA, brief.getMode());
        assertEquals(HeatMode.HIGH, brief.getHeat());
        assertEquals(9, brief.getStrength());
        assertEquals(60, brief.getBattery());
        assertTrue(brief.isCharging());
        assertFalse(brief.isLockMode() || brief.isRefreshMode());
        assertEquals(0, brief.getTime());
        assertTrue(brief.isOnTouch());

        // Ten bytes fill every field. Mode byte 6 is STOP, charging byte 0 is false, lock and
        // refresh bytes of 1 are true, and touch byte 0 is false.
        DeviceInfo full = new DeviceInfo(new byte[]{0, 100, 0, 6, 18, 0, 1, 1, 15, 0});
        assertEquals(MassageMode.STOP, full.getMode());
        assertFalse(full.isCharging());
        assertTrue(full.isLockMode() && full.isRefreshMode());
        assertEquals(15, full.getTime());
        assertFalse(full.isOnTouch());

        // Bytes are read signed, so 200 is -56, 0xf0 is -16 and 130 is -126. Charging and lock
        // bytes of 2 count as false, mode 9 and heat 7 fall back to CUSTOM and NONE, and the
        // missing touch byte reads as true.
        DeviceInfo odd = new DeviceInfo(new byte[]{0, (byte) 200, 2, 9, (byte) 0xf0, 7, 2, 0, (byte) 130});
        assertEquals(-56, odd.getBattery());
        assertFalse(odd.isCharging() || odd.isLockMode());
        assertEquals(MassageMode.CUSTOM, odd.getMode());
        assertEquals(HeatMode.NONE, odd.getHeat());
        assertEquals(-16, odd.getStrength());
        assertEquals(-126, odd.getTime());
        assertTrue(odd.isOnTouch());
    }

    @Test
    public void modesAndHeatGoBothWays() {
        // getData is the opcode followed by the ordinal, and fromByte turns getByte back into the
        // same constant.
        for (MassageMode mode : MassageMode.values()) {
            assertEquals(mode, MassageMode.fromByte(mode.getByte()));
            assertArrayEquals(new byte[]{(byte) 0xf2, (byte) mode.ordinal()}, mode.getData());
        }
        // Unknown bytes fall back to CUSTOM for modes and NONE for heat.
        assertEquals(MassageMode.CUSTOM, MassageMode.fromByte((byte) 7));
        for (HeatMode heat : HeatMode.values()) {
            assertEquals(heat, HeatMode.fromByte(heat.getByte()));
            assertArrayEquals(new byte[]{(byte) 0xf4, (byte) heat.ordinal()}, heat.getData());
        }
        assertEquals(HeatMode.NONE, HeatMode.fromByte((byte) 4));
    }

    @Test
    public void operationDataWritesOneByteValues() {
        // Strength 300 does not fit in a byte and is written as its low byte, 300 - 256 = 44.
        OperationData data = new OperationData(300, MassageMode.MASSAGE, HeatMode.LOW, 15);
        assertArrayEquals(new byte[]{(byte) 0xf2, 4}, data.getModeData());
        assertArrayEquals(new byte[]{(byte) 0xf4, 1}, data.getHeatData());
        assertArrayEquals(new byte[]{(byte) 0xf3, 44}, data.getStrengthData());
        assertArrayEquals(new byte[]{(byte) 0xf7, 15}, data.getTimeData());
    }

    @Test
    public void cycleWrapsPastTheEnd() {
        // cycle steps to the next index and wraps: 4 of 5 gives 0, 1 gives 2, and a size of 0
        // gives -1.
        assertEquals(0, CommonUtil.cycle(4, 5));
        assertEquals(2, CommonUtil.cycle(1, 5));
        assertEquals(-1, CommonUtil.cycle(0, 0));
        // The array form returns the element after the given index, wrapping from the last to the
        // first, and null for an empty or null array.
        String[] items = {"a", "b", "c"};
        assertEquals("a", CommonUtil.cycle(items, 2));
        assertEquals("b", CommonUtil.cycle(items, 0));
        assertNull(CommonUtil.cycle(new String[0], 0));
        assertNull(CommonUtil.cycle((String[]) null, 0));
    }
}
