package jalnolor.app;

import android.app.Activity;

/**
 * Holds the Home key for the game: lock() puts the activity's task into lock-task mode, so Home
 * does not leave it, and unlock() ends that mode.
 */
public class HomeKeyLocker {
    private Activity mActivity;

    public void lock(Activity activity) {
        mActivity = activity;
        mActivity.startLockTask();
    }

    public void unlock() {
        if (mActivity != null) {
            mActivity.stopLockTask();
            mActivity = null;
        }
    }
}
