/*
 * Checks three utilities on their own. Settings saved through AppUtil must read back.
 * CrashCatchUtil must write a text crash report to external storage and then pass the error on to
 * the previous default handler. ImageLabelButton must size, place and recolour its compound
 * drawable as it is selected and pressed. The crash test swaps the JVM-wide default handler and
 * restores it in finally, because other tests read that handler.
 */
package com.evvirio.neckmassager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evvirio.neckmassager.activity.EntranceActivity;
import com.evvirio.neckmassager.util.AppUtil;
import com.evvirio.neckmassager.util.CrashCatchUtil;
import com.evvirio.neckmassager.view.ImageLabelButton;
import com.mikepenz.iconics.IconicsDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class UtilTest extends AppTestCase {

    @Test
    public void settingsAreSavedAndReadBack() {
        // With nothing saved yet, the MAC reads back as null and mute as false.
        assertNull(AppUtil.getLastDeviceMac(app));
        assertFalse(AppUtil.getMute(app));
        AppUtil.setLastDeviceMac(app, MAC);
        AppUtil.setMute(app, true);
        assertEquals(MAC, AppUtil.getLastDeviceMac(app));
        assertTrue(AppUtil.getMute(app));
    }

    @Test
    public void aCrashIsReportedThenHandedOn() throws Exception {
        // Kept so it can be put back in finally. The default handler is global to the JVM, and
        // ScreensTest expects CrashCatchUtil to be it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Set before init so that this lambda is the handler CrashCatchUtil hands the error on to,
        // letting the test catch the exact throwable.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.set(error));
        // Without mounted external storage there is nowhere to write the report.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            CrashCatchUtil.getInstance().init(app);
            RuntimeException crash = new RuntimeException("massager crash");
            // Called directly rather than thrown, so the test thread survives the crash.
            CrashCatchUtil.getInstance().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn.get());
            // PATH is private and is read by reflection. A count of exactly one holds only if the
            // folder held no report before, which the delete below keeps true for the next run.
            File[] reports = new File(ReflectionHelpers.<String>getStaticField(CrashCatchUtil.class, "PATH")).listFiles();
            assertEquals(1, reports.length);
            assertTrue(reports[0].getName().endsWith(".txt"));
            // Phones' external storage (FAT, exFAT) takes no colon in a name.
            assertFalse(reports[0].getName().contains(":"));
            assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("massager crash"));
            reports[0].delete();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void imageLabelButtonSizesPlacesAndRecoloursItsIcon() {
        Activity activity = launch(EntranceActivity.class);
        View controls = LayoutInflater.from(activity).inflate(R.layout.operation_controls, null);
        ImageLabelButton lock = controls.findViewById(R.id.elder_lock_button);
        // Index 1 of the compound drawables is the top one, in the order left, top, right, bottom.
        IconicsDrawable open = (IconicsDrawable) lock.getCompoundDrawables()[1];
        // 32 dp in pixels, for example 32 at density 1.0 or 48 at density 1.5.
        int size = Math.round(32 * activity.getResources().getDisplayMetrics().density);
        assertEquals(new Rect(0, 0, size, size), open.getBounds());
        assertEquals("gmd_lock_open", open.getIcon().getName());
        assertEquals(ContextCompat.getColor(activity, R.color.textNormal), open.getColor());

        // Selecting swaps in a different drawable, a closed lock in the accent colour, and
        // deselecting swaps the open lock back.
        lock.setSelected(true);
        IconicsDrawable closed = (IconicsDrawable) lock.getCompoundDrawables()[1];
        assertEquals("gmd_lock", closed.getIcon().getName());
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), closed.getColor());
        lock.setSelected(false);
        assertEquals("gmd_lock_open", ((IconicsDrawable) lock.getCompoundDrawables()[1]).getIcon().getName());

        long time = SystemClock.uptimeMillis();
        // An ACTION_DOWN and a move inside the view leave it pressed, so the tint read by tint()
        // turns accent. ACTION_UP ends the press and brings back textNormal.
        lock.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        lock.onTouchEvent(MotionEvent.obtain(time, time + 5, MotionEvent.ACTION_MOVE, 1, 1, 0));
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), tint(lock));
        lock.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(ContextCompat.getColor(activity, R.color.textNormal), tint(lock));
        // Once the button is selected, the tint stays accent after the press ends.
        lock.setSelected(true);
        lock.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_DOWN, 1, 1, 0));
        lock.onTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), tint(lock));

        // Built from attributes alone: drawablePosition 2 moves the drawableTop image into the
        // right slot, and drawableWidth makes it 20 px wide.
        ImageLabelButton plain = new ImageLabelButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.drawableTop, "@drawable/plus")
                .addAttribute(R.attr.drawableWidth, "20px")
                .addAttribute(R.attr.drawablePosition, "2")
                .build());
        Drawable right = plain.getCompoundDrawables()[2];
        assertNull(plain.getCompoundDrawables()[1]);
        assertEquals(new Rect(0, 0, 20, 10), right.getBounds());
        plain.setSelected(true);
        // Selecting leaves this drawable as the very same object, whereas the lock icon's drawable
        // is replaced.
        assertSame(right, plain.getCompoundDrawables()[2]);
        assertNotSame(open, closed);
    }

    /**
     * Reads the top drawable's private tint field by reflection and returns its default colour,
     * the one used when no state in the list matches.
     */
    private static int tint(ImageLabelButton button) {
        return ReflectionHelpers.<ColorStateList>getField(button.getCompoundDrawables()[1], "tint").getDefaultColor();
    }
}
