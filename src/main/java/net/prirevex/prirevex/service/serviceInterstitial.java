/*
 * Loads and hands out one interstitial ad, kept in a static field shared by every instance.
 * loadInterstial starts a load only when no ad is held, and on success stores the ad and the time
 * it arrived. The mInterstitialAd() accessor drops an ad that is too old before returning it.
 * nullmInterstitialAd clears it so that the next loadInterstial fetches a new one.
 */
package net.prirevex.prirevex.service;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Date;

import net.prirevex.prirevex.function.main;

public class serviceInterstitial {

	private final Context mContext;
	/**
	 * Static, so an ad loaded through one instance is seen by all; null means there is no usable
	 * ad.
	 */
	public static InterstitialAd mInterstitialAd;
	public static long loadInterstitialTime;
	public final String AD_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/2222222222";

	public serviceInterstitial(Context context) {
		super();
		this.mContext = context;
	}

	public void loadInterstial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		// A request starts only when no ad is held; while a load is still pending this check sees
		// null, so a second call starts another request.
		if (mInterstitialAd==null) {
			InterstitialAd.load(mContext,AD_INTERSTITIAL_ID,adRequest,
				new InterstitialAdLoadCallback() {
				  @Override
				  public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
					mInterstitialAd = interstitialAd;
					loadInterstitialTime = new Date().getTime();
				  }

				  @Override
				  public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
					mInterstitialAd = null;
				  }
				});
		}
	}

	public InterstitialAd mInterstitialAd() {
		// The ad is cleared when it was never loaded (time 0) or when main.wasLoadTimeLessThan
		// says its load time is not within 10, so callers get null instead of an expired ad.
		if ((loadInterstitialTime==0) || (!main.wasLoadTimeLessThan(loadInterstitialTime,10))) {
			mInterstitialAd = null;
		}
		return mInterstitialAd;
	}

	/**
	 * Clearing the shared field makes the next loadInterstial call request a new ad.
	 */
	public void nullmInterstitialAd() {
		mInterstitialAd = null;
	}
}
