/*
 * Opens a web URL in an external app, showing an interstitial first when one is available.
 * openWebLink has no visit counter. Whenever mInterstitialAd() returns non-null it shows the ad
 * and opens the link after dismissal; when it returns null the link opens at once. If the ad fails
 * to show, myBanner shows a WebView dialog instead, and closing it opens the link. openLink ends
 * every path and is also called by the other service classes for links clicked inside their
 * banners.
 */
package net.prirevex.prirevex.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.prirevex.prirevex.R;

public class serviceOpenLink
{
    /**
     * mActivity hosts the ad; mContext is used for everything else and, in myBanner, must be an
     * Activity.
     */
    public static void openWebLink(Activity mActivity, Context mContext, String openUrl, boolean newTask)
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
                    serviceInterstitial.nullmInterstitialAd();
                    serviceInterstitial.loadInterstial();
                    // The requested URL opens only after the ad is closed.
                    openLink(mContext, openUrl, newTask);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    serviceInterstitial.nullmInterstitialAd();
                    myBanner(mContext, openUrl, newTask, serviceInterstitial);
                }
            });

            if (serviceInterstitial.mInterstitialAd() != null)
            {
                serviceInterstitial.mInterstitialAd().show(mActivity);
            }
            else
            {
                myBanner(mContext, openUrl, newTask, serviceInterstitial);
            }
        }
        else
        {
            openLink(mContext, openUrl, newTask);
        }
    }

    public static void openLink(Context mContext, String openUrl, boolean newTask) {
        // URLs that URLUtil rejects never reach startActivity; the user gets an error toast
        // instead.
        if (URLUtil.isValidUrl(openUrl))
        {
            try
            {
                Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                if(newTask)
                {
                    openLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                mContext.startActivity(openLink);
            }
            catch(ActivityNotFoundException err)
            {
                // If no installed app handles ACTION_VIEW for this URL, the exception is recorded
                // and a red toast is shown instead of crashing.
                FirebaseCrashlytics.getInstance().recordException(err);
                serviceDialog.toastMessage(mContext, "Non hai una applicazione per aprire la pagina web", R.color.colorRed, R.color.colorWhite);
            }
        }
        else
        {
            serviceDialog.toastMessage(mContext, "Si \u00e8 verificato un problema con il link che si sta tentando di aprire", R.color.colorRed, R.color.colorWhite);
        }
    }

    public static void myBanner(Context mContext, String openUrl, boolean newTask, serviceInterstitial serviceInterstitial)
    {
        try
        {
            if(serviceInterstitial.mInterstitialAd() == null)
            {
                serviceInterstitial.loadInterstial();
            }

            Dialog myBanner = new Dialog(mContext, android.R.style.ThemeOverlay);
            myBanner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog cannot be cancelled with Back. Both the close button and a close URL
            // dismiss it and then open openUrl.
            myBanner.setCancelable(false);
            myBanner.setContentView(R.layout.dialog_interstial);

            ImageView closeBanner = myBanner.findViewById(R.id.closeButton);
            closeBanner.setOnClickListener(view -> {
                myBanner.dismiss();
                openLink(mContext, openUrl, newTask);
            });

            WebView adWebView = myBanner.findViewById(R.id.adWebView);
            adWebView.getSettings().setUserAgentString(mContext.getString(R.string.user_agent));
            adWebView.getSettings().setJavaScriptEnabled(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(adWebView,true);
            adWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                {
                    // Links clicked in the banner open externally in a new task while the banner
                    // stays open. Close URLs dismiss the banner and open the originally requested
                    // URL with the caller's newTask choice.
                    if(!request.getUrl().toString().contains("#chiudi") && !request.getUrl().toString().contains("/close"))
                    {
                        openLink(mContext, request.getUrl().toString(), true);
                    }
                    else
                    {
                        myBanner.dismiss();
                        openLink(mContext, openUrl, newTask);
                    }

                    return true;
                }
            });
            adWebView.loadUrl(mContext.getString(R.string.app_interstitial));

            // If mContext is not an Activity the cast throws, and the catch records the error and
            // opens the link directly.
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
            openLink(mContext, openUrl, newTask);
        }
    }
}
