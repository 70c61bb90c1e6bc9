/*
 * Plays a whole game session against Robolectric's phone and prints each plug-in result. It builds
 * GPSTest on an activity, bonds a named receiver and connects through SetAdress. It then feeds
 * stubs/receiver.nmea into the reader's socket and prints every getter. Finally it sends one
 * command and unpairs.
 */
package jalnolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the game's part under Robolectric. It creates GPSTest with its activity, pairs the
 * stand-in receiver, plays stubs/receiver.nmea into its socket and prints what the plug-in reports.
 * Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new GPSTest(activity);

        BluetoothDevice receiver = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1B:DC:0F:10:20");
        shadowOf(receiver).setName("GPS Receiver");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(receiver));
        System.out.println("GetAllMacs: " + GPSTest.GetAllMacs());
        System.out.println("SetAdress: " + GPSTest.SetAdress(receiver.getAddress(), "0000", receiver.getName()));

        // SetAdress starts the reader thread asynchronously, so its socket can be reached only
        // once Instance is set.
        while (BtGpsThread.Instance == null)
            Thread.sleep(10);
        // The input stream is taken before feeding so that available() can tell when the reader
        // has consumed every byte.
        InputStream fromReceiver = BtGpsThread.Instance.mmSocket.getInputStream();
        shadowOf(BtGpsThread.Instance.mmSocket).getInputStreamFeeder().write(Files.readAllBytes(Paths.get("stubs/receiver.nmea")));
        // Waits until the plug-in reports "true" and no unread bytes remain; the extra 100 ms
        // gives the last bytes read time to be parsed.
        while (!GPSTest.getConnected().equals("true") || fromReceiver.available() > 0)
            Thread.sleep(10);
        Thread.sleep(100);

        GPSLocation location = GPSTest.getLocation();
        System.out.println("getLocation: latitude " + location.Latitude + ", longitude " + location.Longitude
                + ", quality " + location.Quality + ", HDOP " + location.HDOP);
        System.out.println("getSattelites: " + GPSTest.getSattelites().SattelitesCount);
        System.out.println("GetAltitude: " + GPSTest.GetAltitude());
        System.out.println("GetDate: " + GPSTest.GetDate());
        System.out.println("getSpeed: " + GPSTest.getSpeed() + " km/h");
        System.out.println("getConnected: " + GPSTest.getConnected());
        System.out.println("GetDeviceName: " + GPSTest.GetDeviceName());
        // Each "\r" separator becomes a line break plus nine spaces, which lines every sentence up
        // under the first one after the "GetNMEA: " label.
        System.out.println("GetNMEA: " + GPSTest.GetNMEA().trim().replace("\r", "\n         "));

        GPSTest.SendData("$PMTK220,1000*1F");
        InputStream sink = shadowOf(BtGpsThread.Instance.mmSocket).getOutputStreamSink();
        // The sink holds what SendData wrote to the socket; available() sizes the buffer.
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        System.out.println("SendData reached the receiver: " + new String(sent));

        System.out.println("UnpairBt: " + GPSTest.UnpairBt());
        System.out.println("getConnected: " + GPSTest.getConnected());
    }
}
