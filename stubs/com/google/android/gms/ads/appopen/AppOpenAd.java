/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app
 * calls. Loading records the context it was asked for and hands a new ad to the callback at once;
 * showing records the activity it was shown over.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

public class AppOpenAd {
    public static final List<Context> loadedFor = new ArrayList<>();
    public static Activity shownOver = null;

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        loadedFor.add(context);
        callback.onAdLoaded(new AppOpenAd());
    }

    public void show(Activity activity) {
        shownOver = activity;
    }

    public abstract static class AppOpenAdLoadCallback {
        public abstract void onAdLoaded(AppOpenAd ad);
    }
}
