/*
 * Bridges Android location, Bluetooth and launcher services to a caller through static methods
 * that mostly return strings, with one constructed instance kept in Instance and its context in
 * _context. The constructor must run before any static method. It stores those statics and
 * registers receivers that apply the stored PIN through setPin on pairing and bond events. It also
 * turns the adapter on and builds the phone identifier. Fixes, satellite counts, altitude and NMEA
 * text land in shared static fields, either from the platform listener started by StartInnerGPS or
 * through onLocationChangedd, onSatChanged and OnAltChanged, and getters such as getLocation,
 * getSpeed and GetNMEAMonent read them back. SetAdress and the receivers start a
 * GpsSourceBluetooth only when BtGpsThread has no connected socket.
 */
package jalnolor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Implements LocationListener so the instance itself can be passed to requestLocationUpdates in
 * StartInnerGPS.
 */
public class GPSTest implements LocationListener{
        /**
         * Set by the constructor; StartInnerGPS, SetAdress and the receivers pass it on, so they
         * depend on the constructor having run.
         */
        public static GPSTest Instance;
        /**
         * Cast to Activity in the constructor, LockHome and CloseApp, so it must be an Activity
         * for those to work.
         */
        public static Context _context;
        private static final String TAG = "GPS_Unity";
        /**
         * Satellite count written by onSatChanged and copied out by getSattelites.
         */
        public static int satt=0;
        /**
         * Gates onLocationChangedd; starts true, and ChangeMode sets it true.
         */
        public static boolean isBtuetooth = true;
        public static BluetoothDevice devi = null;
        /**
         * Set true when SetAdress starts a Bluetooth source and reset to false by UnpairBt.
         */
        public static Boolean isConnected = false;
        public static BluetoothAdapter adapter;
        public static String DeviceName = "Unknown";
        public static String currentDate = "";
        public static HomeKeyLocker homeKeyLocker;
        public static String phone = "";
        /**
         * Latest fix, written by both onLocationChanged and onLocationChangedd, so the last writer
         * wins; null before the first fix and after UnpairBt, which getLocation and getSpeed treat
         * as no fix.
         */
        public static Location currentLocation;
        public static float altitude = 0;
        public static LocationManager myLocationManager;
        public static ComponentName currentComponent;
        public static ComponentName currentComponentt;
        public static ArrayList<GpsSourceBluetooth> sources;
        /**
         * Read and reset to empty by GetNMEA.
         */
        public static String nmeaString = "";
        /**
         * Accumulates raw NMEA sentences from the platform listener in StartInnerGPS until
         * GetNMEAMonent reads and clears it, so each read returns only what arrived since the
         * previous one.
         */
        public static String nmeaMonentString = "";
        static LocationManager lm;
        static LocationListener networkLocationListener;
        static LocationListener gpsLocationListener;
        /**
         * Set true once StartInnerGPS registers for updates; getSpeed checks it.
         */
        public static Boolean IsInner = false;
        static GpsStatus.NmeaListener mNMEAListener;
        /**
         * Kept static so repeated StartInnerGPS calls reuse one listener object.
         */
        static OnNmeaMessageListener nmeaMessageListener;
        /**
         * Reported as text by getConnected and cleared by UnpairBt.
         */
        public static boolean Connected = false;
        /**
         * Holds the last message passed to onTextChanged, returned by GetText.
         */
        public static String textt = "";
        /**
         * Stored by SetAdress and converted to bytes by setPin for every pairing it handles; empty
         * until SetAdress runs.
         */
        public static String PIN = "";
        public static String FindDeviceName = "";
        public static boolean isNewDevice = true;


        public String NeedDeviceName = "";
        public BluetoothDevice deviceeee = null;


        /**
         * Kept as instance fields so the anonymous receivers below can compare intent actions
         * against them.
         */
        String ACTION_PAIRING_REQUEST = BluetoothDevice.ACTION_PAIRING_REQUEST;
        String ACTION_CONNECTED = BluetoothDevice.ACTION_ACL_CONNECTED;
        String ACTION_DISCONNECTED = BluetoothDevice.ACTION_ACL_DISCONNECTED;

        /**
         * All steps run in one try, so a failure at any step silently skips every step after it
         * and nothing reaches the caller.
         */
        public GPSTest(Context context) {
            try{
                // Set first because the receivers and static methods read Instance and _context.
                Instance = this;
                _context = context;
                sources = new ArrayList<GpsSourceBluetooth>();
                myLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                homeKeyLocker = new HomeKeyLocker();
                // A pairing request gets the stored PIN applied; a disconnect closes the link
                // through UnpairBt.
                IntentFilter filter = new IntentFilter(ACTION_PAIRING_REQUEST);
                filter.addAction(ACTION_DISCONNECTED);
                BroadcastReceiver myReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try{
                            String action = intent.getAction();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (ACTION_PAIRING_REQUEST.equals(action)) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                if (device != null) {
                                    setPin(device);
                                }
                            }
                            else if(ACTION_CONNECTED.equals(action))
                            {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                if (device != null) {
                                    // A new source starts only when there is no thread or socket
                                    // yet, or the existing socket is not connected, so a live link
                                    // is not replaced.
                                    if(BtGpsThread.Instance == null || BtGpsThread.Instance.mmSocket == null){
                                        setPin(device);
                                        new GpsSourceBluetooth(Instance,device);

                                    }
                                    else if(BtGpsThread.Instance != null && BtGpsThread.Instance.mmSocket != null
                                            &&!BtGpsThread.Instance.mmSocket.isConnected()){
                                        setPin(device);
                                        new GpsSourceBluetooth(Instance,device);

                                    }
                                }
                            }else if(ACTION_DISCONNECTED.equals(action)){
                                // Closes the socket and clears the location and connection state.
                                UnpairBt();
                            }
                        }
                        catch(Exception ex)
                        {

                        }

                    }
                };
                context.registerReceiver(myReceiver, filter);
                IntentFilter filterDisc = new IntentFilter(ACTION_DISCONNECTED);
                filterDisc.addAction(ACTION_PAIRING_REQUEST);
                context.registerReceiver(myReceiver, filterDisc);
                // Acts only on the step from BOND_BONDING to BOND_BONDED, then applies the PIN to
                // every bonded device; each device has its own catch so one failure does not stop
                // the rest.
                IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
                        {
                            // ERROR is the default when an extra is missing, and it fails both
                            // comparisons below.
                            final int state        = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                            final int prevState    = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                            if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING)
                            {
                                try{
                                    BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                                    Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
                                    if (pairedDevices != null)
                                    {
                                        for (BluetoothDevice device : pairedDevices)
                                        {
                                            try{
                                                setPin(device);
                                            }catch(Exception ex){

                                            }
                                        }
                                    }
                                }catch(Exception ee){
                                    // A failure listing bonded devices is kept as the text GetText
                                    // returns.
                                    onTextChanged(ee.getMessage());
                                }
                            }
                        }
                    }
                };
                context.registerReceiver(mPairReceiver, bondFilter);
                adapter = BluetoothAdapter.getDefaultAdapter();
                // Turns Bluetooth on when it is off; a device with no adapter skips this.
                if (adapter != null && !adapter.isEnabled()) {
                    adapter.enable();
                }
                // phone is built as number, then a bar, then a device id; if reading the number
                // throws, a fixed message takes the number's place.
                try{
                    TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    phone = tMgr.getLine1Number();
                }catch(Exception ex)
                {
                    phone = "This is tablet with out sim-card";
                }
                try{
                    TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    // String.valueOf turns a null device id into the text null, so this catches a
                    // missing id and falls back to the ANDROID_ID setting.
                    if(String.valueOf(tMgr.getDeviceId()).equals("null"))
                    {
                        phone = phone + "|" + Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                    else
                    {
                        phone = phone + "|" + tMgr.getDeviceId();
                    }
                }catch(Exception ex)
                {
                    // A failure still appends the separator and a fixed marker, so phone keeps its
                    // two-part form.
                    phone = phone + "|CantGetImeiFromDevice";
                }

                ((Activity)_context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            }catch(Exception ex)
            {

            }

        }

                /**
                 * Stores every platform fix whatever isBtuetooth holds, so platform and Bluetooth
                 * fixes overwrite each other.
                 */
                @Override
        public void onLocationChanged(Location location) {
                    // called when the listener is notified with a location update
            currentLocation = location;
                }

                @Override
        public void onProviderDisabled(String provider) {
                    // called when a location provider is turned off
                }

                @Override
        public void onProviderEnabled(String provider) {
                    // called when a location provider is turned on
                }

                @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
                    // called when the status of a location provider changes
                }

        /**
         * Compares the lower-cased bonded name with nameDevice as given, so nameDevice must
         * already be lower case to match; with several matches the last address wins, and no match
         * returns an empty string.
         */
        public static String GetDeviceByName(String nameDevice){
            String mac = "";
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for(BluetoothDevice bt : pairedDevices)
            {
                if(bt.getName().toLowerCase().equals(nameDevice)){
                    mac = bt.getAddress();
                }
            }
            return  mac;


        }
        /**
         * Shows a dialog whose single button just closes it; returns the constant Test at once,
         * because show does not wait for the user.
         */
        public static String ShowOriginalText(String text, String ok){

            AlertDialog.Builder builder;
            builder=new AlertDialog.Builder(_context);

            builder.setMessage(text)
                    .setPositiveButton(ok, null)
                    .create()
                    .show();
            return "Test";

        }

        /**
         * Requests updates from each enabled provider, at most one per second and with no minimum
         * distance, all delivered to Instance; if neither provider is on, it shows a dialog whose
         * yes button opens location settings. Returns Test on success or the exception message,
         * for example when location permission is missing.
         */
        public static String StartInnerGPS(String title, String yes, String no){
            try{
            if(isLocationServiceEnabled()){
                IsInner = true;
                lm = (LocationManager)_context.getApplicationContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            1000,
                            0,
                            Instance);
                }
                if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            1000,
                            0,
                            Instance);
                }
                // One listener for every call, so that a second call does not add it twice.
                if (nmeaMessageListener == null)
                    nmeaMessageListener = new OnNmeaMessageListener() {
                        @Override
                        public void onNmeaMessage(String nmea, long timestamp) {
                            nmeaMonentString += nmea;
                            }
                    };
                // Called on every successful pass with the same listener object.
                lm.addNmeaListener(nmeaMessageListener);

            }
            else
            {
                AlertDialog.Builder builder;
                builder=new AlertDialog.Builder(_context);

                builder.setMessage(title)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent settings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                _context.startActivity(settings);
                            }
                        })
                        .setNegativeButton(no, null)
                        .create()
                        .show();
            }
            return "Test";
            }catch(Exception ex){
                return ex.getMessage();
            }
        }

        private static void turnGPSOn() {
        }

        /**
         * True when the GPS or the network provider is on; a provider whose check throws counts as
         * off.
         */
        public static boolean isLocationServiceEnabled(){
            LocationManager locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled=false,network_enabled=false;
            try{
                gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }catch(Exception ex){

            }

            try{
                network_enabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }catch(Exception ex){}
            return gps_enabled || network_enabled;
        }

        /**
         * Joins name, bar, address and semicolon for each bonded device, so two devices give
         * A|addr1;B|addr2; and none gives an empty string.
         */
        public static String GetAllMacs(){
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
            String mac = "";
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            for(BluetoothDevice bt : pairedDevices)
            {
                mac = mac + bt.getName() + "|" + bt.getAddress() + ";";
            }
            return  mac;
        }

        /**
         * Checks only the GPS provider, so the prompt appears even when network location is on.
         */
        public void statusCheck() {
            if ( !myLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                buildAlertMessageNoGps();
            }
        }

        private void buildAlertMessageNoGps() {
            new AlertDialog.Builder(_context)
                    .setMessage("GPS is off. Turn it on?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            _context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("No", null)
                    .create()
                    .show();
        }

        void Unpair() {
        }


        public static String GetPhone(){
            return phone;
        }

        /**
         * Returns Success when a Bluetooth socket exists but is not connected and platform updates
         * were never started, or when there is no fix; otherwise the current fix's speed as text
         * in metres per second, e.g. 3.5. The initial space is returned only if something throws.
         */
        public static String getSpeed()
        {
            String s = " ";
            try{

                if(BtGpsThread.Instance != null && BtGpsThread.Instance.mmSocket != null
                        &&!BtGpsThread.Instance.mmSocket.isConnected() && !IsInner){s = "Success";}
                else
                {
                    if(currentLocation != null)
                    {
                        s = currentLocation.getSpeed() + "";
                    }
                    else {
                        s =  "Success";
                    }
                }

            }catch(Exception ex){}
            return s;
        }

        /**
         * Turns the Connected flag into the text true or false.
         */
        public static String getConnected()
        {
            String s = " ";
            try{
                if(Connected){
                    s =  "true";
                }
                else {
                    s = "false";
                }
            }catch(Exception ex){}
            return s;
        }

        /**
         * Copies the current fix into a new GPSLocation, with HDOP taken as accuracy over 5, so 10
         * m accuracy gives 2; with no fix the coordinates are zero, Quality is 36 and HDOP keeps
         * whatever GPSLocation starts with.
         */
        public static GPSLocation getLocation(){
            GPSLocation tmpLocation = new GPSLocation();
            if(currentLocation != null){
                tmpLocation.Latitude = currentLocation.getLatitude();
                tmpLocation.Longitude = currentLocation.getLongitude();
                tmpLocation.Altitude = currentLocation.getAltitude();
                tmpLocation.Quality = currentLocation.getAccuracy();
                tmpLocation.HDOP = tmpLocation.Quality / 5;
            }
            else{
                tmpLocation.Latitude = 0;
                tmpLocation.Longitude = 0;
                tmpLocation.Altitude = 0;
                tmpLocation.Quality = 36;
            }

            return tmpLocation;
        }

        /**
         * Returns currentDate, which starts empty.
         */
        public static String GetDate()
        {
            String s = "";
            try{
                s =  currentDate ;
            }catch(Exception ex){}
            return s;
        }

        /**
         * Only SattelitesCount is filled; other fields keep what GPSLocation starts with.
         */
        public static GPSLocation getSattelites(){
            GPSLocation tmpLocation = new GPSLocation();
            try{
                tmpLocation.SattelitesCount = satt;
            }catch(Exception ex)
            {
                tmpLocation.SattelitesCount = 0;
            }
            return tmpLocation;
        }

        public void OnAltChanged(float alt){
            altitude = alt;
        }

        public void onSatChanged(int count){
            satt = count;
        }

        /**
         * Bluetooth fixes are stored only while isBtuetooth is true.
         */
        public void onLocationChangedd(Location loc) {

            if(isBtuetooth){
                currentLocation = loc;
            }
        }

        public void onTextChanged(String str){
            textt = str;
        }

        /**
         * Closes the thread's socket, then resets the flags, device and fix; if no thread exists
         * the first call throws before any reset, and the Throwable's text is returned instead of
         * Fine.
         */
        public static String UnpairBt() {
            String s;
            try {
                BtGpsThread.Instance.socketClose();
                Connected = false;
                currentLocation = null;
                devi=null;
                isConnected = false;
                System.gc();
                s = "Fine";
            } catch (Throwable e){
                s = e.toString();
            }
            return  s;
        }

        /**
         * PIN and name are stored before the lookup, so setPin and GetDeviceName see them even
         * when the address is malformed and getRemoteDevice throws, in which case its message is
         * returned. Returns true also when a connected socket already exists and no source is
         * started.
         */
        public static String SetAdress(String address, String pin, String deviceName) {
            PIN = pin;
            DeviceName = deviceName;
            try{
                devi = adapter.getRemoteDevice(address);
                if(BtGpsThread.Instance == null || BtGpsThread.Instance.mmSocket == null){
                    isConnected = true;
                    new GpsSourceBluetooth(Instance,devi);
                }
                else if(BtGpsThread.Instance != null && BtGpsThread.Instance.mmSocket != null
                        &&!BtGpsThread.Instance.mmSocket.isConnected()){
                    isConnected = true;
                    new GpsSourceBluetooth(Instance,devi);
                }
                return "true";
            }catch(Exception ex){
                return ex.getMessage();
            }
        }

        public static String GetText() {
            String s = "";
            try{
                s =  textt ;
            }catch(Exception ex){}
            return s;
        }

        /**
         * Read-and-clear, so two quick calls return the text once and then an empty string.
         */
        public static String GetNMEA() {
            String ret = "";
            try
            {
                ret = nmeaString;
                nmeaString = "";
            }
            catch(Exception ex)
            {

            }
            return ret;
        }

        public static String GetNMEAMonent() {
            String ret = "";
            try
            {
                ret = nmeaMonentString;
                nmeaMonentString = "";
            }
            catch(Exception ex)
            {

            }
            return ret;
        }

        /**
         * Requires _context to be an Activity.
         */
        public static String LockHome() {
            homeKeyLocker.lock((Activity)_context);
            return "";
        }

        public static String UnLockHome() {
            homeKeyLocker.unlock();
            return "";
        }

        /**
         * Clears this package's preferred-activity defaults, so it is no longer the default home
         * app, finishes the activity and then opens the home screen.
         */
        public static String CloseApp()
        {
            _context.getPackageManager().clearPackagePreferredActivities(_context.getPackageName());
            ((Activity)_context).finish();
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(startMain);
            return "";
        }

        /**
         * Starts the home intent without clearing defaults, so the default launcher opens, or a
         * chooser if none is set.
         */
        public static String OpenLauncherPrompt()
        {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(startMain);
            return "";
        }

        /**
         * While the admin component is inactive, a call only opens the system request to activate
         * it; a later call after activation locks the screen. Only SecurityException is caught.
         */
        public static String LockScreen()
        {
            try{
                currentComponent = new ComponentName(_context, DeviceAdminReceiver.class);

                final DevicePolicyManager policyManager = (DevicePolicyManager)
                        _context.getSystemService(Context.DEVICE_POLICY_SERVICE);

                if (!policyManager.isAdminActive(currentComponent)) {
                    Intent it = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    it.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, currentComponent);
                    _context.startActivity(it);
                } else {
                    policyManager.lockNow();
                }


            }
            catch(SecurityException e)
            {

            }
            return "";
        }

        public static String OpenWifi()
        {
            _context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            return "";
        }

        public static String ShowPopup(String text, String ok){

            AlertDialog.Builder builder;
            builder=new AlertDialog.Builder(_context);

            builder.setMessage(text)
                    .setPositiveButton(ok, null)
                    .create()
                    .show();
            return "Test";

        }

        /**
         * Deletes any old JalnoLor.apk in the public Downloads folder, queues appUrl to download
         * there and returns at once; installing happens later in the receiver.
         */
        public static String TryUpdate(String appUrl)
        {

            String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            String fileName = "JalnoLor.apk";
            destination += fileName;
            final String apkPath = destination;
            final Uri uri = Uri.parse("file://" + destination);


            //Delete update file if exists
            File file = new File(destination);
            if (file.exists())
                file.delete();

            //set downloadmanager
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(appUrl));
            request.setDescription("Plase, wait");
            request.setTitle("Updating JalnoLor");

            //set destination
            request.setDestinationUri(uri);

            // get download service and enqueue file
            final DownloadManager manager = (DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);
            final long downloadId = manager.enqueue(request);

            //set BroadcastReceiver to install app when .apk is downloaded
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    // The completion broadcast covers every download, so other ids are skipped and
                    // the receiver stays registered for its own.
                    long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (completedId != downloadId)
                        return;
                    // The install screen opens only when the file is signed like the running app;
                    // after its own download the receiver unregisters either way.
                    if (hasSameSignatureAsApp(apkPath)) {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        install.setDataAndType(uri,
                                manager.getMimeTypeForDownloadedFile(downloadId));
                        _context.startActivity(install);
                    }

                    _context.unregisterReceiver(this);
                }
            };
            //register receiver for when .apk download is compete
            _context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            return "";
        }

        /**
         * Needs both the same package name and equal signature arrays; an unreadable archive,
         * missing or empty signatures, or any exception gives false.
         */
        private static boolean hasSameSignatureAsApp(String apkPath) {
            try {
                PackageManager pm = _context.getPackageManager();
                String ownPackage = _context.getPackageName();
                PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
                PackageInfo installed = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null || archive.signatures.length == 0)
                    return false;
                Signature[] installedSignatures = installed.signatures;
                return ownPackage.equals(archive.packageName)
                        && Arrays.equals(archive.signatures, installedSignatures);
            } catch (Exception ex) {
                return false;
            }
        }

        public static String OpenSettings() {
            _context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            return "";
        }

        public static String OpenNetwork() {
            _context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            return "";
        }

        public static String OpenSound() {
            _context.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
            return "";
        }
        /**
         * Reads the preferred activities for the home filter and returns true at the first one in
         * this package, storing it in both component fields; false when another launcher or none
         * is preferred.
         */
        public static boolean isMyLauncherDefault() {

            final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);

            List<IntentFilter> filters = new ArrayList<IntentFilter>();
            filters.add(filter);

            final String myPackageName = _context.getPackageName();
            List<ComponentName> activities = new ArrayList<ComponentName>();
            final PackageManager packageManager = _context.getPackageManager();

            packageManager.getPreferredActivities(filters, activities, null);

            for (ComponentName activity : activities) {
                if (myPackageName.equals(activity.getPackageName())) {
                    currentComponent = activity;
                    currentComponentt = activity;
                    return true;
                }


            }
            return false;
        }
        /**
         * Float.toString gives e.g. 12.5 for 12.5f, and 0.0 before any altitude arrives.
         */
        public static String GetAltitude()
        {
            String s = "0";
            try{
                s =  Float.toString(altitude);
            }catch(Exception ex){}
            return s;
        }

        public static String GetDeviceName(){
            String s = "";
            try{
                s =   DeviceName;
            }catch(Exception ex){}
            return s;
        }
        public static String ChangeMode(){
            isBtuetooth = true;
            return "Changed";
        }
       /**
        * Gives the stored PIN to the device, confirms pairing and then cancels the user prompt, so
        * pairing can go on without typing; any exception stops the remaining steps silently.
        */
       public static void setPin(BluetoothDevice device)
        {
            if(device != null)
            {
                try
                {
                    // hidden BluetoothDevice API, reached through reflection
                    Method m = device.getClass().getMethod("setPin", byte[].class);
                    byte[] pin = (byte[]) BluetoothDevice.class.getMethod("convertPinToBytes",String.class).invoke(BluetoothDevice.class,PIN);
                    m.invoke(device,pin);
                    device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device,true);
                    device.getClass().getMethod("cancelPairingUserInput", boolean.class).invoke(device);
                }
                catch(Exception ex)
                {

                }

            }
        }

        /**
         * Hands data to the running Bluetooth thread; without one it is dropped, and Ok is
         * returned either way.
         */
        public static String SendData(String data)
        {
            if(BtGpsThread.Instance != null)
            {
                BtGpsThread.Instance.SendData(data);
            }
            return "Ok";
        }
}
