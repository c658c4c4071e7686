package com.dalrevio.giinii.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities in the order they were added. BaseActivity adds each activity in
 * onCreate and hands it to finishActivity in onDestroy.
 */
public class AppManager {

    private static AppManager instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public boolean isExists(Activity activity) {
        return activities.contains(activity);
    }

    /**
     * Removes the activity from the list and finishes it unless it is already finishing.
     */
    public void finishActivity(Activity activity) {
        activities.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Finishes every held activity but the given one. It works on a copy, since finishActivity
     * removes from the list.
     */
    public void finishOthersActivity(Activity activity) {
        for (Activity other : new ArrayList<Activity>(activities)) {
            if (other != activity) {
                finishActivity(other);
            }
        }
    }
}
