/*
 * Base for location sources, holding the owning GPSTest and satellite counters; onDestroy does
 * nothing unless overridden.
 */
package jalnolor.app;

public abstract class GpsSource {

    protected GPSTest activity = null;
    protected int satViewCount = 0;
    protected int satUseCount = 0;

    public GpsSource(GPSTest _activity) {
        activity = _activity;
    }

    public void onDestroy()
    {
    }
}
