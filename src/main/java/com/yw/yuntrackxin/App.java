/*
 * Application subclass that keeps itself in a static field, for code that needs a Context without
 * holding an activity, and that owns one AppTheme and the list of opened screens.
 */
package com.yw.yuntrackxin;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序
 */
public class App extends Application {

    /**
     * Null until onCreate runs; ToastUtils, AppPrefs and LocationStore all go through it.
     */
    private static App instance;

    /**
     * The screens that have been opened, in order.
     */
    private final List<Activity> activities = new ArrayList<Activity>();

    private final AppTheme appTheme = new AppTheme();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Appends in order, with no check for duplicates.
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public AppTheme getAppTheme() {
        return appTheme;
    }
}
