/*
 * Checks GPSTest's phone-side features on Robolectric's shadows: the phone GPS provider and its
 * NMEA feed, the location status dialog and popups. It also covers the settings shortcuts, the
 * home launcher, the screen and home locks, and the download-and-install update. setUp resets the
 * static location and NMEA buffer and builds a fresh GPSTest. Dialogs and broadcasts take effect
 * only once the main looper is idled. Each action is observed through the Intent that the shadow
 * activity records as started.
 */
package jalnolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The phone's GPS, the status check, popups, settings, launcher, locks and update, through GPSTest as the
 * game calls it, on Robolectric's phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    private Activity activity;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static state from earlier tests is cleared so a stored fix or NMEA text cannot satisfy
        // this test's assertions.
        BtGpsThread.Instance = null;
        GPSTest.currentLocation = null;
        GPSTest.nmeaMonentString = "";
        new GPSTest(activity);
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Runs work queued on the main looper, where location callbacks, broadcasts and button clicks
     * are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the latest dialog shows the given message and positive label, presses that
     * button and returns the activity it started, or null if it started none.
     */
    private Intent clickPositive(String message, String yes) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        assertEquals(yes, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void innerGpsPassesFixesAndNmea() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the GPS provider enabled, StartInnerGPS answers "Test" and shows no dialog, which
        // the last assertion confirms.
        assertEquals("Test", GPSTest.StartInnerGPS("GPS is off", "Yes", "No"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.7);
        fix.setLongitude(51.4);
        fix.setSpeed(3.5f);
        // The fix and the NMEA message are queued for the listeners GPSTest registered, and idle()
        // delivers them.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA,1*00", 1L);
        idle();

        assertEquals(35.7, GPSTest.getLocation().Latitude, 1e-9);
        assertEquals(51.4, GPSTest.getLocation().Longitude, 1e-9);
        // The phone speed comes back as given, 3.5, with no unit conversion, unlike the km/h speed
        // of the Bluetooth path.
        assertEquals("3.5", GPSTest.getSpeed());
        // GetNMEAMonent hands over the latest sentence once; a second call returns "".
        assertEquals("$GPGGA,1*00", GPSTest.GetNMEAMonent());
        assertEquals("", GPSTest.GetNMEAMonent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void innerGpsWithLocationOffAsksToOpenSettings() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both the GPS and the network provider off, isLocationServiceEnabled reports false,
        // and StartInnerGPS then shows a dialog with the caller's texts whose positive button
        // opens location settings.
        assertFalse(GPSTest.isLocationServiceEnabled());
        GPSTest.StartInnerGPS("Turn on location", "Open", "Later");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, clickPositive("Turn on location", "Open").getAction());
    }

    @Test
    public void statusCheckOffersLocationSettingsOnlyWhenGpsIsOff() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // statusCheck looks at the GPS provider: while it is enabled no dialog appears; once it is
        // disabled the dialog uses its own fixed texts, and "Yes" opens location settings.
        GPSTest.Instance.statusCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GPSTest.Instance.statusCheck();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, clickPositive("GPS is off. Turn it on?", "Yes").getAction());
    }

    @Test
    public void popupsShowTheTextAndTheButton() {
        // ShowPopup answers "Test" and leaves a showing dialog with the given message and button
        // label.
        assertEquals("Test", GPSTest.ShowPopup("Saved", "OK"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saved", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        GPSTest.ShowOriginalText("Original", "Close");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Original", shadowOf(dialog).getMessage());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    @Test
    public void settingsShortcutsStartTheirScreens() {
        // Each shortcut starts its Settings screen at once; getNextStartedActivity consumes one
        // Intent per call, so each check must follow its own call.
        GPSTest.OpenWifi();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        GPSTest.OpenSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        GPSTest.OpenNetwork();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        GPSTest.OpenSound();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * The launcher prompt and CloseApp both end by starting an ACTION_MAIN Intent with
     * CATEGORY_HOME.
     */
    private static void assertHome(Intent intent) {
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void launcherIsDefaultPromptedAndClosed() {
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = activity.getPackageManager();
        // A preferred home activity from another package makes isMyLauncherDefault false; adding
        // jalnolor.app.Home of this package makes it true.
        pm.addPreferredActivity(home, 0, null, new ComponentName("other.launcher", "other.launcher.Home"));
        assertFalse(GPSTest.isMyLauncherDefault());
        pm.addPreferredActivity(home, 0, null, new ComponentName(activity, "jalnolor.app.Home"));
        assertTrue(GPSTest.isMyLauncherDefault());

        GPSTest.OpenLauncherPrompt();
        assertHome(shadowOf(activity).getNextStartedActivity());

        // CloseApp clears this package's home preference, finishes the activity and starts the
        // home screen.
        GPSTest.CloseApp();
        assertFalse(GPSTest.isMyLauncherDefault());
        assertTrue(activity.isFinishing());
        assertHome(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lockScreenAsksForAdminThenLocks() {
        ComponentName admin = new ComponentName(activity, DeviceAdminReceiver.class);
        // Without an active device admin, LockScreen only asks for DeviceAdminReceiver to be made
        // admin; once that admin is active, the second call locks the keyguard.
        GPSTest.LockScreen();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        shadowOf((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        GPSTest.LockScreen();
        assertTrue(((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void homeIsHeldWhileLocked() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // LockHome and UnLockHome move the task into and out of lock-task mode, which
        // ActivityManager reads back.
        GPSTest.LockHome();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        GPSTest.UnLockHome();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
    }

    /** Robolectric's download cursor has no media type; this answers the apk type. */
    @Implements(DownloadManager.class)
    public static class ApkDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return "application/vnd.android.package-archive";
        }
    }

    /**
     * Registers archive info with the given signature at the APK's download path and runs
     * TryUpdate. It checks that one request was queued with the URL and that path, then broadcasts
     * its completion. The new request's id equals the request count before the call.
     */
    private long tryUpdate(String signature) {
        String apk = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/JalnoLor.apk";
        PackageInfo archive = new PackageInfo();
        archive.packageName = "jalnolor.app";
        archive.signatures = new Signature[]{new Signature(signature)};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk, archive);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        int before = shadowOf(dm).getRequestCount();
        GPSTest.TryUpdate("http://localhost:8080/JalnoLor.apk");
        assertEquals(before + 1, shadowOf(dm).getRequestCount());
        long id = before;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(Uri.parse("http://localhost:8080/JalnoLor.apk"), shadowOf(request).getUri());
        assertEquals(Uri.parse("file://" + apk), shadowOf(request).getDestination());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        return id;
    }

    @Test
    @Config(shadows = ApkDownloadManager.class)
    public void updateInstallsOnlyAnApkWithThisSignature() {
        // The installed package's signature is set so that the downloaded archive is compared
        // against it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("jalnolor.app").signatures =
                new Signature[]{new Signature("0a0b")};
        // A different signature leads to no install Intent.
        tryUpdate("0c0d");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the matching signature, an ACTION_VIEW Intent opens the downloaded APK with the
        // package-archive type.
        tryUpdate("0a0b");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().toString().endsWith("/Download/JalnoLor.apk"));
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
