/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app
 * calls. Initialising completes at once and counts the calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static int initializations = 0;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initializations++;
        listener.onInitializationComplete(new InitializationStatus() {});
    }
}
