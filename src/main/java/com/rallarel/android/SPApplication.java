/*
 * Keeps the process's Application object in a static field for getInstance and sets up SPDbManager
 * once, when the process starts.
 */
package com.rallarel.android;

import android.app.Application;

import com.rallarel.android.models.db.SPDbManager;

public class SPApplication extends Application {

    private static SPApplication instance;

    public static SPApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SPDbManager.init(this);
    }
}
