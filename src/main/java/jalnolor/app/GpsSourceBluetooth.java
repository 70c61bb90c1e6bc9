/*
 * Starts a BtGpsThread for one Bluetooth device when constructed, and closes that thread's socket
 * when onDestroy is called.
 */
package jalnolor.app;

import android.bluetooth.BluetoothDevice;

public class GpsSourceBluetooth extends GpsSource {
    private BtGpsThread mBtGpsThread;

    public GpsSourceBluetooth(GPSTest activity, BluetoothDevice device) {
        super(activity);
        mBtGpsThread = new BtGpsThread(device, activity);
        mBtGpsThread.start();
    }

    @Override
    public void onDestroy()
    {
        mBtGpsThread.socketClose();
    }
}
