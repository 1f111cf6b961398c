// Stand-in for the Google Mobile Ads SDK: a banner view that never fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Every load fails with no fill on the main looper; the real view requests an ad from the network.
 */
public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    public void loadAd(AdRequest request) {
        StandIn.noFill("banner " + adUnitId + " " + adSize.getWidth() + "x" + adSize.getHeight(), error -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(error);
            }
        });
    }
}
