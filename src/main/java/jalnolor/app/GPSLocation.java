/*
 * Plain holder for one GPS fix's position, accuracy and satellite count.
 */
package jalnolor.app;

public class GPSLocation {
    public double Longitude;
    public double Latitude;
    public double Altitude;
    public float  Quality;
    public float  HDOP;
    public int    SattelitesCount;
}
