/*
 * Runs the startup sequence: once the user has accepted the privacy terms, stored as a boolean
 * preference, it checks connectivity, the WebView and Google Play Services, updates the security
 * provider, looks for an immediate Play update, gathers ad consent, starts ad loading and, after
 * five seconds, opens the main screen. Each failed check fills a map with "errorTitle" and
 * "errorMessage", opens activityErrore through serviceOpenActivity.getInterstialAd and stops the
 * chain. Control runs nextStop, then checkUpdate, then either startUpdate and onActivityResult or
 * grabConsent, and finally goOut, with asynchronous callbacks between the steps. The back key
 * closes the application through main.closeApplications.
 */
package net.prirevex.prirevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import net.prirevex.prirevex.R;
import net.prirevex.prirevex.application.applicationPrirevex;
import net.prirevex.prirevex.function.main;
import net.prirevex.prirevex.function.network;
import net.prirevex.prirevex.service.GoogleMobileAdsConsentManager;
import net.prirevex.prirevex.service.serviceDialog;
import net.prirevex.prirevex.service.serviceInterstitial;
import net.prirevex.prirevex.service.serviceOpenActivity;
import net.prirevex.prirevex.service.serviceOpenLink;
import net.prirevex.prirevex.service.servicePreferences;

public class activityStart extends AppCompatActivity {
    /**
     * Mirrors the "privacy" preference in the "Login" group: onCreate reads it and the checkbox
     * listener rewrites it.
     */
    private boolean privacy;
    private Activity mActivity = this;
    private Context mContext = this;
    private CheckBox privacyCheckbox;
    private TextView status;
    /**
     * Request code passed to startUpdateFlowForResult; onActivityResult acts only on results that
     * carry it.
     */
    private static final int IMMEDIATE_APP_UPDATE_REQ_CODE = 123;
    /**
     * Taken when the activity is constructed; onBackPressed forwards to it so the callback
     * registered in onCreate handles back.
     */
    private final OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();
    /**
     * Assigned in checkUpdate before its listeners can call startUpdate, which relies on that
     * order.
     */
    private AppUpdateManager appUpdateManager;
    /** Carries the delayed goOut; onDestroy removes it, so a screen that was left opens nothing. */
    private final Handler startHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_start);

        // privacy
        RelativeLayout privacy_layout = findViewById(R.id.privacy_layout);
        privacyCheckbox   = findViewById(R.id.privacyCheckbox);
        status            = findViewById(R.id.status);
        RelativeLayout relativeTerms = findViewById(R.id.relativeTerms);
        relativeTerms.setOnClickListener(v -> serviceOpenLink.openWebLink(mActivity, mContext, this.getString(R.string.app_privacy), false));
        TextView policy = findViewById(R.id.policy);
        policy.setPaintFlags(policy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView terms = findViewById(R.id.terms);
        terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView copyright = findViewById(R.id.copyright);
        copyright.setOnClickListener(v -> serviceOpenLink.openWebLink(mActivity, mContext, this.getString(R.string.app_home), false));

        // The default false means a first launch shows the privacy layout instead of starting the
        // checks.
        privacy = servicePreferences.getBooleanPrefs(mContext, "Login", "privacy", false);

        if (privacy) {
            nextStop();
        } else {
            privacy_layout.setVisibility(View.VISIBLE);

            // Every tap saves the current checkbox state. Only a checked state starts the checks,
            // once: the box is then disabled; unchecking before that saves false and stays here.
            privacyCheckbox.setOnClickListener(v -> {
                privacy = privacyCheckbox.isChecked();
                servicePreferences.saveBooleanPrefs(mContext, "Login", "privacy", privacy);
                if (privacy) {
                    privacyCheckbox.setEnabled(false);
                    nextStop();
                }
            });
        }

        // premuto back
        onBackPressedDispatcher.addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back closes the whole application rather than only finishing this screen.
                main.closeApplications(mContext, mActivity);
            }
        });
    }

    /**
     * Checks run in a fixed order, and each failure returns right after opening the error screen,
     * so the later checks and the update flow are not reached.
     */
    private void nextStop() {
        /**
         * 0. verifia connessione
         */
        status.setText("verify application...");

        Map<String, String> dataBox = new HashMap<>();
        // A connectivity status of 0 is handled as no connection and shows the connection error.
        if (network.getConnectivityStatus(mContext) == 0) {
            dataBox.put("errorTitle", this.getString(R.string.connessione));
            dataBox.put("errorMessage", this.getString(R.string.connessione_errore));
            serviceOpenActivity.getInterstialAd(mActivity, mContext, activityErrore.class, dataBox, false, true, false);
            return;
        }

        /**
         * 1. verifica Webview
         */
        if (!checkWebview()) {
            dataBox.put("errorTitle", "Android Webview");
            dataBox.put("errorMessage", this.getString(R.string.androidwebview_errore));
            serviceOpenActivity.getInterstialAd(mActivity, mContext, activityErrore.class, dataBox, false, true, false);
            return;
        }

        /**
         * 2. verifica googleplayServices
         */
        if (!checkPlayServices()) {
            dataBox.put("errorTitle", "Google Play Services");
            dataBox.put("errorMessage", this.getString(R.string.googleplayservices_errore));
            serviceOpenActivity.getInterstialAd(mActivity, mContext, activityErrore.class, dataBox, false, true, false);
            return;
        }

        // installIfNeeded runs before checkUpdate, so if it throws either Play Services exception
        // the update check is skipped and the Play Services error screen opens.
        try {
            /**
             * 2.1 aggiornamento security
             */
            ProviderInstaller.installIfNeeded(mContext);

            /**
             * 3. verifica aggiornamento
             */
            checkUpdate();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            dataBox.put("errorTitle", "Google Play Services");
            dataBox.put("errorMessage", this.getString(R.string.googleplayservices_errore));
            serviceOpenActivity.getInterstialAd(mActivity, mContext, activityErrore.class, dataBox, false, true, false);
        }
    }

    /**
     * A failed info request does not block startup: the failure listener continues to grabConsent,
     * just as when no update applies.
     */
    private void checkUpdate() {
        status.setText("checking App Update...");

        appUpdateManager = AppUpdateManagerFactory.create(mContext);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // An available update starts the flow only if IMMEDIATE is allowed, and an update
            // already in progress is resumed through the same flow; every other state continues to
            // consent.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                startUpdate(appUpdateInfo);
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                startUpdate(appUpdateInfo);
            } else {
                grabConsent();
            }
        });

        appUpdateInfoTask.addOnFailureListener(e -> grabConsent());
    }

    /**
     * The outcome of the update screen comes back to onActivityResult with
     * IMMEDIATE_APP_UPDATE_REQ_CODE; if the flow cannot even be launched, the update-required
     * error screen opens instead.
     */
    private void startUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, IMMEDIATE_APP_UPDATE_REQ_CODE);
        } catch (IntentSender.SendIntentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Map<String, String> dataBox = new HashMap<>();
            dataBox.put("errorTitle", this.getString(R.string.aggiornamento));
            // aggiornamento_necessario is used as a format string, with the app_market name as its
            // argument.
            dataBox.put("errorMessage", String.format(this.getString(R.string.aggiornamento_necessario), this.getString(R.string.app_market)));
            serviceOpenActivity.getInterstialAd(mActivity, mContext, activityErrore.class, dataBox, false, true, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMMEDIATE_APP_UPDATE_REQ_CODE) {
            Map<String, String> dataBox = new HashMap<>();
            dataBox.put("errorTitle", this.getString(R.string.aggiornamento));
            dataBox.put("errorMessage", String.format(this.getString(R.string.aggiornamento_necessario), this.getString(R.string.app_market)));
            // Only RESULT_OK continues to consent; a cancel or any other result shows the
            // update-required error, so the two error branches behave the same.
            if (resultCode == RESULT_CANCELED) {
                serviceOpenActivity.getInterstialAd(mActivity, mContext, activityErrore.class, dataBox, false, true, false);
            } else if (resultCode == RESULT_OK) {
                grabConsent();
            } else {
                serviceOpenActivity.getInterstialAd(mActivity, mContext, activityErrore.class, dataBox, false, true, false);
            }
        }
    }

    /**
     * All three paths (consent required, not required, or an exception from the consent manager)
     * end the same way: load the interstitial, load the app-open ad, and post goOut after 5000 ms.
     */
    private void grabConsent() {
        status.setText("verify Consents...");

        /**
         * 4. interstitial
         */
        final serviceInterstitial gads = new serviceInterstitial(mContext);

        try {
            /**
             * 5. Consent UMP
             */
            final GoogleMobileAdsConsentManager googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
            // When privacy options are not required, consent is not gathered and MobileAds is not
            // initialized here.
            if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
                // consentError is not inspected, so a consent error still goes on to ad loading
                // and goOut.
                googleMobileAdsConsentManager.gatherConsent(this, consentError -> {
                    boolean canRequestAds = googleMobileAdsConsentManager.canRequestAds();
                    // MobileAds is initialized and muted only when consent allows ad requests.
                    if (canRequestAds) {
                        MobileAds.initialize(this, initializationStatus -> {});
                        MobileAds.setAppMuted(true);
                    }
                    status.setText("...loading, please wait");
                    gads.loadInterstial();

                    /**
                     * 6. start open Add Activity
                     */
                    applicationPrirevex.AppOpenAdManager appOpenAdManager = new applicationPrirevex.AppOpenAdManager();
                    // The fixed 5000 ms delay gives the interstitial and the app-open ad time to
                    // load before goOut opens the main screen.
                    appOpenAdManager.loadAd(mContext);

                    /**
                     * 7. vai fuori tra 5 secondi
                     */
                    startHandler.postDelayed(this::goOut, 5000);
                });
            } else {
                status.setText("...loading, please wait");
                gads.loadInterstial();

                /**
                 * 6. start open Add Activity
                 */
                applicationPrirevex.AppOpenAdManager appOpenAdManager = new applicationPrirevex.AppOpenAdManager();
                appOpenAdManager.loadAd(mContext);

                /**
                 * 7. vai fuori tra 5 secondi
                 */
                startHandler.postDelayed(this::goOut, 5000);
            }
        } catch (Exception e) {
            // Any exception from the consent manager falls back to the same loading steps, so
            // startup still reaches goOut.
            status.setText("...loading, please wait");
            gads.loadInterstial();

            /**
             * 6. start open Add Activity
             */
            applicationPrirevex.AppOpenAdManager appOpenAdManager = new applicationPrirevex.AppOpenAdManager();
            appOpenAdManager.loadAd(mContext);

            /**
             * 7. vai fuori tra 5 secondi
             */
            startHandler.postDelayed(this::goOut, 5000);
        }
    }

    public void goOut() {
        // Opens activityMain through the same interstitial helper used for errors, with a null map
        // since there are no extras.
        serviceOpenActivity.getInterstialAd(mActivity, mContext, activityMain.class, null, false, true, false);
    }

    /**
     * Constructing a WebView is the test, and any exception gives false; on success the user agent
     * string is also saved as "userAgent" in the "Login" preferences.
     */
    private boolean checkWebview() {
        try {
            WebView myWebView = new WebView(mContext);
            String userAgent = myWebView.getSettings().getUserAgentString();
            servicePreferences.saveStringPrefs(mContext, "Login", "userAgent", userAgent);
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    private boolean checkPlayServices() {
        try {
            // Only ConnectionResult.SUCCESS counts, so every other status is treated as
            // unavailable and no resolution dialog is offered.
            return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
         * ricontrollo connessione...
         */
        if (network.getConnectivityStatus(mContext) == 0) {
            // Offline only triggers a red toast here; the startup sequence is neither rerun nor
            // stopped.
            serviceDialog.toastMessage(mContext, this.getString(R.string.connessione_assente), R.color.colorRed, R.color.colorWhite);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        startHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Routes the legacy back path to the dispatcher, so the close-application callback handles
        // it as well.
        onBackPressedDispatcher.onBackPressed();
    }
}
