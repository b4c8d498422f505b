/*
 * The start of the app here: Robolectric plays the phone, as Android would it opens the activity
 * that the manifest names MAIN/LAUNCHER, with Bluetooth on and the stand-in massager in range, and
 * prints which screen shows. Run: mvn test -Dtest=AppStart
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evvirio.neckmassager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.bluetoothOn(true);
        MassagerDevice massager = new MassagerDevice(app, "C8:FD:19:00:00:01", "APEX_BLE_0001", -58);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Host.grantRequestedPermissions(activity);
        Fragment screen = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("Started " + activity.getClass().getSimpleName() + ", showing "
                + screen.getClass().getSimpleName() + " (" + activity.getTitle() + "); in range: "
                + massager.mac);
    }
}
