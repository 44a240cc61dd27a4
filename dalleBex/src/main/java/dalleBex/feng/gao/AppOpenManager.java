/*
 * Loads and shows an app-open ad each time the process comes to the foreground, but only while
 * MyApplication's ok2showAd flag is set. The constructor registers the object twice: as activity
 * callbacks, which track the most recently started activity, and as an observer of the process
 * lifecycle, whose ON_START starts the load. The load is asynchronous, so the ad goes over
 * whichever activity is current when it arrives. No ad is shown if that activity was destroyed in
 * the meantime.
 */
package dalleBex.feng.gao;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows an app-open ad over the app each time the app comes to the foreground, once ads are
 * allowed. The lifecycle library dispatches ON_START through AppOpenManager_LifecycleAdapter.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private final MyApplication myApplication;
    private Activity currentActivity;

    public AppOpenManager(MyApplication myApplication) {
        this.myApplication = myApplication;
        myApplication.registerActivityLifecycleCallbacks(this);
        // ProcessLifecycleOwner sends ON_START when the process's first activity starts, not for
        // each activity, so moving between screens does not load another ad.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The flag is read on each foreground entry, so ads begin with the first start after it
        // becomes true.
        if (!myApplication.ok2showAd)
            return;
        AppOpenAd.load(myApplication, AD_UNIT_ID, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                // onActivityDestroyed may have cleared the reference while the load ran; the
                // loaded ad is then dropped unshown.
                if (currentActivity != null)
                    ad.show(currentActivity);
            }
        });
    }

    // The activity in front is the one the ad shows over.
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    public void onActivityDestroyed(Activity activity) {
        // The reference is cleared only when the tracked activity itself is destroyed; another
        // activity's end leaves it in place.
        if (currentActivity == activity)
            currentActivity = null;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    public void onActivityResumed(Activity activity) {}
    public void onActivityPaused(Activity activity) {}
    public void onActivityStopped(Activity activity) {}
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
