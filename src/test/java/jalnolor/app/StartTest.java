/*
 * Checks what building GPSTest does at start: it turns Bluetooth on, fills the "line number|device
 * id" string that GetPhone returns and sets the activity window to full screen.
 */
package jalnolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startTurnsBluetoothOnAndFillsPhone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Bluetooth is disabled first, so being enabled after construction can only come from
        // GPSTest.
        BluetoothAdapter.getDefaultAdapter().disable();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+15550100");
        shadowOf(tm).setDeviceId("356938035643809");
        new GPSTest(activity);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("+15550100|356938035643809", GPSTest.GetPhone());
        // A nonzero FLAG_FULLSCREEN bit in the window flags shows that the constructor switched
        // the window to full screen.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A phone that gives no device id: the Android ID stands in for it.
        shadowOf(tm).setDeviceId(null);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // A new GPSTest is built so the phone string is read again and picks up the Android ID in
        // place of the missing device id.
        new GPSTest(activity);
        assertEquals("+15550100|9774d56d682e549c", GPSTest.GetPhone());
    }
}
