package com.dalrevio.giinii;

import android.app.Activity;
import android.app.Application;
import android.os.StrictMode;

import com.dalrevio.giinii.util.AppManager;

/**
 * The application object. It keeps itself as a static instance and holds the app-wide flag that
 * tells whether the camera is recording.
 */
public class DrivingApplication extends Application {

    private static DrivingApplication instance;

    /**
     * Set by the preview screen from the camera's record status; the other screens only read it.
     */
    private boolean record;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The screens share photos and clips as file:// uris, which a target of 24 or more would
        // otherwise stop with FileUriExposedException.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /**
     * Null until onCreate has run.
     */
    public static DrivingApplication getInstance() {
        return instance;
    }

    public boolean getRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }

    /**
     * Finishes every activity AppManager holds except the given one.
     */
    public static void finishOthersActivity(Activity activity) {
        AppManager.getAppManager().finishOthersActivity(activity);
    }
}
