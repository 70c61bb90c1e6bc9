/*
 * Reads NMEA sentences from a Bluetooth serial GPS receiver on a background thread and passes the
 * parsed fix data to the GPSTest activity. run first opens an RFCOMM socket through tryConnect,
 * then reads one byte at a time into a buffer until a carriage return ends a sentence that starts
 * with '$'. GGA sentences update the shared static satellite count and HDOP, and RMC sentences
 * give date, position, speed and bearing, which are combined with the last HDOP into a Location.
 * The loop runs while GPSTest.Instance.isConnected stays true, and socketClose closes the socket
 * from outside.
 */
package jalnolor.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class BtGpsThread extends Thread {

    public BluetoothSocket mmSocket = null;
    private final BluetoothDevice mmDevice;
    private final UUID MY_UUID = UUID.fromString("FA87C0d1-AFAC-11DE-8A39-0800200C9A67");
    private InputStream inStream = null;
    private OutputStream mmOutStream = null;
    /**
     * Set only after a connection yields an input stream, so it stays as before when connecting
     * fails.
     */
    public static BtGpsThread Instance;
    public static int satViewCount = 0;
    public static int satUseCount = 0;
    /**
     * HDOP from the latest GGA sentence, reused for the accuracy of the next RMC fix.
     */
    public static float hdop =0;
    public static float altitude =0;
    private int tempNbStats = 0;
    private int nbOkSentences = 0;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy HHmmss.SSS");
    private GPSTest mActivity;

    /**
     * readError counts polls with no data since the last byte; at 50000 needToMinus clears, so
     * counting pauses until another byte arrives.
     */
    int readError = 0;
    boolean needToMinus = false;

    public BtGpsThread(BluetoothDevice device, GPSTest activity) {
        mActivity = activity;
        BluetoothAdapter.getDefaultAdapter();
        mmDevice = device;
    }

    private void tryConnect() {
        if (mmDevice != null) {
            try {
                // Looks up createRfcommSocket(int) by reflection and calls it for channel 1, so
                // the socket connects on a fixed RFCOMM channel.
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", int.class);
                mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                mmSocket.connect();
                // Repeats only while both streams are null, so the first non-null input stream
                // ends it.
                while (inStream == null && mmOutStream == null) {
                    inStream = mmSocket.getInputStream();
                }
                mmOutStream = mmSocket.getOutputStream();
            } catch (Exception ex) {
                // On failure the streams stay null, so run returns at once.
                GPSTest.Instance.onTextChanged(ex.getMessage());
            }
        }
    }

    /**
     * Converts NMEA ddmm.mmmm to decimal degrees: 4807.038 gives degrees 48 and minutes 7.038, and
     * 7.038/60 = 0.1173, which returns about 48.1173.
     */
    static float lonLatToDecimal(float coordinates) {
        float degrees = (float) Math.floor(coordinates / 100.0);
        float minutes = coordinates % 100;
        minutes = (float) (minutes / 60.0);
        return degrees + minutes;
    }

    /**
     * Writes the bytes one at a time in the platform default charset and does nothing before the
     * output stream exists.
     */
    public void SendData(String data) {
        byte[] dat = data.getBytes();
        if (mmOutStream != null) {
            try {
                for (int i = 0; i < dat.length; i++)
                    mmOutStream.write(dat[i]);
            } catch (Exception ex) {
                GPSTest.Instance.onTextChanged(ex.getMessage());
            }
        }
    }

    public void run() {

        tryConnect();

        if (inStream == null)
            return;

        Instance = this;

        byte[] buff = new byte[1024];

        int idx = 0;

        Location location = null;

        while (GPSTest.Instance.isConnected) {

            try {

                if (inStream != null) {
                    if (inStream.available() > 0) {
                        // Reads at most one byte into position idx, so a sentence end is seen as
                        // soon as its carriage return arrives.
                        int len = inStream.read(buff, idx, 1);
                        idx += len;
                        readError = 0;
                        needToMinus = true;
                    }
                    else
                    if (needToMinus) {
                        readError++;
                        if (readError >= 50000)
                        {
                            needToMinus = false;
                        }
                    }
                }
                else
                    GPSTest.UnpairBt();

                // Bytes before a '$' are dropped one by one, and that includes the line feed that
                // follows each carriage return.
                if (buff[0] != '$') {
                    idx = 0;
                    continue;
                }

                boolean isLine = false;

                // Forces a cut after 1000 bytes with no carriage return, which keeps idx inside
                // the 1024-byte buffer.
                if (idx > 1000)
                    isLine = true;

                if (idx > 0)
                    if (buff[idx - 1] == '\r')
                        isLine = true;

                // The string keeps the trailing carriage return.
                String s = new String(buff, 0, idx);

                if (!isLine)
                    continue;

                float lat = 0;
                float lon = 0;
                float spd = 0;
                float bea = 0;

                if (GPSTest.Instance != null)
                        GPSTest.nmeaString += s;

                // A sentence shorter than six characters makes substring throw, and the outer
                // catch then resets idx.
                if (s.substring(0, 6).compareTo("$GNGGA") == 0) {
                    String[] nmeaArr = s.split(",");
                    // GGA field 7 is satellites in use, 8 is HDOP and 9 is altitude; a parse
                    // failure stops at that field but keeps the values already set.
                    if (nmeaArr.length > 7) {
                        try {
                            satUseCount = Integer.parseInt(nmeaArr[7]);
                            hdop = Float.parseFloat(nmeaArr[8]);
                            GPSTest.Instance.onSatChanged(satUseCount);
                            GPSTest.Instance.OnAltChanged(Float.parseFloat(nmeaArr[9]));
                        } catch (Exception ex) {
                        }
                    }
                }
                if (s.substring(0, 6).compareTo("$GPGGA") == 0) {
                    String[] nmeaArr = s.split(",");
                    if (nmeaArr.length > 7) {
                        try {
                            satUseCount = Integer.parseInt(nmeaArr[7]);
                            hdop = Float.parseFloat(nmeaArr[8]);
                            GPSTest.Instance.onSatChanged(satUseCount);
                            GPSTest.Instance.OnAltChanged(Float.parseFloat(nmeaArr[9]));
                        } catch (Exception ex) {
                        }
                    }
                }

                // RMC fields: 1 time, 2 status, 3 and 4 latitude and hemisphere, 5 and 6 longitude
                // and hemisphere, 7 speed in knots, 8 course, 9 date.
                if (s.substring(0, 6).compareTo("$GPRMC") == 0 || s.substring(0, 6).compareTo("$GNRMC") == 0){
                    String[] nmeaArr = s.split(",");

                    if (nmeaArr.length >= 10) {

                        try {
                            // Joins date and time as "ddMMyy HHmmss.SSS"; a field that does not
                            // match leaves currentDate unchanged.
                            Date readingDate = dateFormat.parse(nmeaArr[9] + " " + nmeaArr[1]);
                            GPSTest.currentDate = dateFormat.format(readingDate);
                        } catch (Exception ex) {
                        }
                    }

                    if (nmeaArr.length >= 7) {
                        try {
                            lat = Float.parseFloat(nmeaArr[3]);
                            lat = lonLatToDecimal(lat);
                        } catch (Exception ex) {
                        }
                        if (nmeaArr[4].compareTo("S") == 0)
                            lat = -lat;
                        try {
                            lon = Float.parseFloat(nmeaArr[5]);
                            lon = lonLatToDecimal(lon);
                        } catch (Exception ex) {
                        }
                        if (nmeaArr[6].compareTo("W") == 0)
                            lon = -lon;
                        try {
                            spd = Float.parseFloat(nmeaArr[7]);
                        } catch (Exception ex) {
                        }
                        // 1 knot is 1.852 km/h, so 10 knots becomes 18.52.
                        spd *= 1.852; // En km/h
                        if (nmeaArr.length >= 8) {
                            try {
                                bea = Float.parseFloat(nmeaArr[8]);
                            } catch (Exception ex) {
                            }
                        }
                    }

                    // Only RMC sentences with status A (a valid fix) produce a position update
                    if (nmeaArr.length > 2 && nmeaArr[2].compareTo("A") == 0) {
                        try {
                            // Any coordinate that failed to parse stays 0.
                            location = new Location("");
                            location.setLatitude(lat);
                            location.setLongitude(lon);
                            location.setSpeed(spd);
                            location.setBearing(bea);
                            // Scales HDOP by 5, so HDOP 1.2 gives an accuracy of 6.
                            location.setAccuracy(hdop * 5);
                            GPSTest.Connected = true;
                            GPSTest.Instance.onLocationChangedd(location);

                        } catch (Exception ex) {
                        }
                    }
                }

                // Resets only after a full sentence, so the next one starts at index 0.
                idx = 0;

            } catch (IOException ex) {
                // The link dropped: disconnect as an ACL_DISCONNECTED broadcast does, which ends
                // the loop.
                GPSTest.UnpairBt();
            } catch (Exception ex) {
                // A sentence that fails to parse is dropped; the next one starts at index 0.
                idx = 0;
            }
        }
    }

    /**
     * Close errors are ignored, and a null socket means connecting never got that far.
     */
    public void socketClose() {
        try {
            if (mmSocket != null)
                mmSocket.close();
        } catch (IOException e) {
        }
    }
}
