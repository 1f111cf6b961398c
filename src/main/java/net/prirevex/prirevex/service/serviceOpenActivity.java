/*
 * Opens another activity, sometimes showing an ad first. getInterstialAd decides whether an ad is
 * due, using a visit counter kept in the "Login" preferences. If one is due it shows the
 * interstitial when one is available, and otherwise falls back to myBanner, a full-screen dialog
 * holding a WebView. Every path ends in goTo, which builds and starts the Intent. Classes that
 * isActivityforAds excludes skip the ad logic and go straight to goTo.
 */
package net.prirevex.prirevex.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import net.prirevex.prirevex.R;

public class serviceOpenActivity
{
    /**
     * Only non-forced calls increment the counter, so a forced ad does not shift the every-fourth
     * schedule.
     */
    public static void getInterstialAd(Activity mActivity, Context mContext, Class<? extends Activity> mClass, Map<String, String> dataPassing, Boolean newTask, Boolean finishPrevious, Boolean forceAd)
    {
        //Open Interstitial Ad
        int visitActivity = servicePreferences.getIntPrefs(mContext, "Login", "u_visitCount", 0);
        serviceInterstitial serviceInterstitial = new serviceInterstitial(mContext);
        if(isActivityforAds(mClass.toString()))
        {
            if(!forceAd)
            {
                visitActivity = (visitActivity + 1);
                servicePreferences.saveIntPrefs(mContext, "Login", "u_visitCount", visitActivity);
            }

            // The callback is attached before deciding whether to show. That way both endings of a
            // shown ad still navigate: dismissal goes to goTo, and a failure to show hands over to
            // the banner.
            if (serviceInterstitial.mInterstitialAd() != null)
            {
                serviceInterstitial.mInterstitialAd().setFullScreenContentCallback(new FullScreenContentCallback()
                {
                    @Override
                    public void onAdDismissedFullScreenContent()
                    {
                        serviceInterstitial.nullmInterstitialAd();
                        serviceInterstitial.loadInterstial();
                        goTo(mActivity, mContext, mClass, dataPassing, newTask, finishPrevious);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        serviceInterstitial.nullmInterstitialAd();
                        myBanner(mActivity, mContext, mClass, dataPassing, newTask, finishPrevious, serviceInterstitial);
                    }
                });
            }

            //Show an ad every fourth visit, or when forced
            if((visitActivity != 0 && visitActivity % 4 == 0) || forceAd)
            {
                // Example: a stored count of 7 becomes 8 on a non-forced call, and 8 % 4 == 0, so
                // an ad is due here. A stored count of 5 becomes 6 and goTo runs directly. A count
                // of 0 never triggers an ad unless forced.
                if (serviceInterstitial.mInterstitialAd() != null)
                {
                    serviceInterstitial.mInterstitialAd().show(mActivity);
                }
                else
                {
                    myBanner(mActivity, mContext, mClass, dataPassing, newTask, finishPrevious,  serviceInterstitial);
                }
            }
            else
            {
                goTo(mActivity, mContext, mClass, dataPassing, newTask, finishPrevious);
            }
        }
        else
        {
            goTo(mActivity, mContext, mClass, dataPassing, newTask, finishPrevious);
        }
    }

    /**
     * Every extra is added as a String, so the target activity must read it with getStringExtra. A
     * null dataPassing just means no extras. newTask and finishPrevious are unboxed, so they must
     * not be null.
     */
    public static void goTo(Activity mActivity, Context mContext, Class<? extends Activity> mClass, Map<String, String> dataPassing, Boolean newTask, Boolean finishPrevious)
    {
        Intent openActivity = new Intent(mContext, mClass);
        //Add passing dataPassing if exists
        if(dataPassing != null)
        {
            for (Map.Entry<String, String> entry : dataPassing.entrySet())
            {
                openActivity.putExtra(entry.getKey(), entry.getValue());
            }
        }
        //Start the activity in a new task if requested
        if(newTask)
        {
            openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(openActivity);
        //Allow to close the previous activity or not
        if(finishPrevious)
        {
            // Finishing comes after startActivity, so the new activity is already requested when
            // the current one closes.
            mActivity.finish();
        }
    }

    /**
     * Returns false when the name contains any of the three listed names, ignoring case, and the
     * loop stops at the first match. Callers pass Class.toString(), for example "class
     * net.prirevex.prirevex.activityStart", which matches "activityStart" and so gets no ad. A
     * match anywhere in the name counts, not only an exact one.
     */
    public static boolean isActivityforAds(String activityName)
    {
        int i = 0;
        boolean isInArray = false;
        String notActivity[] = {"AdActivity", "activityStart", "activityEnd"};
        while(i < notActivity.length && !isInArray)
        {
            if(activityName.toLowerCase().contains(notActivity[i].toLowerCase()))
            {
                isInArray = true;
            }
            i++;
        }

        return !isInArray;
    }

    public static void myBanner(Activity mActivity, Context mContext, Class<? extends Activity> mClass, Map<String, String> dataPassing, Boolean newTask, Boolean finishPrevious, serviceInterstitial serviceInterstitial)
    {
        try
        {
            if(serviceInterstitial.mInterstitialAd() == null)
            {
                serviceInterstitial.loadInterstial();
            }

            Dialog myBanner = new Dialog(mContext, android.R.style.ThemeOverlay);
            myBanner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back cannot dismiss the dialog, so navigation continues only through the close
            // button or a close URL.
            myBanner.setCancelable(false);
            myBanner.setContentView(R.layout.dialog_interstial);

            ImageView closeBanner = myBanner.findViewById(R.id.closeButton);
            closeBanner.setOnClickListener(view -> {
                myBanner.dismiss();
                goTo(mActivity, mContext, mClass, dataPassing, newTask, finishPrevious);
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
                    // Other links open outside the app in a new task while the dialog stays up. A
                    // URL containing "#chiudi" or "/close" dismisses the dialog and continues to
                    // the target activity. Returning true keeps every navigation out of the
                    // WebView itself.
                    if(!request.getUrl().toString().contains("#chiudi") && !request.getUrl().toString().contains("/close"))
                    {
                        serviceOpenLink.openLink(mContext, request.getUrl().toString(), true);
                    }
                    else
                    {
                        myBanner.dismiss();
                        goTo(mActivity, mContext, mClass, dataPassing, newTask, finishPrevious);
                    }

                    return true;
                }
            });
            adWebView.loadUrl(mContext.getString(R.string.app_interstitial));

            // The cast assumes mContext is an Activity; if it is not, the cast throws and the
            // catch below navigates directly.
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
            // A banner that fails to build still lets navigation proceed.
            goTo(mActivity, mContext, mClass, dataPassing, newTask, finishPrevious);
        }
    }
}
