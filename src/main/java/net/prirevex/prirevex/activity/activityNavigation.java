/*
 * Shows an account area in a WebView and leaves it when the session should end. onCreate reads
 * identity extras from the launching intent, sets the toolbar subtitle, enables cookies and
 * configures the WebView. It then loads the account URL, either by POSTing form-encoded login
 * fields or with a plain GET. Page results arrive as local broadcasts with action "urlClient" and
 * are handled by mMessageReceiver, which is registered in onResume and unregistered in onPause,
 * onDestroy and before leaving. The receiver reveals the page, redirects, or logs out through
 * returnMain, which deletes the stored session id and all cookies. Downloads go through
 * DownloadManager, with request details kept in fields across a storage permission prompt, and a
 * main-looper handler leaves the session after 15 minutes.
 */
package net.prirevex.prirevex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import net.prirevex.prirevex.R;
import net.prirevex.prirevex.client.mainClient;
import net.prirevex.prirevex.function.network;
import net.prirevex.prirevex.service.GoogleMobileAdsConsentManager;
import net.prirevex.prirevex.service.serviceBanner;
import net.prirevex.prirevex.service.serviceDialog;
import net.prirevex.prirevex.service.serviceInterstitial;
import net.prirevex.prirevex.service.serviceOpenActivity;
import net.prirevex.prirevex.service.serviceOpenLink;
import net.prirevex.prirevex.service.serviceOpenPage;
import net.prirevex.prirevex.service.servicePreferences;

public class activityNavigation extends AppCompatActivity {
    /**
     * mActivity and mContext both refer to this instance; the service helpers take both, so each
     * is passed separately.
     */
    private final Activity mActivity = this;

    private final Context mContext = this;

    public serviceInterstitial serviceInterstitial;

    /**
     * Set once in onCreate and reused by the receiver as the page to load when a redirect has no
     * WebView history to go back to.
     */
    private String mainURL;

    private WebView view;

    private SwipeRefreshLayout swipe_refresh;

    /**
     * Hold the parameters of the pending download so the permission callback can start it after
     * the prompt; downloadFile resets all four to empty strings after every attempt.
     */
    private String downloadUri,downloadUserAgent,downloadMimeType,downloadContentDisposition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_navigation);

        serviceBanner.getBannerAd(mActivity, mContext);

        serviceInterstitial = new serviceInterstitial(mContext);

        // loadMessage starts empty so the subtitle is skipped when neither id extra is present;
        // postData starting null selects a GET load.
        String loadMessage = "", postData = null, idUser, password;

        Intent intent = getIntent();

        if (intent != null) {
            // "idTelefono" wins over "idUtente" when both are present, and only the "idUtente"
            // branch reads a password, so only that branch can produce a POST body.
            if (intent.getStringExtra("idTelefono") != null) {
                idUser = intent.getStringExtra("idTelefono");
                loadMessage = String.format(getString(R.string.linea), idUser);
            } else if (intent.getStringExtra("idUtente") != null) {
                idUser = intent.getStringExtra("idUtente");
                loadMessage = String.format(getString(R.string.utente), idUser);
                if (intent.getStringExtra("password") != null) {
                    password = intent.getStringExtra("password");
                    try {
                        // Both values are form-encoded before joining, so a space in the id
                        // becomes '+' and '&' or '=' cannot split the body. If the password is
                        // missing or encoding fails, postData stays null and the page is fetched
                        // with a plain GET.
                        postData = "login-ident=" + URLEncoder.encode(idUser, "UTF-8") + "&login-pwd=" + URLEncoder.encode(password, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // requireNonNull throws at once if no action bar was installed, instead of failing later
        // on the first setter.
        final ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setTitle(R.string.area_personale);
        if (!loadMessage.equals("")) {
            actionBar.setSubtitle(loadMessage + " ");
        }

        // The navigation icon goes back to activityMain with the same flags the back handler uses
        // when the WebView has no history.
        toolbar.setNavigationOnClickListener(view -> serviceOpenActivity.getInterstialAd(mActivity, mContext, activityMain.class, null, false, true, false));

        mainURL = "https://www.prirevex.it/account/consumi-e-credito";

        view = findViewById(R.id.webView);

        // Cookies, including third-party ones for this WebView, are accepted so the session set by
        // the login survives across page loads; returnMain clears them all.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Only called below API 30.
            CookieManager.setAcceptFileSchemeCookies(true);
        }
        cookieManager.setAcceptThirdPartyCookies(view, true);

        // The user agent comes from the "Login" preferences file, so every request from this
        // WebView carries whatever value was stored there.
        String userAgent = servicePreferences.getStringPrefs(mContext, "Login", "userAgent", "");
        view.getSettings().setUserAgentString(userAgent);
        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setSupportZoom(true);
        view.getSettings().setDisplayZoomControls(false);
        view.getSettings().setUseWideViewPort(true);
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        view.setScrollbarFadingEnabled(true);
        view.setLongClickable(true);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        view.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            // Applied only up to API 26.
            view.getSettings().setSaveFormData(true);
        }
        view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        view.getSettings().setJavaScriptEnabled(true);
        // mainClient receives the activity, context and mainURL and handles page navigation for
        // this WebView.
        view.setWebViewClient(new mainClient(mActivity, mContext, mainURL));
        view.getSettings().setMediaPlaybackRequiresUserGesture(true);

        // The four values are stored before branching, because when the permission prompt is
        // shown, the download can only continue from requestPermissionLauncher's callback, which
        // reads them from the fields.
        view.setDownloadListener((url, userAgent1, contentDisposition, mimetype, contentLength) -> {
            downloadUri = url;
            downloadUserAgent = userAgent1;
            downloadMimeType = mimetype;
            downloadContentDisposition = contentDisposition;

            // WRITE_EXTERNAL_STORAGE is a runtime permission only on API 23 to 28. Outside that
            // range the download starts without asking; inside it, until granted, it is asked for.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(url, userAgent1, mimetype, contentDisposition);
                } else {
                    requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else {
                downloadFile(url, userAgent1, mimetype, contentDisposition);
            }
        });

        if (postData != null) {
            // getBytes uses the default charset, but after URL encoding the body holds only ASCII,
            // so the bytes sent are the same under any common charset.
            view.postUrl(mainURL, postData.getBytes());
        } else {
            view.loadUrl(mainURL);
        }

        view.requestFocus(View.FOCUS_DOWN);
        view.requestFocusFromTouch();
        // The page stays hidden until a loaded URL contains "prirevex.it/account" (see the receiver).
        // Other pages never make it visible.
        view.setVisibility(View.INVISIBLE);
        swipe_refresh = findViewById(R.id.swipe_refresh_layout);

        // A pull reloads the page; the spinner is cleared by the receiver on its next broadcast,
        // not here.
        swipe_refresh.setOnRefreshListener(
                () -> view.reload()
        );

        // Back first walks the WebView history, and leaves the activity only when that history is
        // empty, unregistering the receiver first so no late broadcast reaches a closing screen.
        onBackPressedDispatcher.addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (view.canGoBack()) {
                    view.goBack();
                } else {
                    try {
                        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
                    } catch (Exception e) {
                        // A failure to unregister is only reported to Crashlytics, so navigation
                        // back still happens.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    serviceOpenActivity.getInterstialAd(mActivity, mContext, activityMain.class, null, false, true, false);
                }
            }
        });

        // Leave the session after 15 minutes; onDestroy removes the callback
        sessionHandler.postDelayed(() -> {
            // Runs 900000 ms (15 × 60 × 1000) after onCreate on the main thread, unless onDestroy
            // has removed it.
            try {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Differs from the back path in the second flag (false here, true there); the cookies
            // and stored session id are left as they are.
            serviceOpenActivity.getInterstialAd(mActivity, mContext, activityMain.class, null, false, false, false);
        }, 900000);
    }

    /**
     * Initialized when the activity is constructed, so it is ready before onCreate adds the back
     * callback.
     */
    private final OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();

    /**
     * Bound to the main looper so the delayed exit runs on the UI thread; onDestroy removes every
     * pending callback on it.
     */
    private final Handler sessionHandler = new Handler(Looper.getMainLooper());

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the activity is
     * paused are not seen.
     */
    public final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for every broadcast, success or error, so any pull-to-refresh spinner stops
            // once a result comes in.
            swipe_refresh.setRefreshing(false);

            String lastUrl = intent.getStringExtra("lastUrl");
            String error_desc = intent.getStringExtra("error_desc");
            if (lastUrl != null) {
                int previousStatus = network.getPreviousStatus();
                int currentStatus = network.getConnectivityStatus(context);
                // A change in connectivity status since the previous reading, or a current status
                // of 0, logs out before any URL check.
                if (previousStatus != currentStatus || currentStatus == 0) {
                    returnMain();

                } else {
                    // The specific URL checks must stay before the generic "prirevex.it/account"
                    // branch. Those URLs can also contain that text and would otherwise be treated
                    // as a normal account page.
                    if (lastUrl.contains("?logout=user")) {
                        returnMain();
                    } else if (lastUrl.contains("/account/ricarica")) {
                        // Reaching the recharge page shows a toast and steps back, or reloads
                        // mainURL when there is no history.
                        serviceDialog.toastMessage(context, getString(R.string.no_ricarica),R.color.colorRed, R.color.colorWhite);
                        if (view.canGoBack()) {
                            view.goBack();
                        } else {
                            view.loadUrl(mainURL);
                        }
                    } else if (lastUrl.contains("#modal-change-offer")) {
                        // Reloads the same address without the fragment, so
                        // ".../offerte#modal-change-offer" becomes ".../offerte".
                        view.loadUrl(lastUrl.replace("#modal-change-offer", ""));
                    } else if (lastUrl.contains("prirevex.it/account")) {
                        // The first URL containing the account path is what makes the page visible
                        // after onCreate hid it.
                        view.setVisibility(View.VISIBLE);
                        // Show an interstitial on every fourth visit of the account area
                        final int u_visitCount = servicePreferences.getIntPrefs(context, "Login", "u_visitCount", 0) + 1;
                        servicePreferences.saveIntPrefs(context, "Login", "u_visitCount", u_visitCount);
                        if (u_visitCount != 0 && u_visitCount % 4 == 0) {
                            serviceOpenPage.getInterstialAd(mActivity, context);
                        }
                    }
                }
            }
            // Checked whether or not lastUrl was present; a timeout shows a toast and turns the
            // spinner back on after it was cleared above.
            if (error_desc != null && error_desc.equals("timeout")) {
                serviceDialog.toastMessage(context, getString(R.string.caricamento_errore),R.color.colorRed, R.color.colorWhite);
                swipe_refresh.setRefreshing(true);
            }
        }
    };

    /**
     * Registered as a field initializer because a result launcher must be registered before the
     * activity is started; on grant it resumes the download stored in the fields.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            downloadFile(downloadUri, downloadUserAgent, downloadMimeType, downloadContentDisposition);
        } else {
            serviceDialog.toastMessage(mContext, getString(R.string.permission_notallowed),R.color.colorRed, R.color.colorWhite);
        }
    });

    /**
     * Enqueues the file with DownloadManager, so the transfer runs outside this activity, and
     * shows a toast on success or failure.
     */
    private void downloadFile(String uri, String userAgent, String mimetype, String contentDisposition) {
        try {
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));
            // The WebView's cookies for this URL are copied into the request so a download that
            // needs the logged-in session is authorized like the page.
            final String cookies = CookieManager.getInstance().getCookie(uri);
            request.addRequestHeader("cookie", cookies);
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading File...");
            // guessFileName derives the name from the URL, Content-Disposition and MIME type; the
            // same name is used as the notification title and as the file name in the public
            // Downloads folder.
            request.setTitle(URLUtil.guessFileName(uri, contentDisposition, mimetype));
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                // Only called up to API 29.
                request.allowScanningByMediaScanner();
            }

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(uri, contentDisposition, mimetype));
            final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            serviceDialog.toastMessage(mContext, "Downloading file...",R.color.colorRed, R.color.colorWhite);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            serviceDialog.toastMessage(mContext, getString(R.string.download_errore),R.color.colorRed, R.color.colorWhite);
        }
        // Cleared after the try/catch, so the fields are reset even when the enqueue fails.
        downloadUri = "";
        downloadUserAgent = "";
        downloadMimeType = "";
        downloadContentDisposition = "";
    }

    /**
     * Ends the session before leaving: it deletes the stored ACCOUNT_SESSID, flushes the cookie
     * store and removes every cookie, session cookies included. It then opens activityMain with
     * the first flag true, unlike the back and timeout paths, which pass false there.
     */
    public void returnMain() {
        servicePreferences.deleteSinglePrefs(mContext, "Login", "ACCOUNT_SESSID");

        CookieManager mng = CookieManager.getInstance();
        mng.flush();
        mng.removeAllCookies(null);
        mng.removeSessionCookies(null);

        serviceOpenActivity.getInterstialAd(mActivity, mContext, activityMain.class, null, true, true, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);

        // The "main" entry of the shared help menu is hidden by default elsewhere and is shown for
        // this screen.
        MenuItem item = menu.findItem(R.id.main);
        item.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_contattaci) {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:177"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_offerte_mobile) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_offerte_mobile), true);
            return true;
        } else if (id == R.id.action_privacy) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.app_privacy), true);
            return true;
        } else if (id == R.id.option_privacy) {
            // The privacy options form is shown, and when it closes, Mobile Ads is initialized
            // muted only if the consent manager allows requests; the interstitial is loaded either
            // way. If getting the manager or showing the form throws, the catch initializes Mobile
            // Ads and loads the interstitial without that check.
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            try {
                GoogleMobileAdsConsentManager googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
                googleMobileAdsConsentManager.showPrivacyOptionsForm(this, formError -> {
                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        MobileAds.initialize(this, initializationStatus -> {
                        });
                        MobileAds.setAppMuted(true);
                    }
                    interstitial.loadInterstial();
                });
            } catch (Exception e) {
                MobileAds.initialize(this, initializationStatus -> {
                });
                MobileAds.setAppMuted(true);
                interstitial.loadInterstial();
            }
            return true;
        } else if (id == R.id.action_puntivendita) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_puntivendita), true);
            return true;
        } else if (id == R.id.action_review) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.app_market), true);
            return true;
        } else if (id == R.id.action_applications) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.market_apps), true);
            return true;
        } else if (id == R.id.action_smartphone) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_smartphone), true);
            return true;
        } else if (id == R.id.action_offerte_fibra) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_offerte_fibra), true);
            return true;
        } else if (id == R.id.action_assistenza) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_assistenza), true);
            return true;
        } else if (id == R.id.action_ricarica) {
            serviceOpenLink.openWebLink(mActivity, mContext, getString(R.string.prirevex_ricarica), true);
            return true;
        }


        // Ids not matched above fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        try {
            if (mMessageReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending 15-minute exit so it cannot open activityMain after this activity is
        // gone.
        sessionHandler.removeCallbacksAndMessages(null);

        try {
            if (mMessageReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume for action "urlClient"; onPause unregisters it, so the
        // receiver is not registered twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("urlClient"));
    }



    @Override
    public void onBackPressed() {
        // Routes the legacy back call through the dispatcher so the callback added in onCreate
        // decides what back does.
        onBackPressedDispatcher.onBackPressed();
    }
}
