/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app
 * calls. Loading hands a new ad to the callback at once and counts the loads; showing records the
 * activity it was shown over.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class AppOpenAd {
    public static int loads = 0;
    public static Activity shownOver = null;

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        loads++;
        callback.onAdLoaded(new AppOpenAd());
    }

    public void show(Activity activity) {
        shownOver = activity;
    }

    public abstract static class AppOpenAdLoadCallback {
        public abstract void onAdLoaded(AppOpenAd ad);
    }
}
