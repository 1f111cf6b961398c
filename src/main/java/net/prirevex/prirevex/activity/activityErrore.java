/*
 * Shows an error screen whose title and message come from the intent extras "errorTitle" and
 * "errorMessage", with a banner ad on top, while both the close button and the back gesture go to
 * main.closeApplications. The options menu dials a number, shows the ad privacy-options form
 * before initializing the ads SDK and loading an interstitial, or opens one of several web links
 * taken from string resources through serviceOpenLink. Each resume shows a warning toast when
 * network.getConnectivityStatus returns 0.
 */
package net.prirevex.prirevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;

import net.prirevex.prirevex.R;
import net.prirevex.prirevex.function.main;
import net.prirevex.prirevex.function.network;
import net.prirevex.prirevex.service.GoogleMobileAdsConsentManager;
import net.prirevex.prirevex.service.serviceBanner;
import net.prirevex.prirevex.service.serviceDialog;
import net.prirevex.prirevex.service.serviceInterstitial;
import net.prirevex.prirevex.service.serviceOpenLink;

public class activityErrore extends AppCompatActivity {

    private final Activity mActivity = this;
    private final Context mContext = this;
    /**
     * The dispatcher is fetched once, while the activity is constructed, and the callback added in
     * onCreate and the onBackPressed override both work on this same instance.
     */
    private final OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();

    // Functions on Create Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_errore);

        // Set banner
        serviceBanner.getBannerAd(mActivity, mContext);

        // Set context label
        Intent intent = getIntent();
        // A missing extra gives null here, and setText with null leaves the text view empty.
        String errorTitle = intent.getStringExtra("errorTitle");
        String errorMessage = intent.getStringExtra("errorMessage");
        TextView errorTitleText = findViewById(R.id.errorTitle);
        errorTitleText.setText(errorTitle);
        TextView errorMessageText = findViewById(R.id.errorMessage);
        errorMessageText.setText(errorMessage);

        // Set button chiusura
        Button button_close = findViewById(R.id.close);
        button_close.setText(R.string.chiudi_button);
        // The button and the back callback below call the same closing routine, so both ways out
        // behave alike.
        button_close.setOnClickListener(v -> main.closeApplications(mContext, mActivity));

        // Close application on back action
        onBackPressedDispatcher.addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                main.closeApplications(mContext, mActivity);
            }
        });
    }

    // Functions on Create Menu Activity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate menu item
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_help, menu);
        // Forces the main item visible on this screen whatever its state in the menu resource.
        MenuItem mainItem = menu.findItem(R.id.main);
        mainItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        //Find item id from menu
        int id = item.getItemId();
        serviceInterstitial interstitial;
        Intent intent;
        //Do function by id
        switch(id) {
            case R.id.action_contattaci:
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed and the user still places the call.
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:177"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            case R.id.option_privacy:
                // The interstitial is created before the try so that both the form callback and
                // the catch branch can load it.
                interstitial = new serviceInterstitial(mContext);
                try {
                    GoogleMobileAdsConsentManager googleMobileAdsConsentManager =
                            GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
                    // After the form is dismissed, with or without formError, the SDK is
                    // initialized and muted only if canRequestAds allows it, while the
                    // interstitial load runs either way.
                    googleMobileAdsConsentManager.showPrivacyOptionsForm(this, formError -> {
                            // Initialize the Google Mobile Ads SDK.
                            if (googleMobileAdsConsentManager.canRequestAds()) {
                                MobileAds.initialize(this, initializationStatus -> {
                                });
                                MobileAds.setAppMuted(true);
                            }
                            interstitial.loadInterstial();
                        });
                } catch (Exception e) {
                    // Initialize the Google Mobile Ads SDK.
                    MobileAds.initialize(this, initializationStatus -> {
                    });
                    // Any exception from getting the consent manager or showing the form lands
                    // here, and the SDK is then initialized and muted without the canRequestAds
                    // check used above.
                    MobileAds.setAppMuted(true);
                    interstitial.loadInterstial();
                }
                return true;
            case R.id.action_puntivendita:
                // Each link item passes a URL string resource to serviceOpenLink with the same
                // trailing true and reports the item as handled.
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_puntivendita), true);
                return true;
            case R.id.action_offerte_fibra:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_offerte_fibra), true);
                return true;
            case R.id.action_offerte_mobile:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_offerte_mobile), true);
                return true;
            case R.id.action_smartphone:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_smartphone), true);
                return true;
            case R.id.action_assistenza:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_assistenza), true);
                return true;
            case R.id.action_ricarica:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_ricarica), true);
                return true;
            case R.id.action_applications:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.market_apps), true);
                return true;
            case R.id.action_review:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.app_market), true);
                return true;
            case R.id.action_privacy:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.app_privacy), true);
                return true;
        }
        // Ids not matched above, such as the main item, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // Functions on Resume Activity
    @Override
    public void onResume() {
        super.onResume();

        // A status of 0 counts as no connection, and since this runs on every resume the warning
        // comes back each time the screen returns.
        if (network.getConnectivityStatus(mContext) == 0) {
            serviceDialog.toastMessage(mContext, getString(R.string.connessione_assente), R.color.colorRed, R.color.colorWhite);
        }
    }

    // Functions on backPressed Activity
    @Override
    public void onBackPressed() {
        // Sends the older back call into the dispatcher so the callback registered in onCreate
        // handles it.
        onBackPressedDispatcher.onBackPressed();
    }
}
