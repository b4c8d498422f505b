package com.evvirio.neckmassager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evvirio.neckmassager.AppTestCase;
import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.util.UI;
import com.evvirio.neckmassager.view.WheelView;
import com.techdew.lib.HorizontalWheel.HorizontalView;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.Before;
import org.junit.Test;

/** The operation screen of a build whose application theme is not Aoxim. */
public class OperationScreenTest extends AppTestCase {

    /**
     * Runs before each test and so before connect() launches the screen, replacing the theme
     * recorded in the package info with AppTheme.
     */
    @Before
    public void otherBuild() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.theme =
                R.style.AppTheme;
    }

    private Activity connected() {
        Activity operation = connect();
        assertFalse(screen(operation) instanceof AoximOperationFragment);
        return operation;
    }

    /**
     * A down, one move and an up spread over 100 ms, dispatched through the view so its touch
     * handling sees a real drag.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void carouselWheelsAndHeatButtonsAreWrittenToTheMassager() {
        Activity operation = connected();
        DiscreteScrollView modes = operation.findViewById(R.id.mode_picker);
        assertEquals(6, modes.getAdapter().getItemCount());
        // Position 1 is mode 1, written as f2 01.
        modes.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor("the mode", () -> received().contains("f2 01"));

        HorizontalView heat = operation.findViewById(R.id.heat_picker);
        assertEquals(4, heat.getChildCount());
        // Dragging leftward from 90% to 40% of the wheel's width moves it on to item 2, written as
        // f4 02.
        drag(heat, heat.getWidth() * 0.9f, 10, heat.getWidth() * 0.4f, 10);
        assertEquals(2, heat.getCurrentItem());
        waitFor("the heat from the wheel", () -> received().contains("f4 02"));
        // The heat buttons write the same command, here heat 3 as f4 03.
        operation.findViewById(R.id.heat_btn_3).performClick();
        waitFor("the heat from the button", () -> received().contains("f4 03"));

        WheelView<?> time = operation.findViewById(R.id.time_picker);
        // A long upward drag lands on position 14. Time goes out as position plus one, so 15
        // minutes is written as f7 0f.
        drag(time, 10, time.getHeight() / 2f, 10, -5000);
        assertEquals(14, time.getSelectedItemPosition());
        waitFor("the time", () -> received().contains("f7 0f"));
        WheelView<?> strength = operation.findViewById(R.id.strength_picker);
        // Dragging down by forty heights runs the wheel back to position 0, written as strength 0
        // (f3 00).
        drag(strength, 10, strength.getHeight() / 2f, 10, strength.getHeight() * 40f);
        waitFor("the strength", () -> received().contains("f3 00"));
    }

    @Test
    public void theMassagersReportsMoveIconsAndControls() {
        Activity operation = connected();
        // These fields reach the app only in the device's next INFO packet, which infoPacket
        // builds from them.
        massager.battery = 30;
        massager.onNeck = false;
        massager.heat = 2;
        massager.strength = 7;
        massager.time = 10;
        massager.mode = 3;
        HorizontalView heat = operation.findViewById(R.id.heat_picker);
        waitForReport("the heat", () -> heat.getCurrentItem() == 2);
        // A reported heat of 2 moves the wheel and also selects heat_btn_2.
        assertTrue(operation.findViewById(R.id.heat_btn_2).isSelected());
        DiscreteScrollView modes = operation.findViewById(R.id.mode_picker);
        assertEquals(3, ((OperationFragment.ModeAdapter) modes.getAdapter()).getCurrentIndex());
        // Strength maps straight to its position, 7 to 7, while a time of 10 shows at position 9,
        // one lower.
        assertEquals(7, ((WheelView<?>) operation.findViewById(R.id.strength_picker)).getSelectedItemPosition());
        assertEquals(9, ((WheelView<?>) operation.findViewById(R.id.time_picker)).getSelectedItemPosition());
        // A battery of 30 shows the battery_40 icon, and onNeck false shows device_off_neck.
        assertTrue(shows(operation, R.id.battery_image, R.drawable.battery_40));
        assertTrue(shows(operation, R.id.device_image, R.drawable.device_off_neck));
        // Once the link drops, the device icon turns to device_off and the battery icon to
        // battery_0.
        massager.dropLink();
        waitFor("the disconnected icon", () -> shows(operation, R.id.device_image, R.drawable.device_off));
        assertTrue(shows(operation, R.id.battery_image, R.drawable.battery_0));
    }

    /**
     * Returns false when the image holds no BitmapDrawable; otherwise sameAs compares its pixels
     * with the decoded resource.
     */
    private static boolean shows(Activity activity, int imageId, int drawableId) {
        ImageView image = activity.findViewById(imageId);
        return image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(UI.readBitmap(activity, drawableId));
    }
}
