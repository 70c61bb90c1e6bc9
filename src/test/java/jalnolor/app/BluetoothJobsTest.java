/*
 * Drives GPSTest's Bluetooth path from end to end against Robolectric's Bluetooth shadows, calling
 * the static GPSTest methods the way the game does. setUp resets the static state that GPSTest and
 * BtGpsThread share, then builds a GPSTest on a fresh activity. Sentences reach the code by being
 * written into the shadow socket's input feeder. The BtGpsThread reader consumes that feeder on
 * its own thread, so tests poll with waitFor before asserting. tearDown unpairs and joins any
 * reader so that no reading thread outlives its test.
 */
package jalnolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Paired receivers, reading, failed connects, sending, disconnecting, pairing and the mode, through GPSTest
 * as the game calls it; the receiver is Robolectric's socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    /**
     * Bluetooth address of the paired receiver; connect() and the name lookup both rely on it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * 4807.038,S is 48° 7.038' south, so 48 + 7.038/60 gives the asserted latitude -48.1173, and
     * 01131.000,W gives -(11 + 31/60) = -11.5167; the sentence also carries 08 satellites, HDOP
     * 0.9 and altitude 545.4.
     */
    private static final String GGA = "$GPGGA,123519.000,4807.038,S,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
    /**
     * RMC sentence with status A, speed 022.4 knots and date 230394; the speed is asserted as 22.4
     * × 1.852 = 41.485 km/h.
     */
    private static final String RMC = "$GPRMC,123519.000,A,4807.038,S,01131.000,W,022.4,084.4,230394,003.1,W*6A\r\n";

    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // GPSTest and BtGpsThread keep their state in static fields, so each field is reset before
        // a new GPSTest is built; otherwise a reader, fix or NMEA text left by one test would show
        // up in the next.
        BtGpsThread.Instance = null;
        BtGpsThread.hdop = 0;
        GPSTest.isConnected = false;
        GPSTest.Connected = false;
        GPSTest.isBtuetooth = true;
        GPSTest.currentLocation = null;
        GPSTest.nmeaString = "";
        GPSTest.textt = "";
        new GPSTest(activity);
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The reader is taken before UnpairBt so it can still be joined if that call clears
        // Instance; the 5 s join keeps a reading thread from running into the next test.
        BtGpsThread reader = BtGpsThread.Instance;
        GPSTest.UnpairBt();
        if (reader != null)
            reader.join(5000);
    }

    /**
     * Polls the condition up to 500 times, 10 ms apart (about 5 s), then asserts it once more, so
     * a condition that never comes true fails the test instead of passing on timeout.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private OutputStream connect(String pin) throws Exception {
        // SetAdress answers the string "true" when it accepts the address; the reader thread comes
        // afterwards, so connect() waits until BtGpsThread.Instance is published.
        assertEquals("true", GPSTest.SetAdress(ADDRESS, pin, "GpsMouse"));
        waitFor(() -> BtGpsThread.Instance != null);
        // Bytes written to the returned feeder are what the reader gets from its socket's input
        // stream.
        return shadowOf(BtGpsThread.Instance.mmSocket).getInputStreamFeeder();
    }

    private static BluetoothDevice named(BluetoothDevice device, String name) {
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void listsBondedDevicesAndFindsOneByName() {
        BluetoothDevice mouse = named(adapter.getRemoteDevice(ADDRESS), "GpsMouse");
        BluetoothDevice other = named(adapter.getRemoteDevice("66:77:88:99:AA:BB"), "Other");
        // The bonded set is a HashSet, so the order of GetAllMacs is not fixed; each
        // "name|address;" entry is checked with contains, and the total length then rules out any
        // extra text.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(mouse, other)));

        String macs = GPSTest.GetAllMacs();
        assertTrue(macs, macs.contains("GpsMouse|" + ADDRESS + ";"));
        assertTrue(macs, macs.contains("Other|66:77:88:99:AA:BB;"));
        assertEquals(("GpsMouse|" + ADDRESS + ";Other|66:77:88:99:AA:BB;").length(), macs.length());
        // Lower-case "gpsmouse" still finds "GpsMouse", so the name match ignores case; an unknown
        // name yields the empty string.
        assertEquals(ADDRESS, GPSTest.GetDeviceByName("gpsmouse"));
        assertEquals("", GPSTest.GetDeviceByName("missing"));
    }

    @Test
    public void readsGgaAndRmcFromTheReceiver() throws Exception {
        OutputStream receiver = connect("0000");
        // The leading "noise" bytes check that junk before the first '$' does not stop the
        // sentences after it from being parsed.
        receiver.write(("noise" + GGA + RMC).getBytes());
        waitFor(() -> GPSTest.currentLocation != null);

        assertTrue(BtGpsThread.Instance.mmSocket.isConnected());
        GPSLocation location = GPSTest.getLocation();
        assertEquals(-48.1173, location.Latitude, 1e-4);
        assertEquals(-11.5167, location.Longitude, 1e-4);
        assertEquals(4.5, location.Quality, 1e-4);
        assertEquals(0.9, location.HDOP, 1e-4);
        assertEquals(8, GPSTest.getSattelites().SattelitesCount);
        assertEquals("545.4", GPSTest.GetAltitude());
        assertEquals("230394 123519.000", GPSTest.GetDate());
        assertEquals(41.485, Float.parseFloat(GPSTest.getSpeed()), 1e-3);
        assertEquals("true", GPSTest.getConnected());
        assertEquals("GpsMouse", GPSTest.GetDeviceName());
        // GetNMEA returns each sentence trimmed of its line end and followed by "\r"; the second
        // call returns "" because reading empties the buffer.
        assertEquals(GGA.trim() + "\r" + RMC.trim() + "\r", GPSTest.GetNMEA());
        assertEquals("", GPSTest.GetNMEA());

        // GN talker sentences are read like GP ones: 5130.000,N is 51 + 30/60 = 51.5 and
        // 00007.500,E is 7.5/60 = 0.125.
        receiver.write("$GNGGA,090000.000,5130.000,N,00007.500,E,1,12,0.5,35.0,M,47.0,M,,*40\r\n".getBytes());
        receiver.write("$GNRMC,090000.000,A,5130.000,N,00007.500,E,000.0,000.0,010125,,,A*6B\r\n".getBytes());
        waitFor(() -> GPSTest.getLocation().Latitude > 0);
        assertEquals(51.5, GPSTest.getLocation().Latitude, 1e-4);
        assertEquals(0.125, GPSTest.getLocation().Longitude, 1e-4);
        assertEquals(12, GPSTest.getSattelites().SattelitesCount);
        assertEquals("35.0", GPSTest.GetAltitude());
        assertEquals("010125 090000.000", GPSTest.GetDate());

        // A receiver that loses its fix: the void RMC gives no position, the last fix stays.
        receiver.write("$GNRMC,090001.000,V,,,,,,,010125,,,N*5C\r\n".getBytes());
        receiver.write("$GNGGA,090001.000,,,,,0,00,99.99,,,,,,*40\r\n".getBytes());
        // The satellite count of 0 from the void GGA marks that the newer sentences were read; the
        // latitude check then shows that the earlier 51.5 fix was kept.
        waitFor(() -> GPSTest.getSattelites().SattelitesCount == 0);
        assertEquals(51.5, GPSTest.getLocation().Latitude, 1e-4);
    }

    @Test
    public void setAdressReturnsTheErrorOfABadAddress() {
        // A malformed address is not connected: SetAdress returns the error text in place of
        // "true".
        assertEquals("nope is not a valid Bluetooth address", GPSTest.SetAdress("nope", "0000", "GpsMouse"));
    }

    @Test
    public void failedConnectReachesGetText() throws Exception {
        // With the adapter disabled the connect fails on the reader's side, yet SetAdress has
        // already answered "true".
        adapter.disable();
        // Seeding textt with a non-null value makes the later null from GetText proof that the
        // failure path wrote it.
        GPSTest.textt = "not yet";
        assertEquals("true", GPSTest.SetAdress(ADDRESS, "0000", "GpsMouse"));
        // With Bluetooth off the socket's IOException carries no message.
        waitFor(() -> GPSTest.GetText() == null);
        // After a failed connect, no reader stays published in BtGpsThread.Instance.
        assertNull(BtGpsThread.Instance);
    }

    @Test
    public void sendDataReachesTheReceiver() throws Exception {
        connect("0000");
        GPSTest.SendData("$PMTK220,1000*1F");
        // The output-stream sink holds what was written to the socket; available() sizes the
        // buffer, and the exact match shows that SendData adds no line ending.
        InputStream sink = shadowOf(BtGpsThread.Instance.mmSocket).getOutputStreamSink();
        byte[] got = new byte[sink.available()];
        sink.read(got);
        assertEquals("$PMTK220,1000*1F", new String(got));
    }

    private void assertDisconnected() throws Exception {
        // Shared check of a full teardown: the reader ends within 5 s, its socket is closed,
        // getConnected reports "false" and the location is back at latitude 0.
        BtGpsThread reader = BtGpsThread.Instance;
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertFalse(reader.mmSocket.isConnected());
        assertEquals("false", GPSTest.getConnected());
        assertEquals(0, GPSTest.getLocation().Latitude, 0);
    }

    @Test
    public void unpairBtStopsReading() throws Exception {
        connect("0000").write(RMC.getBytes());
        waitFor(() -> GPSTest.currentLocation != null);
        assertEquals("Fine", GPSTest.UnpairBt());
        assertDisconnected();
    }

    @Test
    public void aclDisconnectedStopsReading() throws Exception {
        connect("0000").write(RMC.getBytes());
        waitFor(() -> GPSTest.currentLocation != null);
        // The broadcast reaches GPSTest's receiver only when the main looper is idled, so that
        // step must follow it.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertDisconnected();
    }

    /** A socket whose link drops once the receiver has sent one RMC sentence. */
    @Implements(BluetoothSocket.class)
    public static class DroppingSocket extends ShadowBluetoothSocket {
        @Implementation
        protected InputStream getInputStream() {
            return new FilterInputStream(new ByteArrayInputStream(RMC.getBytes())) {
                @Override
                public int available() throws IOException {
                    if (super.available() == 0)
                        throw new IOException("bt socket closed");
                    return super.available();
                }
            };
        }
    }

    @Test
    @Config(shadows = DroppingSocket.class)
    public void droppedLinkStopsReading() throws Exception {
        connect("0000");
        assertDisconnected();
    }

    @Test
    public void pairingSetsThePinGivenToSetAdress() throws Exception {
        connect("1234");
        BluetoothDevice requested = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // The pairing request names a device other than the connected one, and the receiver still
        // answers with the PIN given to SetAdress.
        activity.sendBroadcast(new Intent("android.bluetooth.device.action.PAIRING_REQUEST")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, requested));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("1234".getBytes(), shadowOf(requested).getPin());

        BluetoothDevice bonded = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        // The bond-state intent carries no device, yet the PIN lands on the adapter's only bonded
        // device.
        Intent bondState = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
        activity.sendBroadcast(bondState);
        shadowOf(Looper.getMainLooper()).idle();
        // A change straight from BOND_NONE to bonded sets no PIN; the next broadcast shows that a
        // change from BOND_BONDING does.
        assertNull(shadowOf(bonded).getPin());

        // putExtra on the same intent replaces the previous-state extra, so this value is the only
        // difference from the first broadcast.
        activity.sendBroadcast(bondState.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("1234".getBytes(), shadowOf(bonded).getPin());
    }

    @Test
    public void bluetoothFixesAreTakenOnlyInBluetoothMode() {
        Location fix = new Location("");
        fix.setLatitude(35.7);
        // With Bluetooth mode off, a fix passed to onLocationChangedd is ignored and the location
        // stays at latitude 0.
        GPSTest.isBtuetooth = false;
        GPSTest.Instance.onLocationChangedd(fix);
        assertEquals(0, GPSTest.getLocation().Latitude, 0);

        // ChangeMode answers "Changed"; afterwards the same fix is stored, so the call switched
        // away from the mode set just above.
        assertEquals("Changed", GPSTest.ChangeMode());
        GPSTest.Instance.onLocationChangedd(fix);
        assertEquals(35.7, GPSTest.getLocation().Latitude, 1e-9);
    }
}
