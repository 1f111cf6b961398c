/*
 * Shows an interstitial over the current screen without navigating anywhere afterwards.
 * getInterstialAd shows the ad only when mInterstitialAd() returns non-null, and does nothing
 * otherwise. If showing fails, myBanner puts up a WebView dialog in its place. Dismissing either
 * the ad or the banner leaves the user on the same screen.
 */
package net.prirevex.prirevex.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.prirevex.prirevex.R;

public class serviceOpenPage
{
    public static void getInterstialAd(Activity mActivity, Context mContext)
    {
        //Open Interstitial Ad
        serviceInterstitial serviceInterstitial = new serviceInterstitial(mContext);
        if (serviceInterstitial.mInterstitialAd() != null)
        {
            serviceInterstitial.mInterstitialAd().setFullScreenContentCallback(new FullScreenContentCallback()
            {
                @Override
                public void onAdDismissedFullScreenContent()
                {
                    // The spent ad is cleared and a fresh load started; nothing else follows
                    // because there is no target to open.
                    serviceInterstitial.nullmInterstitialAd();
                    serviceInterstitial.loadInterstial();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    serviceInterstitial.nullmInterstitialAd();
                    myBanner(mContext, serviceInterstitial);
                }
            });

            serviceInterstitial.mInterstitialAd().show(mActivity);
        }
    }

    public static void myBanner(Context mContext, serviceInterstitial serviceInterstitial)
    {
        try
        {
            if(serviceInterstitial.mInterstitialAd() == null)
            {
                serviceInterstitial.loadInterstial();
            }

            Dialog myBanner = new Dialog(mContext, android.R.style.ThemeOverlay);
            myBanner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            myBanner.setCancelable(false);
            myBanner.setContentView(R.layout.dialog_interstial);

            ImageView closeBanner = myBanner.findViewById(R.id.closeButton);
            // The close button only dismisses the dialog; unlike the other services, no navigation
            // follows.
            closeBanner.setOnClickListener(view -> myBanner.dismiss());

            WebView adWebView = myBanner.findViewById(R.id.adWebView);
            adWebView.getSettings().setUserAgentString(mContext.getString(R.string.user_agent));
            adWebView.getSettings().setJavaScriptEnabled(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(adWebView,true);
            adWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Non-close links open externally while the banner stays up; "#chiudi" or
                    // "/close" URLs just dismiss it.
                    if(!request.getUrl().toString().contains("#chiudi") && !request.getUrl().toString().contains("/close"))
                    {
                        serviceOpenLink.openLink(mContext, request.getUrl().toString(), true);
                    }
                    else
                    {
                        myBanner.dismiss();
                    }

                    return true;
                }
            });
            adWebView.loadUrl(mContext.getString(R.string.app_interstitial));

            // mContext must be an Activity for this cast; otherwise the exception is recorded
            // below and no banner appears.
            if(!((Activity) mContext).isFinishing())
            {
                if(!myBanner.isShowing())
                {
                    myBanner.show();
                }
            }
        }
        catch(Exception err)
        {
            FirebaseCrashlytics.getInstance().recordException(err);
        }
    }
}
