/*
 * Creates the AppOpenManager once at process start and keeps it in a static field.
 */
package dalleBex.feng.gao;

import android.app.Application;

public class MyApplication extends Application {
    boolean ok2showAd = false;
    private static AppOpenManager appOpenManager;
    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
    }
}
