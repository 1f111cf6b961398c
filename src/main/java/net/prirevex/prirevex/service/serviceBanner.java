/*
 * Puts an ad banner into the activity's ad area and falls back to a web page when no ad can be
 * shown. getBannerAd first checks connectivity: with none it collapses the area; otherwise it
 * builds an AdView sized to the container width and loads it. If that load fails, the listener
 * calls myBanner, which hides the AdView container, shows a WebView and loads a page whose URL
 * carries the same width in dp. getAdSize and getWidth do the same pixel-to-dp conversion; the
 * first turns the result into an AdSize and the second returns the number for that URL.
 */
package net.prirevex.prirevex.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import net.prirevex.prirevex.R;
import net.prirevex.prirevex.function.network;

@SuppressWarnings({"deprecation", "SameParameterValue"})
public class serviceBanner {

  /*
   * ************************************************************************************
   * Banner
   * ************************************************************************************
   */
  public static void getBannerAd(@NonNull Activity mActivity, @NonNull Context mContext) {
    // The three views are looked up in the activity's current layout, so that layout must contain
    // all of them for the calls below to work.
    FrameLayout adContainerView = mActivity.findViewById(R.id.adView);
    final RelativeLayout adLayout = mActivity.findViewById(R.id.adLayout);
    final WebView adWebView = mActivity.findViewById(R.id.adWebView);
    // A status of 0 is treated as no connection: the ad area collapses to zero height and no
    // request is made.
    if (network.getConnectivityStatus(mContext)==0) {
      adLayout.setVisibility(View.GONE);
      adLayout.setMinimumHeight(0);
    } else {

      AdView adView = new AdView(mContext);
      adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
      // The size is taken at this moment; if the container has not been laid out yet its width is
      // 0, and getAdSize then uses the screen width.
      adView.setAdSize(getAdSize(mActivity,mContext,adContainerView));

      // The AdView container is shown and the WebView fallback hidden; clearing the container
      // first keeps a single AdView in it when this method runs again.
      adWebView.setVisibility(View.GONE);
      adContainerView.setVisibility(View.VISIBLE);
      adContainerView.removeAllViews();
      adContainerView.addView(adView);

      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);

      adView.setAdListener(new AdListener() {

        @Override
        public void onAdLoaded() {
          adView.setOnPaidEventListener(adValue -> {});
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
          // On failure the banner switches to the WebView page, which hides the AdView container
          // again.
          myBanner(mActivity,mContext,adWebView,adContainerView);
        }

        @Override
        public void onAdOpened() {}

        @Override
        public void onAdClicked() {}

        @Override
        public void onAdClosed() {
          // When the user comes back from an opened ad, the same request object is loaded again so
          // the slot gets a fresh ad.
          adView.loadAd(adRequest);
        }
      });
    }
  }

  // Converts the container width from pixels to density-independent units, because the adaptive
  // banner size is requested in dp.
  private static AdSize getAdSize(@NonNull Activity activity, @NonNull Context context, FrameLayout adContainerView) {
    // Determine the screen width (less decorations) to use for the ad width.
    WindowManager windowManager = activity.getWindowManager();
    Display display = windowManager.getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float density = outMetrics.density;

    float adWidthPixels = adContainerView.getWidth();

    // If the ad hasn't been laid out, default to the full screen width.
    if (adWidthPixels == 0) {
      adWidthPixels = outMetrics.widthPixels;
    }

    // Example: a 1080 px wide container on a screen with density 2.625 gives (int)(1080 / 2.625) =
    // 411 dp; the cast drops any fraction.
    int adWidth = (int) (adWidthPixels / density);

    // Get Current Orientation Anchored Adaptive Banner Ad Size
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
  }

  // Repeats the width calculation of getAdSize but returns the dp width itself, which myBanner
  // puts into the fallback URL.
  private static int getWidth(@NonNull Activity activity, FrameLayout adContainer) {
    // Determine the screen width (less decorations) to use for the ad width.
    WindowManager windowManager = activity.getWindowManager();
    Display display = windowManager.getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float density = outMetrics.density;

    float adWidthPixels = adContainer.getWidth();

    // If the ad hasn't been laid out, default to the full screen width.
    if (adWidthPixels == 0) {
      adWidthPixels = outMetrics.widthPixels;
    }

    return (int) (adWidthPixels / density);
  }

  // Fallback banner: it swaps visibility from the AdView container to the WebView, sets up the
  // WebView, and loads a page sized to the container width.
  public static void myBanner(@NonNull final Activity mActivity, @NonNull final Context mContext, final WebView adWebView, final FrameLayout adContainerView) {
    adContainerView.setVisibility(View.GONE);
    adWebView.setVisibility(View.VISIBLE);

    adWebView.getSettings().setUserAgentString(mContext.getString(R.string.user_agent));
    adWebView.getSettings().setJavaScriptEnabled(true);

    //Gestione Cookie
    CookieManager cookieManager = CookieManager.getInstance();
    // Third-party cookies are allowed for this WebView alone, through the process-wide
    // CookieManager.
    cookieManager.setAcceptThirdPartyCookies(adWebView,true);

    adWebView.setWebViewClient(new WebViewClient() {

      @SuppressLint("NewApi")
      @Override
      public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
        // Every navigation from the banner page goes to serviceOpenLink; returning true stops the
        // WebView from loading the link itself, so the banner page stays in place.
        serviceOpenLink.openWebLink(mActivity,mContext,request.getUrl().toString(),true);
        return true;
      }
    });
    // The app_banner string is used as a format pattern, and its placeholder gets the dp width,
    // for example 411.
    adWebView.loadUrl(String.format(mContext.getString(R.string.app_banner),getWidth(mActivity,adContainerView)));
  }
}
