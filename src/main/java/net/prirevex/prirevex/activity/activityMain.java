/*
 * Runs the sign-in screen: it checks an 8-character user ID and a password of at least 4
 * characters, then chains two background tasks. getCookies fetches the account page's cookies,
 * stores them and copies them into the WebView CookieManager, and only then starts makeLogin,
 * which posts the credentials and reads the returned HTML to pick an error message or open
 * activityNavigation. Saved accounts live as a Gson JSON list under the "courses" key of the
 * "Login" preferences. loadData, saveUser and deleteUser all read or rewrite that list and keep
 * loginArrayList in step with it. A local "loginUpdater" broadcast, received only between onResume
 * and onPause, fills the form or deletes a saved account. The sign-in button stays disabled until
 * the notification-permission flow refreshes the Firebase token.
 */
package net.prirevex.prirevex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.prirevex.prirevex.R;
import net.prirevex.prirevex.adapter.adapterLogin;
import net.prirevex.prirevex.async.AdvancedAsyncTask;
import net.prirevex.prirevex.data.dataLogin;
import net.prirevex.prirevex.function.main;
import net.prirevex.prirevex.function.network;
import net.prirevex.prirevex.service.GoogleMobileAdsConsentManager;
import net.prirevex.prirevex.service.serviceBanner;
import net.prirevex.prirevex.service.serviceDialog;
import net.prirevex.prirevex.service.serviceFirebase;
import net.prirevex.prirevex.service.serviceInterstitial;
import net.prirevex.prirevex.service.serviceJsoup;
import net.prirevex.prirevex.service.serviceLoad;
import net.prirevex.prirevex.service.serviceOpenActivity;
import net.prirevex.prirevex.service.serviceOpenLink;
import net.prirevex.prirevex.service.servicePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class activityMain extends AppCompatActivity {

    public serviceInterstitial serviceInterstitial;
    /**
     * One loading dialog is shared by both tasks: getCookies opens it, and every end path of the
     * chain closes it.
     */
    public serviceLoad serviceLoad;
    private EditText edit_idUtente;
    private EditText loginPassword;
    private TextView loginError;
    private Button signinButton;
    private CheckBox loginCheckbox;
    /**
     * Snapshot of the form taken on each sign-in tap, with the ID upper-cased. makeLogin reads
     * these fields on its background thread and again in onPostExecute, and a "usadati" broadcast
     * can overwrite them.
     */
    private String idUtente;
    private String password;
    final Context mContext = this;
    final Activity mActivity = this;
    private RecyclerView loginRV;
    private LinearLayout linearCourses;
    /**
     * In-memory copy of the saved-account JSON. loadData, deleteUser and saveUser each replace it.
     * saveUser appends to it, so it must not be null; loadData makes sure of that by turning a
     * missing list into an empty one.
     */
    private ArrayList<dataLogin> loginArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before every findViewById below.
        setContentView(R.layout.act_main);

        /* ***************************************************************************
            LOAD ADS AND INTERSTITIAL
         ***************************************************************************** */
        serviceBanner.getBannerAd(mActivity, mContext);
        serviceInterstitial = new serviceInterstitial(mContext);

        /* ***************************************************************************
            PAGE INITIALIZE
         ***************************************************************************** */
        serviceLoad = new serviceLoad(mContext);
        loginRV = findViewById(R.id.idRVCourses);
        linearCourses = findViewById(R.id.linearCourses);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setTitle(getString(R.string.app_name));
        edit_idUtente = findViewById(R.id.idUtente);
        loginPassword = findViewById(R.id.password);
        loginCheckbox = findViewById(R.id.loginCheckbox);
        // Checked by default, so each successful login is saved unless the user unticks it.
        loginCheckbox.setChecked(true);
        loginError = findViewById(R.id.loginError);
        signinButton = findViewById(R.id.signinButton);
        // Kept disabled until askNotificationPermission, or its launcher callback, refreshes the
        // token and enables it.
        signinButton.setEnabled(false);
        // Called after loginRV and linearCourses are bound, because it shows or hides them.
        loadData();

        /* ***************************************************************************
            LOGIN BUTTON ONCLICK METHOD
         ***************************************************************************** */
        signinButton.setOnClickListener(view -> {
            // The previous error is cleared first, so a message only shows when this attempt fails
            // a check.
            loginError.setVisibility(View.GONE);
            loginError.setText("");
            password = loginPassword.getText().toString();
            // Both checks run and set the same message, so it appears if either field fails.
            if (!isValidPassword(password)) {
                loginError.setText(R.string.dati_non_corretti);
                loginError.setVisibility(View.VISIBLE);
            }
            // The ID is upper-cased before the length check; "ab12cd34" becomes "AB12CD34", 8
            // characters, and passes.
            idUtente = edit_idUtente.getText().toString().toUpperCase();
            if (!isValidIDUtente(idUtente)) {
                loginError.setText(R.string.dati_non_corretti);
                loginError.setVisibility(View.VISIBLE);
            }
            if (isValidIDUtente(idUtente) && isValidPassword(password)) {
                // A connectivity status of 0 is treated as offline: only a toast is shown and no
                // request starts.
                if (network.getConnectivityStatus(mContext) == 0) {
                    serviceDialog.toastMessage(mContext, getString(R.string.connessione_assente), R.color.colorRed, R.color.colorWhite);
                } else {
                    goLogin();
                }
            }
        });

        /* ***************************************************************************
            PASSWORD LOST BUTTON ONCLICK METHOD
         ***************************************************************************** */
        TextView passwordLost = findViewById(R.id.passwordLost);
        passwordLost.setOnClickListener(view -> serviceOpenActivity.getInterstialAd(mActivity, mContext, activityLostPassword.class, null, false, true, false));

        /* ***************************************************************************
            ID LOST BUTTON ONCLICK METHOD
         ***************************************************************************** */
        TextView idLost = findViewById(R.id.idLost);
        idLost.setOnClickListener(view -> serviceOpenActivity.getInterstialAd(mActivity, mContext, activityLostId.class, null, false, true, false));

        /* ***************************************************************************
            SIGNUP BUTTON ONCLICK METHOD
         ***************************************************************************** */
        Button regButton = findViewById(R.id.regButton);
        regButton.setOnClickListener(view -> serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_subscribe), true));

        /* ***************************************************************************
            REQUEST PERMISSION
         ***************************************************************************** */
        askNotificationPermission();

        /* ***************************************************************************
            BACK PRESSED
         ***************************************************************************** */
        onBackPressedDispatcher.addCallback(new OnBackPressedCallback(true) {
            // Registered as enabled, so this callback handles every back press and the default
            // back navigation never runs.
            @Override
            public void handleOnBackPressed() {
                // Back closes the app through main.closeApplications instead of finishing only
                // this screen.
                main.closeApplications(mContext, mActivity);
            }
        });
    }

    // Launcher for the notification permission request
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        // isGranted is ignored, so a granted or a denied permission both lead to a token refresh
        // and an enabled button. Registering in a field initializer meets the rule that result
        // launchers are registered before the activity starts.
        serviceFirebase.refreshToken(mContext);
        signinButton.setEnabled(true);
    });

    /**
     * Only one branch delays enabling the button: API 33 or higher, permission not granted and no
     * rationale due. There the launcher callback enables it. Every other branch refreshes the
     * token and enables the button at once.
     */
    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale would be due, no rationale is shown and no request is made;
                // sign-in simply proceeds.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    serviceFirebase.refreshToken(mContext);
                    signinButton.setEnabled(true);
                } else {
                    /* ***************************************************************************
                        Directly ask for the permission
                     ***************************************************************************** */
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            } else {
                serviceFirebase.refreshToken(mContext);
                signinButton.setEnabled(true);
            }
        } else {
            serviceFirebase.refreshToken(mContext);
            signinButton.setEnabled(true);
        }
    }

    /* ***************************************************************************
        LOAD PREFERENCES DATA
     ***************************************************************************** */
    private void loadData() {
        // getting the data from shared prefs and storing it in our array list
        String jsonLogins = servicePreferences.getStringPrefs(mContext, "Login", "courses", null);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<dataLogin>>() {}.getType();
        // Gson returns null for null input, so on first run, with nothing saved, the code takes
        // the empty-list branch below.
        loginArrayList = gson.fromJson(jsonLogins, type);
        // check below if the array list is empty or not
        if (loginArrayList == null || loginArrayList.size() < 1) {
            loginArrayList = new ArrayList<>();
            // With no saved accounts, the whole saved-accounts area is hidden, not just left
            // empty.
            linearCourses.setVisibility(View.GONE);
        } else {
            buildRecyclerView();
        }
    }

    /* ***************************************************************************
        BUILD RECYCLERVIEW
     ***************************************************************************** */
    private void buildRecyclerView() {
        linearCourses.setVisibility(View.VISIBLE);
        // A new adapter is built on each call, so calling this after loginArrayList changes
        // redraws the list.
        adapterLogin loginAdapter = new adapterLogin(loginArrayList, activityMain.this);
        LinearLayoutManager manager = new LinearLayoutManager(activityMain.this, LinearLayoutManager.HORIZONTAL, false);
        // setting layout manager to our recycler view.
        loginRV.setHasFixedSize(false);
        loginRV.setLayoutManager(manager);
        // setting adapter to our recycler view.
        loginRV.setAdapter(loginAdapter);
    }

    /* ***************************************************************************
        GO LOGIN
     ***************************************************************************** */
    public void goLogin() {
        // The stored session ID and all WebView cookies are cleared before new cookies are
        // fetched, so an old session cannot mix with the new one. The null callbacks mean the
        // removals are not awaited.
        servicePreferences.deleteSinglePrefs(mContext, "Login", "ACCOUNT_SESSID");
        CookieManager.getInstance().flush();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().removeSessionCookies(null);
        // The empty array only satisfies the task's parameter type; doInBackground ignores it.
        new getCookies().execute(new String[0]);
        loginError.setVisibility(View.GONE);
    }

    /**
     * First step of the chain: it gets the session cookies that makeLogin's request depends on.
     */
    private class getCookies extends AdvancedAsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any open dialog is hidden first, so the second check always opens a fresh one with
            // the wait text.
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            if (!serviceLoad.isShowing()) {
                serviceLoad.showLoading(getString(R.string.attendere), false);
            }
            // Disabling the button stops a second tap from starting a parallel chain. Each end
            // path restores the text and enables it again.
            signinButton.setText(getString(R.string.attendere));
            signinButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String[] strings) {
            // The helper returns either one of the error marker strings listed below or the cookie
            // text.
            return serviceJsoup.getCookies(mContext, "https://www.prirevex.it/account/consumi-e-credito");
        }

        @Override
        protected void onPostExecute(String s) {
            // Marker strings are caught first. Any other string counts as cookies only if it
            // contains "ACCOUNT_SESSID"; otherwise the same error handling runs.
            switch (s) {
                case "notFound", "IOException", "Exception", "noResponse", "CertificateException", "SocketTimeoutException" -> {
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
                    signinButton.setText(R.string.accedi_button);
                    signinButton.setEnabled(true);
                }
                default -> {
                    if (s.contains("ACCOUNT_SESSID")) {
                        // The whole cookie string is stored, not just the session value.
                        servicePreferences.saveStringPrefs(mContext, "Login", "ACCOUNT_SESSID", s);
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true);
                        cookieManager.acceptCookie();
                        // The file-scheme cookie setting is applied only below API 30.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            CookieManager.setAcceptFileSchemeCookies(true);
                        }
                        // Each comma-separated part is set on its own for the account path;
                        // "a=1,ACCOUNT_SESSID=x" gives two setCookie calls, so later WebViews
                        // share this session.
                        String[] cookiesString = s.split(",");
                        for (String cookie : cookiesString) {
                            cookieManager.setCookie("www.prirevex.it/account/", cookie);
                        }
                        // The loading dialog stays open on purpose; makeLogin has no onPreExecute
                        // and closes it in onPostExecute.
                        new makeLogin().execute(new String[0]);
                    } else {
                        if (serviceLoad.isShowing()) {
                            serviceLoad.hideLoading();
                        }
                        serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
                        signinButton.setText(R.string.accedi_button);
                        signinButton.setEnabled(true);
                    }
                }
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
            signinButton.setText(R.string.accedi_button);
            signinButton.setEnabled(true);
        }
    }

    /**
     * Second step of the chain. It runs only after getCookies has installed a cookie string that
     * contains the session ID.
     */
    private class makeLogin extends AdvancedAsyncTask<String[], String, String> {

        @Override
        protected String doInBackground(String[] strings) {
            // User ID and password used to sign in
            Map<String, String> loginData = new HashMap<>();
            // Form field names the login page expects. The values are the snapshot taken on the
            // sign-in tap.
            loginData.put("login-ident", idUtente);
            loginData.put("login-pwd", password);
            return serviceJsoup.loginSubmit(mContext, "https://www.prirevex.it/account/consumi-e-credito", loginData);
        }

        @Override
        protected void onPostExecute(String s) {
            switch (s) {
                case "notFound", "IOException", "Exception", "noResponse", "CertificateException", "SocketTimeoutException" -> {
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
                    signinButton.setText(R.string.accedi_button);
                    signinButton.setEnabled(true);
                }
                default -> {
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    // The page is lower-cased so matching ignores case. Tests run in this order:
                    // wrong-credentials text, closed-account text, the user ID appearing in the
                    // page (taken as logged in), then a fallback.
                    String text = s.toLowerCase();
                    if (text.contains("utente o password non corretto")) {
                        loginError.setText(R.string.dati_non_corretti);
                        loginError.setVisibility(View.VISIBLE);
                    } else if (text.contains("questo account \u00e8 stato chiuso")) {
                        loginError.setText(R.string.account_chiuso);
                        loginError.setVisibility(View.VISIBLE);
                    } else if (text.contains(idUtente.toLowerCase())) {
                        String idTelefono;
                        String utente = "";
                        try {
                            Document doc = Jsoup.parse(s);
                            // The first element matching either selector gives the display name.
                            // Element 1 of the second selection gives the line number, with its
                            // "Linea: " prefix removed. If a match is missing or there are fewer
                            // than two elements, the exception is recorded and the phone is left
                            // empty. utente keeps any value set before the failure, so a found
                            // name with a missing second element still saves the name.
                            Element divNome = doc.select(".div.current-user, div.identite").first();
                            Objects.requireNonNull(divNome);
                            utente = divNome.text();
                            Elements spanMSISDN = doc.select(".div.current-user, div.smaller");
                            idTelefono = spanMSISDN.get(1).text().replace("Linea: ", "");
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            idTelefono = "";
                        }
                        FirebaseCrashlytics.getInstance().setUserId(idUtente);
                        // With "remember" checked, saveUser saves the account and opens navigation
                        // itself. Without it, navigation opens directly with the ID and phone but
                        // no password, and the last flag set to true.
                        if (loginCheckbox.isChecked()) {
                            saveUser(idUtente, password, utente, idTelefono, true);
                        } else {
                            Map<String, String> item = new HashMap<>();
                            item.put("idUtente", idUtente);
                            item.put("idTelefono", idTelefono);
                            serviceOpenActivity.getInterstialAd(mActivity, mContext, activityNavigation.class, item, false, false, true);
                        }
                    } else if (loginCheckbox.isChecked()) {
                        saveUser(idUtente, password, "", "", false);
                        Map<String, String> item = new HashMap<>();
                        item.put("idUtente", idUtente);
                        item.put("password", password);
                        serviceOpenActivity.getInterstialAd(mActivity, mContext, activityNavigation.class, item, false, false, true);
                    } else {
                        Map<String, String> item = new HashMap<>();
                        item.put("idUtente", idUtente);
                        item.put("password", password);
                        serviceOpenActivity.getInterstialAd(mActivity, mContext, activityNavigation.class, item, false, false, true);
                    }
                    // Runs after every non-marker outcome, including the error messages, so the
                    // button is always usable again.
                    signinButton.setText(R.string.accedi_button);
                    signinButton.setEnabled(true);
                }
            }
        }

        /**
         * Same UI reset as in getCookies; the dialog is closed because this task owns closing it.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            serviceDialog.toastMessage(mContext, getString(R.string.verificato_errore), R.color.colorRed, R.color.colorWhite);
            signinButton.setText(R.string.accedi_button);
            signinButton.setEnabled(true);
        }
    }

    /**
     * Removes each saved entry whose ID and password both match; a null password matches nothing.
     * Any exception, including saved JSON that cannot be read, is recorded and reported with a
     * toast. loadData then runs in every case to rebind the list or hide it.
     */
    private void deleteUser(String idUtente, String password) {
        /* ***************************************************************************
            DELETE SELECTED USER ID
         ***************************************************************************** */
        try {
            String jsonLogins = servicePreferences.getStringPrefs(mContext, "Login", "courses", null);

            // SUPPRESSO UTENTE ESISTENTE //
            JSONArray jsonArray = new JSONArray(jsonLogins);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (idUtente.equals(obj.optString("dataIDUtente"))) {
                    if (password != null && password.equals(obj.optString("dataPassword"))) {
                        jsonArray.remove(i);
                    }
                }
            }
            Gson gson = new Gson();
            Type loginListType = new TypeToken<ArrayList<dataLogin>>() {}.getType();
            // The trimmed array is turned back into dataLogin objects, so loginArrayList and the
            // saved JSON agree.
            loginArrayList = gson.fromJson(jsonArray.toString(), loginListType);
            String json = gson.toJson(loginArrayList);
            servicePreferences.saveStringPrefs(mContext, "Login", "courses", json);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            serviceDialog.toastMessage(mContext, getString(R.string.account_cancella_errore), R.color.colorRed, R.color.colorWhite);
        }
        loadData();
    }

    /**
     * For a saved entry with the same ID and the same password, the entry is replaced only when it
     * has new, non-empty name and phone data. Otherwise it is kept and nothing is added. A
     * different password removes the old entry and marks the password as changed. When no entry
     * matches, user_isNew stays true and a new entry is added.
     */
    private void saveUser(String idUtente, String password, String utente, String idTelefono, boolean startNewActivity) {
        /* ***************************************************************************
            SAVE DATA AFTER SUCCESSFUL LOGIN
         ***************************************************************************** */
        boolean user_isNew = true;
        boolean user_passwordChanged = false;
        String jsonLogins = servicePreferences.getStringPrefs(mContext, "Login", "courses", null);
        if (jsonLogins != null) {
            try {
                // RICERCA DI UTENTE ESISTENTE //
                JSONArray jsonArray = new JSONArray(jsonLogins);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if (idUtente.equals(obj.optString("dataIDUtente"))) {
                        if (password.equals(obj.optString("dataPassword"))) {
                            // Stored name or phone missing or outdated: replace the entry
                            user_isNew = !utente.equals("") && !idTelefono.equals("") && (obj.optString("dataUtente").equals("") || !utente.equals(obj.optString("dataUtente")) || obj.optString("dataTelefono").equals("") || !idTelefono.equals(obj.optString("dataTelefono")));
                            if (user_isNew) {
                                jsonArray.remove(i);
                                Gson gson = new Gson();
                                Type loginListType = new TypeToken<ArrayList<dataLogin>>() {}.getType();
                                // loginArrayList is rebuilt from the trimmed array, so the add
                                // below does not keep the old entry beside the new one.
                                loginArrayList = gson.fromJson(jsonArray.toString(), loginListType);
                                String json = gson.toJson(loginArrayList);
                                servicePreferences.saveStringPrefs(mContext, "Login", "courses", json);
                            }
                        } else {
                            jsonArray.remove(i);
                            user_passwordChanged = true;
                            Gson gson = new Gson();
                            Type loginListType = new TypeToken<ArrayList<dataLogin>>() {}.getType();
                            loginArrayList = gson.fromJson(jsonArray.toString(), loginListType);
                            String json = gson.toJson(loginArrayList);
                            servicePreferences.saveStringPrefs(mContext, "Login", "courses", json);
                        }
                    }
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        if (user_isNew || user_passwordChanged) {
            // Relies on loginArrayList being non-null, which loadData guarantees in onCreate.
            loginArrayList.add(new dataLogin(idUtente, password, utente, idTelefono));
            Gson gson = new Gson();
            String json = gson.toJson(loginArrayList);
            servicePreferences.saveStringPrefs(mContext, "Login", "courses", json);
            // Saves, then rebuilds the list so the new or updated account shows at once. A toast
            // appears only when the password changed.
            buildRecyclerView();
            if (user_passwordChanged) {
                serviceDialog.toastMessage(mContext, getString(R.string.account_aggiornato), R.color.colorWhite, R.color.colorRed);
            }
        }
        if (startNewActivity) {
            Map<String, String> item = new HashMap<>();
            item.put("idUtente", idUtente);
            item.put("idTelefono", idTelefono);
            // The last flag here is false, while the unsaved path in makeLogin passes true.
            serviceOpenActivity.getInterstialAd(mActivity, mContext, activityNavigation.class, item, false, false, false);
        }
    }

    /* ***************************************************************************
        CHECK DATI UTENTE
     ***************************************************************************** */
    private boolean isValidIDUtente(String account) {
        // The ID must be exactly 8 characters long.
        return account != null && account.length() == 8;
    }

    private boolean isValidPassword(String password) {
        // Any password of at least 4 characters is accepted; no other check is made.
        return password != null && password.length() >= 4;
    }

    /* ***************************************************************************
        MENU
     ***************************************************************************** */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        MenuItem menuItem = menu.findItem(R.id.main);
        // The item with ID "main" in the shared help menu is made visible for this screen.
        menuItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_contattaci) {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:177"));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
            return true;
        } else if (id == R.id.action_assistenza) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_assistenza), true);
            return true;
        } else if (id == R.id.action_review) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.app_market), true);
            return true;
        } else if (id == R.id.action_ricarica) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_ricarica), true);
            return true;
        } else if (id == R.id.action_applications) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.market_apps), true);
            return true;
        } else if (id == R.id.action_puntivendita) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_puntivendita), true);
            return true;
        } else if (id == R.id.action_offerte_fibra) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_offerte_fibra), true);
            return true;
        } else if (id == R.id.action_offerte_mobile) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_offerte_mobile), true);
            return true;
        } else if (id == R.id.action_smartphone) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_smartphone), true);
            return true;
        } else if (id == R.id.option_privacy) {
            // A new interstitial is created here instead of using the field. After the privacy
            // form closes, the ads SDK starts only if consent allows ads, but the interstitial is
            // loaded either way.
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            try {
                GoogleMobileAdsConsentManager googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
                googleMobileAdsConsentManager.showPrivacyOptionsForm(this, formError -> {
                    // Initialize the Google Mobile Ads SDK.
                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        MobileAds.initialize(this, initializationStatus -> {});
                        MobileAds.setAppMuted(true);
                    }
                    interstitial.loadInterstial();
                });
            } catch (Exception e) {
                // If getting the consent manager or showing the form throws, the SDK is started
                // and the interstitial loaded without the consent check.
                MobileAds.initialize(this, initializationStatus -> {});
                MobileAds.setAppMuted(true);
                interstitial.loadInterstial();
            }
            return true;
        } else if (id == R.id.action_privacy) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.app_privacy), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* ***************************************************************************
        PAUSE / DESTROY
     ***************************************************************************** */
    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered on each onResume, so broadcasts are handled only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /* ***************************************************************************
        RESUME + MESSAGES
     ***************************************************************************** */
    @Override
    public void onResume() {
        super.onResume();
        // The connection is checked on every resume, not just at launch.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("loginUpdater"));
        if (network.getConnectivityStatus(mContext) == 0) {
            serviceDialog.toastMessage(mContext, getString(R.string.connessione_assente), R.color.colorRed, R.color.colorWhite);
        }
    }

    /**
     * For "usadati", the form fields and the snapshot fields are filled. For "delete", deleteUser
     * gets the ID and a password that may be null. Both actions need a non-null account ID; any
     * other action is ignored.
     */
    public final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("loginUpdater")) {
                    String action = intent.getStringExtra("action");
                    String idUtente = intent.getStringExtra("accountID");
                    String password = intent.getStringExtra("password");
                    if ( action != null && action.equals("usadati") && idUtente != null ) {
                        edit_idUtente.setText(idUtente);
                        activityMain.this.idUtente = idUtente;
                        loginPassword.setText(password);
                        activityMain.this.password = password;
                    } else if ( action != null && action.equals("delete") &&idUtente != null ) {
                        deleteUser(idUtente, password);
                    }
                }
            }
        }
    };

    /* ***************************************************************************
        PREVIOUS ACTIVITY
     ***************************************************************************** */
    private final OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();
    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
