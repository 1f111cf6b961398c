/*
 * Tests the lost ID and lost password screens against CarrierSite, which setUp starts before each
 * test. send fills the listed fields, clicks the send button and waits until that button is
 * enabled again before returning the message view. assertSuccess checks the success text, its
 * green colour and that every field was emptied. Each screen gets one request that matches no
 * account and one that does, and the lost ID screen is also checked for the field checks it runs
 * before sending.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.prirevex.prirevex.activity.activityLostId;
import net.prirevex.prirevex.activity.activityLostPassword;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.CarrierSite;

/** Lost ID and lost password, against the carrier site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LostCredentialsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CarrierSite.start();
    }

    /** Fills the fields in order, sends and waits for the answer; gives the message. */
    private TextView send(Activity activity, int[] fields, String... values) throws InterruptedException {
        // Fields and values pair up by index, so values needs at least as many entries as fields.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        Button send = activity.findViewById(R.id.sendButton);
        send.performClick();
        // Waiting for the button to be enabled again keeps the message from being read before the
        // answer has been shown.
        Wait.until(send::isEnabled);
        return activity.findViewById(R.id.errorMessage);
    }

    private void assertSuccess(Activity activity, TextView message, String text, int[] fields) {
        assertEquals(text, message.getText().toString());
        // Success is told apart from a failure by the green colour as well as by the text.
        assertEquals(app.getColor(R.color.colorGreen), message.getCurrentTextColor());
        for (int field : fields) {
            assertEquals("", ((EditText) activity.findViewById(field)).getText().toString());
        }
    }

    @Test
    public void lostIdIsSentForAMatchingLineOnly() throws Exception {
        int[] fields = {R.id.nome, R.id.cognome, R.id.telefono};
        Activity activity = Robolectric.buildActivity(activityLostId.class).setup().get();
        TextView message = send(activity, fields, "Mario", "Rossi", "3330000000");
        assertEquals(app.getString(R.string.nessun_account), message.getText().toString());
        // Only this phone number matches an account; the success text embeds it through the
        // invio_email_credenziali format string.
        message = send(activity, fields, "Mario", "Rossi", "3331234567");
        assertSuccess(activity, message, String.format(app.getString(R.string.invio_email_credenziali), "3331234567"), fields);
    }

    @Test
    public void lostIdChecksTheFieldsBeforeSending() throws Exception {
        Activity activity = Robolectric.buildActivity(activityLostId.class).setup().get();
        // A number with the +39 prefix fails the phone check before anything is sent.
        TextView message = send(activity, new int[]{R.id.nome, R.id.cognome, R.id.telefono}, "Mario", "Rossi", "+393331234567");
        assertEquals(app.getString(R.string.telefono_errato), message.getText().toString());
        // Two checks fail at once here: a two-letter name and a 13-digit phone.
        message = send(activity, new int[]{R.id.nome, R.id.telefono}, "Ma", "1234567890123");
        // Every failed check overwrites the message: the name's comes after the phone's.
        assertEquals(app.getString(R.string.nome_errato), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        // No dialog opened, so the failed checks are reported only through the message view.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lostPasswordIsSentForAMatchingEmailOnly() throws Exception {
        int[] fields = {R.id.idUtente, R.id.emailUtente};
        Activity activity = Robolectric.buildActivity(activityLostPassword.class).setup().get();
        TextView message = send(activity, fields, "XY98ZW76", "mario.rossi@example.com");
        assertEquals(app.getString(R.string.nessun_account), message.getText().toString());
        // Only this id matches an account for the email; the success text embeds the email through
        // the invio_email_password format string.
        message = send(activity, fields, "ab12cd34", "mario.rossi@example.com");
        assertSuccess(activity, message, String.format(app.getString(R.string.invio_email_password), "mario.rossi@example.com"), fields);
    }
}
