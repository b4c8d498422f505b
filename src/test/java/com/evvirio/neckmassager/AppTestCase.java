package com.evvirio.neckmassager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.evvirio.neckmassager.activity.OperationActivity;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.communication.RxPublisher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import standin.Host;
import standin.MassagerDevice;

/**
 * Runs the app under Robolectric with the stand-in massager in range. Each test gets the app's
 * singletons afresh, as a new process would, since Robolectric makes a new Application per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String MAC = "C8:FD:19:00:00:01";
    protected Application app;
    protected MassagerDevice massager;
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void startPhone() {
        for (Class<?> singleton : new Class<?>[]{BleDeviceManager.class, BleDeviceTalk.class, RxPublisher.class}) {
            ReflectionHelpers.setStaticField(singleton, "sInstance", null);
        }
        // On a phone the main thread's clock is the one the app's timers read; here that is Robolectric's.
        Scheduler looper = AndroidSchedulers.from(Looper.getMainLooper());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> new Scheduler() {
            @Override
            public Worker createWorker() {
                Worker worker = looper.createWorker();
                return new Worker() {
                    @Override
                    public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
                        return worker.schedule(run, delay, unit);
                    }

                    @Override
                    public long now(TimeUnit unit) {
                        return unit.convert(SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
                    }

                    @Override
                    public void dispose() {
                        worker.dispose();
                    }

                    @Override
                    public boolean isDisposed() {
                        return worker.isDisposed();
                    }
                };
            }
        });
        app = RuntimeEnvironment.getApplication();
        Host.bluetoothOn(true);
        massager = new MassagerDevice(app, MAC, "APEX_BLE_0001", -58);
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : mControllers) {
            Lifecycle.State state = ((FragmentActivity) controller.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                controller.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                controller.stop();
            }
            if (state.isAtLeast(Lifecycle.State.CREATED)) {
                controller.destroy();
            }
        }
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        // The next test's application installs its crash handler as into a new process.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        Host.idle();
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    protected ActivityController<?> controller(Activity activity) {
        return mControllers.stream().filter(controller -> controller.get() == activity).findFirst().get();
    }

    /**
     * Opens the activity that the given one started last, checking its class, in Android's order:
     * the given one pauses, the new one is set up, then the given one stops (and goes if finishing).
     */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started from " + from, next != null);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        ActivityController<?> left = controller(from).pause();
        T started = launch(type, next);
        left.stop();
        if (from.isFinishing()) {
            left.destroy();
        }
        Host.idle();
        return started;
    }

    /** Goes back from one activity to the one below it, in Android's order. */
    protected void back(Activity from, Activity to) {
        from.finish();
        ActivityController<?> left = controller(from).pause();
        controller(to).restart().resume();
        left.stop().destroy();
        Host.idle();
    }

    /** From now on collects the errors that reach RxJava's global handler, which on a phone ends the app. */
    protected static List<Throwable> unhandledErrors() {
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        RxJavaPlugins.setErrorHandler(errors::add);
        return errors;
    }

    protected static Fragment screen(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Host.idle();
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Has the massager report its state, a second apart as the app takes them, until the condition holds. */
    protected void waitForReport(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            massager.push();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(
                com.afollestad.materialdialogs.R.id.md_text_message)).getText().toString();
    }

    /** Presses the confirm button of the dialog shown last. */
    protected static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_button_positive).performClick();
        Host.idle();
    }

    /** The commands that the massager received, as hex pairs such as "f2 01". */
    protected List<String> received() {
        List<String> commands = new ArrayList<>();
        synchronized (massager.received) {
            for (byte[] command : massager.received) {
                StringBuilder text = new StringBuilder();
                for (byte b : command) {
                    text.append(text.length() > 0 ? " " : "").append(String.format("%02x", b));
                }
                commands.add(text.toString());
            }
        }
        return commands;
    }

    /** Grants the scanner screen its permissions and has the massager answer its scan; the list. */
    protected RecyclerView listTheMassager(ScannerActivity scanner) {
        Host.grantRequestedPermissions(scanner);
        assertTrue(massager.advertise());
        RecyclerView list = scanner.findViewById(R.id.scanner_recycler_view);
        waitFor("the massager's row", () -> list.getChildCount() == 1);
        return list;
    }

    /**
     * Scans from the scanner screen, taps the massager's row and opens the operation screen it starts;
     * returns once the saved mute setting has reached the massager, with its log of commands cleared.
     */
    protected Activity connect() {
        ScannerActivity scanner = launch(ScannerActivity.class);
        listTheMassager(scanner).getChildAt(0).performClick();
        waitFor("the connection", () -> scanner.isFinishing());
        Activity operation = follow(scanner, OperationActivity.class);
        waitFor("the saved mute", () -> received().contains("f8 01"));
        massager.received.clear();
        return operation;
    }
}
