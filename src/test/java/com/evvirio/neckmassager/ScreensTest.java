/*
 * Launches three of the app's activities under Robolectric and checks what each screen shows
 * before any massager is connected. The entrance shows its logo, button, icon font and crash
 * handler. The guide's intro text and image are driven by an RxJava timer running on a substituted
 * test clock. The Aoxim operation screen refuses to act without a connection. Each test reaches
 * its screen through launch() and screen().
 */
package com.evvirio.neckmassager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvirio.neckmassager.activity.EntranceActivity;
import com.evvirio.neckmassager.activity.GuideActivity;
import com.evvirio.neckmassager.activity.OperationActivity;
import com.evvirio.neckmassager.fragment.AoximOperationFragment;
import com.evvirio.neckmassager.fragment.EntranceFragment;
import com.evvirio.neckmassager.fragment.GuideFragment;
import com.evvirio.neckmassager.fragment.ScannerFragment;
import com.evvirio.neckmassager.util.CrashCatchUtil;
import com.evvirio.neckmassager.util.UI;
import com.mikepenz.iconics.Iconics;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.Host;

public class ScreensTest extends AppTestCase {

    @Test
    public void startShowsTheEntrance() {
        Activity entrance = launch(EntranceActivity.class);
        assertTrue(screen(entrance) instanceof EntranceFragment);
        assertTrue(entrance.findViewById(R.id.logo_image).isShown());
        assertTrue(entrance.findViewById(R.id.enter_button).isShown());
        // Passes only if an icon font holding gmd_lock has been registered with Iconics by the
        // time the entrance shows.
        assertTrue(Iconics.isIconExists("gmd_lock"));
        // The app's crash handler must already be the JVM-wide default when the first screen
        // shows.
        assertSame(CrashCatchUtil.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void guideChangesItsIntroEveryThreeSeconds() {
        TestScheduler clock = new TestScheduler();
        // Installed before the launch so the guide's timer is scheduled on this clock. Its time
        // then moves only through advanceTimeBy, never with real time.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Activity guide = launch(GuideActivity.class);
        assertTrue(screen(guide) instanceof GuideFragment);
        Fragment scanner = screen(guide).getChildFragmentManager().findFragmentById(R.id.scanner_container);
        assertTrue(scanner instanceof ScannerFragment);
        TextView text = guide.findViewById(R.id.intro_text);
        ImageView image = guide.findViewById(R.id.intro_image);
        assertEquals(guide.getString(R.string.intro_1), text.getText().toString());
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        // Host.idle sleeps 20 ms and then runs the main-looper tasks that the tick posted, which
        // is where the text and image change.
        Host.idle();
        assertEquals(guide.getString(R.string.intro_2), text.getText().toString());
        // sameAs compares pixels, so the image must be the product_intro2 bitmap and not merely
        // some bitmap.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(UI.readBitmap(guide, R.drawable.product_intro2)));
    }

    @Test
    public void aoximOperationScreenNeedsAConnection() {
        Activity operation = launch(OperationActivity.class);
        assertTrue(screen(operation) instanceof AoximOperationFragment);
        assertEquals(operation.getString(R.string.operation_title),
                ((TextView) operation.findViewById(R.id.action_bar_title)).getText().toString());
        // In this build the heat wheel is hidden and the heat buttons are not in the layout at
        // all.
        assertEquals(View.GONE, operation.findViewById(R.id.heat_picker).getVisibility());
        assertNull(operation.findViewById(R.id.heat_btn_1));
        assertTrue(operation.findViewById(R.id.custom_mode).isSelected());
        operation.findViewById(R.id.start_button).performClick();
        assertEquals(operation.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        operation.findViewById(R.id.refresh_button).performClick();
        operation.findViewById(R.id.elder_lock_button).performClick();
        // Three clicks give three toasts, so refresh and elder lock are answered with a toast too,
        // just as start was.
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
