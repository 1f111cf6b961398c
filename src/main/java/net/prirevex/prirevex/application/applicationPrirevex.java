package net.prirevex.prirevex.application;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * The Application class named in the manifest. activityStart loads the app-open ad through
 * AppOpenAdManager once the ad consent is gathered.
 */
public class applicationPrirevex extends Application {

    public static class AppOpenAdManager {

        private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/3333333333";
        private AppOpenAd appOpenAd = null;
        private boolean isLoadingAd = false;

        //-------------------------------------------------------------------------//
        // LOAD AD ---> a new load starts only when none is loaded or loading
        //-------------------------------------------------------------------------//
        public void loadAd(Context context) {
            if (isLoadingAd || appOpenAd != null) {
                return;
            }
            isLoadingAd = true;
            AppOpenAd.load(context, AD_UNIT_ID, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull AppOpenAd ad) {
                    appOpenAd = ad;
                    isLoadingAd = false;
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    isLoadingAd = false;
                }
            });
        }
        //-------------------------------------------------------------------------//
    }
}
