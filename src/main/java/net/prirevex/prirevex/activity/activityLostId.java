/*
 * Runs the screen where a user asks for a lost account ID by entering a first name, a surname and
 * a phone number. When send is pressed, the three inputs are checked locally and connectivity is
 * tested. Then two background tasks run in a chain: getCookies fetches cookies from the recovery
 * page and loads them into the WebView CookieManager, and only when a session cookie is present
 * does makeRequest post the form. The reply text is scanned for known phrases and leads to a
 * not-found message, a green confirmation or a generic error toast. The loading dialog and the
 * send button are shared by both tasks: the first task shows the dialog and disables the button,
 * and whichever step ends the chain hides the dialog and re-enables the button.
 */
package net.prirevex.prirevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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

public class activityLostId extends AppCompatActivity {

    /**
     * Both references point at this activity, because the helper services take the context and the
     * activity as separate arguments.
     */
    final Context mContext = this;
    final Activity mActivity = this;

    private Button sendButton;
    private EditText edit_nome, edit_cognome, edit_telefono;
    /**
     * These are filled from the inputs only when send is clicked. makeRequest reads them later on
     * its background thread and in its result, so edits made while a request runs change neither
     * what is sent nor the number shown in the confirmation.
     */
    private String telefono, nome, cognome;
    private TextView errorMessage;

    /**
     * This is the loading dialog that getCookies shows and that whichever task ends the request
     * chain hides.
     */
    public serviceLoad serviceLoad;

    public serviceInterstitial serviceInterstitial;

    private final OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lostid);

        serviceBanner.getBannerAd(mActivity, mContext);
        serviceInterstitial = new serviceInterstitial(mContext);

        serviceLoad = new serviceLoad(mContext);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.recupero_id);
        // The toolbar navigation, the goMain link and the back callback all call the same helper
        // with the same arguments, so changing where "back" leads means changing all three.
        toolbar.setNavigationOnClickListener(v -> serviceOpenActivity.getInterstialAd(mActivity, mContext, activityMain.class, null, false, true, false));

        edit_nome = findViewById(R.id.nome);
        edit_cognome = findViewById(R.id.cognome);
        edit_telefono = findViewById(R.id.telefono);

        errorMessage = findViewById(R.id.errorMessage);

        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(v -> {

            // The label is reset before validation, and its color must be reset too because a
            // successful earlier request turns it green.
            errorMessage.setVisibility(View.GONE);
            main.setTextColor(mContext, errorMessage, R.color.colorRed);
            errorMessage.setText("");

            //METODI DI CONTROLLO DATI INSERITI NEL FORM
            telefono = edit_telefono.getText().toString();
            // Each failing check overwrites the label text, so when several fields are wrong only
            // the last one checked is shown: for example, a bad phone number and a two-letter
            // surname show only the surname message.
            if(!isValidTelefono(telefono)){
                errorMessage.setText(R.string.telefono_errato);
                errorMessage.setVisibility(View.VISIBLE);
            }
            nome = edit_nome.getText().toString();
            if(!isValidNome(nome)){
                errorMessage.setText(R.string.nome_errato);
                errorMessage.setVisibility(View.VISIBLE);
            }
            cognome = edit_cognome.getText().toString();
            if(!isValidCognome(cognome)){
                errorMessage.setText(R.string.cognome_errato);
                errorMessage.setVisibility(View.VISIBLE);
            }
            // The checks are evaluated again here to decide whether to stop, so no request starts
            // unless all three inputs pass.
            if(!isValidNome(nome) || !isValidCognome(cognome) || !isValidTelefono(telefono)){
                return;
            }

            // Controllo se è presente una connessione ad internet
            int connectionStatus = network.getConnectivityStatus(mContext);
            // A status of 0 is treated as offline, in which case the user only gets a toast and
            // the form keeps what was typed.
            if (connectionStatus == 0) {
                serviceDialog.toastMessage(mContext, getString(R.string.connessione_assente), R.color.colorRed, R.color.colorWhite);
            }
            else {

                // Only the cookie task starts here, and it launches makeRequest itself once a
                // session cookie arrives.
                new getCookies().execute(new String[0]);
                errorMessage.setVisibility(View.GONE);

            }
        });

        TextView goMain = findViewById(R.id.goMain);
        goMain.setOnClickListener(v -> serviceOpenActivity.getInterstialAd(mActivity, mContext, activityMain.class, null, false, true, false));

        TextView passwordLost = findViewById(R.id.passwordLost);
        passwordLost.setOnClickListener(v -> serviceOpenActivity.getInterstialAd(mActivity, mContext, activityLostPassword.class, null, false, true, false));

        // Back leads to the main screen through the interstitial helper rather than simply
        // finishing this activity.
        onBackPressedDispatcher.addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                serviceOpenActivity.getInterstialAd(mActivity, mContext, activityMain.class, null, false, true, false);
            }
        });

    }

    private boolean isValidNome(String nome) {
        // The length counts every character including spaces, so "Al" fails while "Al " passes;
        // the same rule applies to the surname.
        return nome != null && nome.length() >= 3;
    }

    private boolean isValidCognome(String cognome) {
        return cognome != null && cognome.length() >= 3;
    }

    private boolean isValidTelefono(String telefono) {
        // Accepts 1 to 12 digits only: "3331234567" passes, but a leading "+" or any space fails
        // the regex, and 13 digits fail the length check.
        return telefono != null && (telefono.length() < 13) && (telefono.matches("[0-9]+"));
    }

    // Impostazioni del menu in alto
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        MenuItem homeButton = menu.findItem(R.id.main);
        // Forces the main item to be visible in the shared help menu, whatever state the menu
        // resource gives it.
        homeButton.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_review) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.app_market), true);
            return true;
        }
        if (id == R.id.action_privacy) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.app_privacy), true);
            return true;
        }
        if (id == R.id.action_contattaci) {
            // ACTION_DIAL only opens the dialer with the number filled in, so the user still
            // places the call and no call permission is involved.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:177"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_assistenza) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_assistenza), true);
            return true;
        }
        if (id == R.id.action_puntivendita) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_puntivendita), true);
            return true;
        }
        if (id == R.id.action_offerte_mobile) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_offerte_mobile), true);
            return true;
        }
        if (id == R.id.action_offerte_fibra) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_offerte_fibra), true);
            return true;
        }
        if (id == R.id.action_ricarica) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_ricarica), true);
            return true;
        }
        if (id == R.id.action_smartphone) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_smartphone), true);
            return true;
        }
        if (id == R.id.action_applications) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.market_apps), true);
            return true;
        }
        if (id == R.id.option_privacy) {
            // This local instance shadows the field and is the one that both the consent callback
            // and the fallback path load.
            final serviceInterstitial serviceInterstitial = new serviceInterstitial(mContext);
            try {
                GoogleMobileAdsConsentManager googleMobileAdsConsentManager =
                        GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
                // After the privacy form closes, ads are initialized and muted only if consent now
                // allows requests, but an interstitial load is attempted either way, and formError
                // is not inspected.
                googleMobileAdsConsentManager.showPrivacyOptionsForm(
                        this,
                        formError -> {
                            if (googleMobileAdsConsentManager.canRequestAds()) {
                                MobileAds.initialize(this, initializationStatus -> {
                                });
                                MobileAds.setAppMuted(true);
                            }
                            serviceInterstitial.loadInterstial();
                        });
            } catch (Exception e) {
                // If getting or showing the form throws, ads are initialized and muted without any
                // consent check, and an interstitial is loaded.
                MobileAds.initialize(this, initializationStatus -> {
                });
                MobileAds.setAppMuted(true);
                serviceInterstitial.loadInterstial();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Controllo se è presente una connessione ad internet
        int connectionStatus = network.getConnectivityStatus(mContext);
        // The check runs on every resume, so returning to this screen while offline shows the
        // toast again.
        if (connectionStatus == 0) {
            serviceDialog.toastMessage(mContext, getString(R.string.connessione_assente), R.color.colorRed, R.color.colorWhite);
        }

    }

    @Override
    public void onBackPressed() {onBackPressedDispatcher.onBackPressed();}

    /**
     * This is the first step of the chain: it fetches cookies for the recovery page and, on
     * success, hands off to makeRequest without closing the loading dialog.
     */
    private class getCookies extends AdvancedAsyncTask<String[], String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Controllo se il dialog è gia attivo e lo chiudo
            if (serviceLoad.isShowing()) {
                // Hiding any open dialog before showing it again means only one loading dialog,
                // with the wait text, is on screen.
                serviceLoad.hideLoading();
            }

            // Avvio il dialog di loading
            if(!serviceLoad.isShowing()) {
                serviceLoad.showLoading(getString(R.string.attendere), false);
            }

            sendButton.setText(getString(R.string.attendere));
            // The button stays disabled until a path of this task or of makeRequest re-enables it,
            // which blocks a second submission while the chain runs.
            sendButton.setEnabled(false);

        }
        @Override
        protected String doInBackground(String[] strings) {
            // serviceJsoup reports failures as the fixed strings matched in onPostExecute, and any
            // other value is treated as a comma-separated cookie string.
            return serviceJsoup.getCookies(mContext, "https://www.prirevex.it/account/forget");
        }
        @Override
        protected void onPostExecute(String result) {
            // Each failure string, like a reply without a session id, hides the dialog, shows a
            // generic error toast and restores the button.
            switch (result) {
                case "notFound":
                case "noResponse":
                case "IOException":
                case "Exception":
                case "CertificateException":
                case "SocketTimeoutException":
                    // Chiudo loading dialog
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading(); }
                    serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
                    sendButton.setText(R.string.recupera_id_button);
                    sendButton.setEnabled(true);
                    break;
                default:
                    // The session id cookie decides whether the form is posted. The whole result
                    // is saved to preferences and then split on commas, so "A=1,ACCOUNT_SESSID=x"
                    // becomes two setCookie calls for the account path.
                    if (result.contains("ACCOUNT_SESSID")) {
                        servicePreferences.saveStringPrefs(mContext, "Login", "ACCOUNT_SESSID", result);
                        CookieManager mCookieManager = CookieManager.getInstance();
                        mCookieManager.setAcceptCookie(true);
                        mCookieManager.acceptCookie();
                        // setAcceptFileSchemeCookies is called only on versions below Android 11
                        // (R).
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            CookieManager.setAcceptFileSchemeCookies(true);
                        }
                        final String[] cookiesValues = result.split(",");
                        for (String cookiesValue : cookiesValues) {
                            mCookieManager.setCookie("www.prirevex.it/account/", cookiesValue);
                        }
                        // The dialog and the disabled button are left as they are, because
                        // makeRequest closes them when it finishes.
                        new makeRequest().execute(new String[0]);
                    }
                    else {
                        // Chiudo loading dialog
                        if (serviceLoad.isShowing()) {
                            serviceLoad.hideLoading(); }
                        serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
                        sendButton.setText(R.string.recupera_id_button);
                        sendButton.setEnabled(true);
                    }
                    break;
            }
        }
        @Override
        protected void onBackgroundError(Exception e) {
            // Chiudo loading dialog
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading(); }
            serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
            sendButton.setText(R.string.recupera_id_button);
            sendButton.setEnabled(true);
        }
    }

    /**
     * This is the second step: it posts the three stored inputs to the same page and interprets
     * the returned text, and it relies on the dialog that getCookies left open.
     */
    private class makeRequest extends AdvancedAsyncTask<String[], String, String> {

        @Override
        protected String doInBackground(String[] strings) {
            final Map < String, String > data = new HashMap<>();
            // The surname field "cognome" is sent under "prenom" and the first-name field "nome"
            // under "nom", and the phone under "msisdn".
            data.put("nom", nome);
            data.put("prenom", cognome);
            data.put("msisdn", telefono);
            return serviceJsoup.submitForm(mContext, "https://www.prirevex.it/account/forget", data);
        }
        @Override
        protected void onPostExecute(String result) {
            switch (result) {
                case "notFound":
                case "noResponse":
                case "IOException":
                case "Exception":
                case "CertificateException":
                case "SocketTimeoutException":
                    // Chiudo loading dialog
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading(); }
                    serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
                    sendButton.setText(R.string.recupera_id_button);
                    sendButton.setEnabled(true);
                    break;
                default:
                    // Chiudo loading dialog
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading(); }

                    // The reply is matched by lowercase substrings of fixed Italian phrases, so
                    // any change in the page wording falls into the generic error branch.
                    if(result.toLowerCase().contains("nessun account corrisponde alle informazioni che hai inserito")) {
                        errorMessage.setText(R.string.nessun_account);
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                    else if(result.toLowerCase().contains("email con le tue credenziali")) {
                        // On success the label turns green and shows the phone number, and the
                        // inputs are cleared; the text still gets the number because the telefono
                        // field is unaffected by clearing the input.
                        errorMessage.setText(String.format(getString(R.string.invio_email_credenziali), telefono));
                        main.setTextColor(mContext, errorMessage, R.color.colorGreen);
                        errorMessage.setVisibility(View.VISIBLE);
                        edit_nome.setText("");
                        edit_cognome.setText("");
                        edit_telefono.setText("");
                    }
                    else {
                        // An unrecognised reply shows a toast and makes the label visible with
                        // whatever text it holds, which after the reset at click time is empty.
                        serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
                        errorMessage.setVisibility(View.VISIBLE);
                    }

                    // The button is restored after all three reply cases.
                    sendButton.setText(R.string.recupera_id_button);
                    sendButton.setEnabled(true);
                    break;
            }
        }
        @Override
        protected void onBackgroundError(Exception e) {
            // Chiudo loading dialog
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading(); }
            serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
            sendButton.setText(R.string.recupera_id_button);
            sendButton.setEnabled(true);
        }
    }
}
