/*
 * Tests activityNavigation as started with one identifier extra: idUtente with a password, or
 * idTelefono without one. PostingWebView records what postUrl receives, and the Before step resets
 * LocalBroadcastManager's singleton. The tests take the WebViewClient and DownloadListener that
 * the activity installs, call them directly, then advance the main looper, sometimes by fixed
 * spans, to fire the activity's posted timers: a load-timeout toast that fires within 30 seconds
 * of a page start but not within 15, and a session end after 15 idle minutes.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.prirevex.prirevex.activity.activityMain;
import net.prirevex.prirevex.activity.activityNavigation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The personal area as activityMain opens it. Robolectric's WebView loads no pages, so the
 * test calls mainClient's callbacks as the WebView would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NavigationTest.PostingWebView.class)
public class NavigationTest {

    private static final String ACCOUNT = "https://www.prirevex.it/account/consumi-e-credito";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences login = app.getSharedPreferences("Login", Context.MODE_PRIVATE);

    /** Robolectric's WebView with the POST that it does not record. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Each postUrl call overwrites both fields, so only the last POST is kept.
         */
        String postedUrl;
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postData = data;
        }
    }

    /** LocalBroadcastManager keeps the first test's Application; each test here has its own. */
    @Before
    public void newLocalBroadcastManager() throws Exception {
        // mInstance holds the static singleton; setting it to null through reflection makes the
        // next getInstance build a new one bound to this test's Application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The password extra is added only when non-null. setup runs create, start and resume; start
     * returns the controller so a test can drive the later lifecycle, while open returns just the
     * activity.
     */
    private ActivityController<activityNavigation> start(String key, String value, String password) {
        Intent intent = new Intent(app, activityNavigation.class).putExtra(key, value);
        if (password != null) {
            intent.putExtra("password", password);
        }
        return Robolectric.buildActivity(activityNavigation.class, intent).setup();
    }

    private activityNavigation open(String key, String value, String password) {
        return start(key, value, password).get();
    }

    @Test
    public void userAndPasswordArePostedFormEncoded() {
        activityNavigation activity = open("idUtente", "AB12CD34", "a&b=c d");
        PostingWebView web = Shadow.extract(activity.findViewById(R.id.webView));
        assertEquals(ACCOUNT, web.postedUrl);
        // The body is form-encoded: in the password a&b=c d, & becomes %26, = becomes %3D and the
        // space becomes +, so the password stays a single field.
        assertEquals("login-ident=AB12CD34&login-pwd=a%26b%3Dc+d", new String(web.postData, StandardCharsets.US_ASCII));
        // The subtitle is the utente format string with the id, plus a trailing space.
        assertEquals(String.format(app.getString(R.string.utente), "AB12CD34") + " ", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void pagesReportedByTheClientShowCountBlockAndLogOut() {
        // The stored session id lets the logout step below show that it is removed.
        login.edit().putString("ACCOUNT_SESSID", "ACCOUNT_SESSID=abc").commit();
        activityNavigation activity = open("idTelefono", "3331234567", null);
        WebView view = activity.findViewById(R.id.webView);
        // With no password the account page is loaded instead of posted, and the WebView stays
        // invisible until a page finishes.
        assertEquals(ACCOUNT, shadowOf(view).getLastLoadedUrl());
        assertEquals(String.format(app.getString(R.string.linea), "3331234567") + " ", activity.getSupportActionBar().getSubtitle());
        assertEquals(View.INVISIBLE, view.getVisibility());
        WebViewClient client = shadowOf(view).getWebViewClient();

        client.onPageFinished(view, ACCOUNT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        // The first finished page counts one visit in the Login preferences, the counter AdsTest
        // seeds to reach the interstitial.
        assertEquals(1, login.getInt("u_visitCount", 0));

        // The top-up page is refused with a toast, and no new screen starts.
        client.onPageFinished(view, "https://www.prirevex.it/account/ricarica");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_ricarica), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // A URL with logout=user returns to activityMain and removes the stored session id.
        client.onPageFinished(view, "https://www.prirevex.it/account/?logout=user");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(login.contains("ACCOUNT_SESSID"));
    }

    @Test
    public void backTimeoutOfferModalAndSessionEnd() {
        activityNavigation activity = open("idTelefono", "3331234567", null);
        WebView view = activity.findViewById(R.id.webView);
        // With history available, back moves the WebView back once instead of leaving the screen.
        shadowOf(view).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, ACCOUNT, null);
        // Thirty seconds after a page start with no finish, the timeout shows the error toast and
        // sets the refresh layout refreshing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(app.getString(R.string.caricamento_errore), ShadowToast.getTextOfLatestToast());
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());

        // A finished page ending in the change-offer fragment makes the activity load the account
        // page again.
        client.onPageFinished(view, ACCOUNT + "#modal-change-offer");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ACCOUNT, shadowOf(view).getLastLoadedUrl());

        // Fifteen idle minutes end the session and start activityMain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals(activityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void staleTimersFireNothing() {
        // The looper runs 35 seconds in all yet no toast shows: finishing the page stops the first
        // timer after 20 seconds, and the timer of the new start has only had 15.
        ActivityController<activityNavigation> controller = start("idTelefono", "3331234567", null);
        WebView view = controller.get().findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, ACCOUNT, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        client.onPageFinished(view, ACCOUNT);
        client.onPageStarted(view, ACCOUNT + "?pagina=2", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(ShadowToast.getTextOfLatestToast());

        // After destroy, even 15 idle minutes start nothing, so destroying the activity drops its
        // pending timers.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void connectivityChangeEndsTheSession() {
        login.edit().putString("ACCOUNT_SESSID", "ACCOUNT_SESSID=abc").commit();
        activityNavigation activity = open("idTelefono", "3331234567", null);
        WebView view = activity.findViewById(R.id.webView);
        // With no active network, the next finished page ends the session: the WebView stays
        // hidden, activityMain starts and the session id is removed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(view).getWebViewClient().onPageFinished(view, ACCOUNT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(activityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(login.contains("ACCOUNT_SESSID"));
    }

    @Test
    public void downloadsGoToTheDownloadManager() {
        activityNavigation activity = open("idTelefono", "3331234567", null);
        WebView view = activity.findViewById(R.id.webView);
        // A download offered by the WebView becomes exactly one DownloadManager request.
        shadowOf(view).getDownloadListener().onDownloadStart("https://www.prirevex.it/account/fattura.pdf", "agent", "attachment; filename=fattura.pdf", "application/pdf", 100);
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }
}
