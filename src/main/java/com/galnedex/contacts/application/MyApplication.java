/*
 * Application subclass whose onCreate starts Bugly with the application context before any
 * activity of the process runs.
 */
package com.galnedex.contacts.application;

import android.app.Application;

import com.facebook.stetho.Stetho;
import com.tencent.bugly.Bugly;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
    private void initStetho() {
        Stetho.initializeWithDefaults(this);
    }
}
