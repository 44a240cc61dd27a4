/* Stand-in for the Google Mobile Ads SDK: called when initialising completes. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
