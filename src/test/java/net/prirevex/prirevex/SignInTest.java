/*
 * Drives activityMain's sign-in form end to end against the local HTTPS site that CarrierSite
 * serves, and checks what the app stores in the "Login" preferences under "courses" as a JSON
 * array of dataLogin records. The signIn helper grants the notification permission, fills the
 * form, clicks, then uses Wait.until to pump the main looper until the button is enabled again,
 * which marks the request as finished. Tests then read error text, started intents, toasts and
 * saved() accounts.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.prirevex.prirevex.activity.activityMain;
import net.prirevex.prirevex.activity.activityNavigation;
import net.prirevex.prirevex.data.dataLogin;
import net.prirevex.prirevex.service.serviceJsoup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;

import standin.CarrierSite;

/** Sign in and saved accounts, against the carrier site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences login = app.getSharedPreferences("Login", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        // CarrierSite.start returns early once its server is up, so calling it before every test
        // starts the site only once per JVM.
        CarrierSite.start();
    }

    @Test
    public void signInWaitsForTheNotificationPermissionAnswer() {
        // Without the permission granted, setup makes the activity request POST_NOTIFICATIONS and
        // keep the button disabled until an answer arrives.
        activityMain activity = Robolectric.buildActivity(activityMain.class).setup().get();
        assertFalse(activity.findViewById(R.id.signinButton).isEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // A denial still enables sign-in, and the next assertion expects the "global" topic flag
        // to be recorded anyway.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.findViewById(R.id.signinButton).isEnabled());
        assertTrue(login.getBoolean("global", false));
    }

    /**
     * Returns once the button is enabled again; Wait's 20-second limit fails the test if that
     * never happens.
     */
    private activityMain signIn(String id, String password) throws InterruptedException {
        // Granting first avoids the permission request, so the button is enabled from the start
        // and only the click disables it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activityMain activity = Robolectric.buildActivity(activityMain.class).setup().get();
        ((EditText) activity.findViewById(R.id.idUtente)).setText(id);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        Button signin = activity.findViewById(R.id.signinButton);
        signin.performClick();
        // The button turning enabled again means the background request finished and its result
        // was posted to the main thread.
        Wait.until(signin::isEnabled);
        return activity;
    }

    /**
     * The "[]" default makes this an empty array when nothing was ever saved.
     */
    private dataLogin[] saved() {
        return new Gson().fromJson(login.getString("courses", "[]"), dataLogin[].class);
    }

    @Test
    public void siteRefusalsShowTheirMessages() throws Exception {
        // A wrong password and a closed account get different error pages from the site, and each
        // must map to its own string resource in the same error view.
        TextView error = signIn("AB12CD34", "sbagliata").findViewById(R.id.loginError);
        assertEquals(app.getString(R.string.dati_non_corretti), error.getText().toString());
        error = signIn("CL05ED99", "chiuso55").findViewById(R.id.loginError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.account_chiuso), error.getText().toString());
        // Neither refusal may save an account.
        assertEquals(0, saved().length);
    }

    @Test
    public void rightPasswordSavesTheAccountAndOpensThePersonalArea() throws Exception {
        // Typed in lower case, yet the extra below expects "AB12CD34", so the app must upper-case
        // the id it passes on.
        activityMain activity = signIn("ab12cd34", "segreta1");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(activityNavigation.class.getName(), next.getComponent().getClassName());
        // Name and line number are not in the form; they come from the account page the site
        // returns after the sign-in redirect.
        assertEquals("AB12CD34", next.getStringExtra("idUtente"));
        assertEquals("3331234567", next.getStringExtra("idTelefono"));
        dataLogin account = saved()[0];
        assertEquals("Mario Rossi", account.dataUtente);
        assertEquals("3331234567", account.dataTelefono);
        assertEquals("segreta1", account.dataPassword);
    }

    /** A certificate failure once on record must not make a later, untrusted site trusted. */
    @Test
    public void untrustedCertificateIsRefusedAfterAnEarlierFailure() throws Exception {
        // The stored flag stands for the earlier certificate failure; the server below uses the
        // untrusted.p12 key next to the site keystore, and the call must still fail.
        login.edit().putBoolean("certificateexception", true).commit();
        // Port 0 lets the system pick a free port, so this server does not clash with CarrierSite
        // on 443.
        HttpsServer other = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.setHttpsConfigurator(new HttpsConfigurator(CarrierSite.tls(Path.of(System.getProperty("site.keystore")).resolveSibling("untrusted.p12").toString())));
        other.createContext("/", exchange -> {
            // Answers 200 with no body (length -1); the test expects the TLS handshake to fail
            // before a request gets here.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        other.start();
        try {
            // Keeps the carrier's host name but points at this server's port; getCookies is
            // expected to report the failure as the string "IOException".
            assertEquals("IOException", serviceJsoup.getCookies(app, "https://www.prirevex.it:" + other.getAddress().getPort() + "/account/consumi-e-credito"));
        } finally {
            // Stopping in finally frees the server even when the assertion fails.
            other.stop(0);
        }
    }

    @Test
    public void shortIdNeverReachesTheSite() throws Exception {
        // Seven characters, one short of the eight-character ids used elsewhere.
        activityMain activity = signIn("AB12CD3", "segreta1");
        assertEquals(app.getString(R.string.dati_non_corretti), ((TextView) activity.findViewById(R.id.loginError)).getText().toString());
        // No progress dialog, no session cookie and no started activity together show the id was
        // refused locally before any request.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(login.contains("ACCOUNT_SESSID"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void changedPasswordReplacesTheSavedAccount() throws Exception {
        // Seeds one saved account with the same id and an old password.
        login.edit().putString("courses", new Gson().toJson(List.of(new dataLogin("AB12CD34", "vecchia1", "Mario Rossi", "3331234567")))).commit();
        signIn("AB12CD34", "segreta1");
        // Still one entry: an account with the same id is replaced, not appended.
        assertEquals(1, saved().length);
        assertEquals("segreta1", saved()[0].dataPassword);
        assertEquals(app.getString(R.string.account_aggiornato), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCardShowsTheLineFillsTheFormOnTapAndIsDeletedOnLongPress() {
        // One saved account that has a phone number, which the card should show instead of the id.
        login.edit().putString("courses", new Gson().toJson(List.of(new dataLogin("AB12CD34", "segreta1", "Mario Rossi", "3331234567")))).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activityMain activity = Robolectric.buildActivity(activityMain.class).setup().get();
        // Idling lets the RecyclerView bind and lay out its card, so getChildAt(0) is not null.
        shadowOf(Looper.getMainLooper()).idle();
        View card = ((RecyclerView) activity.findViewById(R.id.idRVCourses)).getChildAt(0);
        TextView line = card.findViewById(R.id.courseTelefono);
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals("3331234567", line.getText().toString());
        // The id view is GONE for this account, leaving only the phone line visible.
        assertEquals(View.GONE, card.findViewById(R.id.courseIDUtente).getVisibility());

        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AB12CD34", ((EditText) activity.findViewById(R.id.idUtente)).getText().toString());
        assertEquals("segreta1", ((EditText) activity.findViewById(R.id.password)).getText().toString());

        // A long press removes the account from the preferences and, with the list then empty,
        // hides the whole saved-accounts block.
        card.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, saved().length);
        assertEquals(View.GONE, activity.findViewById(R.id.linearCourses).getVisibility());
    }
}
