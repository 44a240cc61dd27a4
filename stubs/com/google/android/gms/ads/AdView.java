/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app
 * calls. The banner is an empty view that keeps the size and the requests it was given.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AdView extends View {
    private AdSize adSize;
    private final List<AdRequest> requests = new ArrayList<>();

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void loadAd(AdRequest request) {
        requests.add(request);
    }

    /** Releases the banner and the requests it was given. */
    public void destroy() {
        requests.clear();
    }

    /** The requests loaded so far, oldest first. */
    public List<AdRequest> getRequests() {
        return requests;
    }
}
