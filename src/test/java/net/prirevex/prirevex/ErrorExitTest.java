/*
 * Drives activityErrore from its intent extras to the exit. The errorTitle and errorMessage extras
 * fill the two text views, and both the close button and back open the same logout dialog.
 * Declining dismisses it and leaves the screen open; confirming removes the stored session id and
 * the account cookie, starts activityEnd with the EXITALL extra and finishes. activityEnd, given
 * that intent, finishes during its own setup and no further start is recorded.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.widget.TextView;

import net.prirevex.prirevex.activity.activityEnd;
import net.prirevex.prirevex.activity.activityErrore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The error screen and the exit. */
@RunWith(RobolectricTestRunner.class)
public class ErrorExitTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences login = app.getSharedPreferences("Login", Context.MODE_PRIVATE);

    @Test
    public void errorScreenShowsItsExtrasAndCloseLeadsToTheExitDialog() {
        // The session is seeded in both places the exit clears, the Login preference and the
        // account cookie, so the asserts after confirming show that both are gone.
        login.edit().putString("ACCOUNT_SESSID", "ACCOUNT_SESSID=abc").commit();
        CookieManager.getInstance().setCookie("www.prirevex.it/account/", "ACCOUNT_SESSID=abc");
        Intent intent = new Intent(app, activityErrore.class).putExtra("errorTitle", "Connessione").putExtra("errorMessage", "Nessuna rete");
        activityErrore activity = Robolectric.buildActivity(activityErrore.class, intent).setup().get();
        assertEquals("Connessione", ((TextView) activity.findViewById(R.id.errorTitle)).getText().toString());
        assertEquals("Nessuna rete", ((TextView) activity.findViewById(R.id.errorMessage)).getText().toString());

        activity.findViewById(R.id.close).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Logout", ((TextView) exit.findViewById(R.id.text_title)).getText().toString());
        exit.findViewById(R.id.btn_dialog_no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        // Back goes through the OnBackPressedDispatcher and shows the logout dialog again instead
        // of leaving the screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btn_dialog_ok).performClick();
        assertFalse(login.contains("ACCOUNT_SESSID"));
        assertNull(CookieManager.getInstance().getCookie("www.prirevex.it/account/"));
        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(activityEnd.class.getName(), end.getComponent().getClassName());
        assertEquals("EXITALL", end.getStringExtra("EXITALL"));
        assertTrue(activity.isFinishing());

        // The intent read back from activityErrore is reused to start activityEnd, so this checks
        // how activityEnd reacts to the EXITALL extra.
        assertTrue(Robolectric.buildActivity(activityEnd.class, end).setup().get().isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
