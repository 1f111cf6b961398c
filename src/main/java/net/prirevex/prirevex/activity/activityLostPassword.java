/*
 * Runs the lost-password screen, which takes a user ID and an email, checks them locally, and
 * submits them to the site's account recovery form. A send-button click validates both fields,
 * checks connectivity and starts the getCookies task; its result, once it holds a session cookie,
 * is stored in preferences and in the WebView CookieManager before the makeRequest task posts the
 * form. The submitted values are kept in the activity fields idUtente and email, which makeRequest
 * reads later on its background thread. Toolbar navigation, the goMain link and the back gesture
 * all lead back to activityMain through an interstitial ad, and the menu opens links, the dialer
 * or the ad consent form.
 */
package net.prirevex.prirevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.prirevex.prirevex.R;
import net.prirevex.prirevex.async.AdvancedAsyncTask;
import net.prirevex.prirevex.function.main;
import net.prirevex.prirevex.function.network;
import net.prirevex.prirevex.service.GoogleMobileAdsConsentManager;
import net.prirevex.prirevex.service.serviceBanner;
import net.prirevex.prirevex.service.serviceDialog;
import net.prirevex.prirevex.service.serviceInterstitial;
import net.prirevex.prirevex.service.serviceJsoup;
import net.prirevex.prirevex.service.serviceLoad;
import net.prirevex.prirevex.service.serviceOpenActivity;
import net.prirevex.prirevex.service.serviceOpenLink;
import net.prirevex.prirevex.service.servicePreferences;

public class activityLostPassword extends AppCompatActivity {
    final Context mContext = this;
    final Activity mActivity = this;
    /**
     * Captured once when the field is initialized, so the callback registered in onCreate and the
     * forwarding in onBackPressed use the same dispatcher.
     */
    private final OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();
    private EditText edit_idUtente;
    private EditText edit_emailUtente;
    /**
     * Holds the uppercased ID from the last click; makeRequest reads this field instead of the
     * EditText, so it must be set before the task chain starts.
     */
    private String idUtente;
    private String email;
    private TextView errorMessage;
    private Button sendButton;
    public serviceInterstitial serviceInterstitial;
    /**
     * Shared loading indicator: getCookies shows it, and it is hidden only on an error path or
     * when makeRequest finishes.
     */
    public serviceLoad serviceLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lostpassword);

        serviceBanner.getBannerAd(mActivity, mContext);
        serviceInterstitial = new serviceInterstitial(mContext);
        serviceLoad = new serviceLoad(mContext);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setTitle(R.string.recupero_password);
        toolbar.setNavigationOnClickListener(view -> serviceOpenActivity.getInterstialAd(mActivity, mContext, activityMain.class, null, false, true, false));

        edit_idUtente = findViewById(R.id.idUtente);
        edit_emailUtente = findViewById(R.id.emailUtente);
        errorMessage = findViewById(R.id.errorMessage);

        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(view -> {
            // Resets the message first; the red colour is set again because a previous success
            // turned the same view green.
            errorMessage.setVisibility(View.GONE);

            main.setTextColor(mContext, errorMessage, R.color.colorRed);
            errorMessage.setText("");

            /** Valida email **/
            email = edit_emailUtente.getText().toString();
            // Both checks run one after the other, so when both fail the ID message, set second,
            // replaces the email message.
            if (!isValidEmail(email)) {
                errorMessage.setText(R.string.email_errata);
                errorMessage.setVisibility(View.VISIBLE);
            }

            /** Valida id utente **/
            idUtente = edit_idUtente.getText().toString().toUpperCase();
            if (!isValidIDUtente(idUtente)) {
                errorMessage.setText(R.string.idutente_errato);
                errorMessage.setVisibility(View.VISIBLE);
            }

            /** Invia dati **/
            if (isValidIDUtente(idUtente) && isValidEmail(email)) {
                // A status of 0 is handled as no connection; only a toast is shown and the button
                // stays enabled.
                if (network.getConnectivityStatus(mContext) == 0) {
                    serviceDialog.toastMessage(mContext, getString(R.string.connessione_assente), R.color.colorRed, R.color.colorWhite);
                } else {
                    // Starts the two-step chain: getCookies first, and makeRequest only if a
                    // session cookie comes back.
                    new getCookies().execute(new String[0]);

                    errorMessage.setVisibility(View.GONE);
                }
            }
        });

        TextView goMain = findViewById(R.id.goMain);
        goMain.setOnClickListener(view -> serviceOpenActivity.getInterstialAd(mActivity, mContext, activityMain.class, null, false, true, false));

        TextView idLost = findViewById(R.id.idLost);
        idLost.setOnClickListener(view -> serviceOpenActivity.getInterstialAd(mActivity, mContext, activityLostId.class, null, false, true, false));

        // Enabled from the start, so every back press goes to activityMain through the ad flow and
        // never simply finishes this screen.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                serviceOpenActivity.getInterstialAd(mActivity, mContext, activityMain.class, null, false, true, false);
            }
        };
        onBackPressedDispatcher.addCallback(callback);
    }

    private boolean isValidIDUtente(String idUtente) {
        // Only the length is checked, so any 8 characters pass, for example "12345678" or
        // "ABCDEFGH"; null and empty input fail.
        return !(idUtente == null) && idUtente.length() == 8;
    }

    private boolean isValidEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        // matches() needs the whole string to fit the address pattern, so an empty field or
        // trailing text fails.
        return pattern.matcher(email).matches();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // The shared help menu makes the main item visible on this screen.
        menu.findItem(R.id.main).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ricarica:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_ricarica), true);
                return true;
            case R.id.action_contattaci:
                // ACTION_DIAL only fills in the number in the dialer, so no call permission is
                // needed and the user still has to start the call.
                startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:177")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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
            case R.id.action_puntivendita:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_puntivendita), true);
                return true;
            case R.id.action_smartphone:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_smartphone), true);
                return true;
            case R.id.action_offerte_fibra:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_offerte_fibra), true);
                return true;
            case R.id.action_offerte_mobile:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_offerte_mobile), true);
                return true;
            case R.id.action_assistenza:
                serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_assistenza), true);
                return true;
            case R.id.option_privacy:
                // A local instance that shadows the field, so the ad loaded after the consent form
                // belongs to this menu action only.
                serviceInterstitial serviceInterstitial = new serviceInterstitial(mContext);
                try {
                    GoogleMobileAdsConsentManager googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
                    // The callback runs after the form closes; the SDK is started muted only if
                    // consent now allows ad requests, but the interstitial load is tried either
                    // way.
                    googleMobileAdsConsentManager.showPrivacyOptionsForm(this, formError -> {
                        if (googleMobileAdsConsentManager.canRequestAds()) {
                            MobileAds.initialize(this, initializationStatus -> {
                            });
                            MobileAds.setAppMuted(true);
                        }

                        serviceInterstitial.loadInterstial();
                    });
                } catch (Exception error) {
                    MobileAds.initialize(this, initializationStatus -> {
                    });
                    MobileAds.setAppMuted(true);

                    serviceInterstitial.loadInterstial();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onResume() {
        super.onResume();

        // Repeated on every return to the screen, so an offline user is warned before trying to
        // send.
        if (network.getConnectivityStatus(mContext) == 0) {
            serviceDialog.toastMessage(mContext, getString(R.string.connessione_assente), R.color.colorRed, R.color.colorWhite);
        }
    }

    public void onBackPressed() {
        // Sends legacy back calls through the dispatcher, so the registered callback handles them
        // too.
        onBackPressedDispatcher.onBackPressed();
    }

    /**
     * Gets a session cookie from the recovery page; the button stays disabled from onPreExecute
     * until one of the terminal paths below enables it again, which blocks a second chain while
     * one is running.
     */
    private class getCookies extends AdvancedAsyncTask<String[], String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hiding and then showing gives a new indicator with the wait text even if one was
            // already visible.
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            if (!serviceLoad.isShowing()) {
                serviceLoad.showLoading(getString(R.string.attendere), false);
            }

            sendButton.setText(getString(R.string.attendere));
            sendButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String[] args) {
            // The result is either a comma-separated cookie string or one of the fixed error
            // tokens handled in onPostExecute.
            return serviceJsoup.getCookies(mContext, "https://www.prirevex.it/account/forget");
        }

        @Override
        protected void onPostExecute(String response) {
            // Each listed token means the fetch failed; those cases remove the loader, show a
            // toast and restore the button.
            switch (response) {
                case "Exception":
                case "SocketTimeoutException":
                case "IOException":
                case "CertificateException":
                case "noResponse":
                case "notFound":
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);

                    sendButton.setText(R.string.recupera_password_button);
                    sendButton.setEnabled(true);
                    break;
                default:
                    // A reply counts as valid only if it names ACCOUNT_SESSID; any other text is
                    // handled the same way as an error token.
                    if (response.contains("ACCOUNT_SESSID")) {
                        // The whole cookie string, not just the session value, is stored under the
                        // "Login" preferences with key ACCOUNT_SESSID.
                        servicePreferences.saveStringPrefs(mContext, "Login", "ACCOUNT_SESSID", response);
                        
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true);
                        cookieManager.acceptCookie();
                        // File-scheme cookies are only turned on below Android 11 (API 30, R).
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            CookieManager.setAcceptFileSchemeCookies(true);
                        }

                        // Each comma-separated part becomes its own cookie, so
                        // "a=1,ACCOUNT_SESSID=x" results in two setCookie calls for the account
                        // path.
                        String[] cookies = response.split(",");
                        for (String cookie : cookies) {
                            cookieManager.setCookie("www.prirevex.it/account/", cookie);
                        }

                        // The loader stays visible here on purpose; makeRequest hides it when it
                        // finishes.
                        new makeRequest().execute(new String[0]);
                    } else {
                        if (serviceLoad.isShowing()) {
                            serviceLoad.hideLoading();
                        }
                        serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);

                        sendButton.setText(R.string.recupera_password_button);
                        sendButton.setEnabled(true);
                    }
                    break;
            }
        }

        /**
         * Resets the screen the same way as a failed fetch so the user can try again.
         */
        public void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);

            sendButton.setText(R.string.recupera_password_button);
            sendButton.setEnabled(true);
        }
    }

    private class makeRequest extends AdvancedAsyncTask<String[], String, String> {
        protected String doInBackground(String[] args) {
            // The form keys login and email carry the values saved at click time, not what the
            // fields hold now.
            Map<String, String> formData = new HashMap<>();
            formData.put("login", idUtente);
            formData.put("email", email);

            // Posts to the same page whose cookies were just stored.
            return serviceJsoup.submitForm(mContext, "https://www.prirevex.it/account/forget", formData);
        }

        @Override
        protected void onPostExecute(String response) {
            // Uses the same error tokens as getCookies, with the same recovery steps.
            switch (response) {
                case "Exception":
                case "SocketTimeoutException":
                case "IOException":
                case "CertificateException":
                case "noResponse":
                case "notFound":
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);

                    sendButton.setText(R.string.recupera_password_button);
                    sendButton.setEnabled(true);
                    break;
                default:
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    // The result is read by matching known phrases in the lowercased page text:
                    // one means no account matches, the other means the credentials email was
                    // sent.
                    if (response.toLowerCase().contains("nessun account corrisponde alle informazioni che hai inserito")) {
                        errorMessage.setText(R.string.nessun_account);
                        errorMessage.setVisibility(View.VISIBLE);
                    } else if (response.toLowerCase().contains("email con le tue credenziali su questo indirizzo")) {
                        // On success the message includes the submitted email, turns green and the
                        // inputs are cleared so the request is not sent again by accident.
                        errorMessage.setText(String.format(getString(R.string.invio_email_password), email));

                        main.setTextColor(mContext, errorMessage, R.color.colorGreen);
                        errorMessage.setVisibility(View.VISIBLE);

                        edit_idUtente.setText("");
                        edit_emailUtente.setText("");
                    } else {
                        // Page text matching neither phrase is treated as an unexpected reply and
                        // only the generic error toast is given.
                        serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
                        errorMessage.setVisibility(View.VISIBLE);
                    }

                    // Every non-error reply ends here, so the button is always usable again after
                    // a response.
                    sendButton.setText(R.string.recupera_password_button);
                    sendButton.setEnabled(true);
            }
        }

        /**
         * Same recovery as the error tokens, for failures raised during the form submission.
         */
        public void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);

            sendButton.setText(R.string.recupera_password_button);
            sendButton.setEnabled(true);
        }
    }
}
