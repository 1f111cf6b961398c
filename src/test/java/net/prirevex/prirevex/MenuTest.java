/*
 * Opens the sign-in screen with the notification permission granted and the main looper drained,
 * checks that the help menu group is visible on the toolbar, then clicks three of its items in
 * turn. The contact item starts a dial intent and the assistance item a view intent for the
 * prirevex_assistenza string, both read back from the recorded starts. The privacy item is checked
 * only through a log line written under StandIn.TAG.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.StandIn;

import net.prirevex.prirevex.activity.activityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The help menu, on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void helpMenuDialsOpensLinksAndShowsThePrivacyOptions() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activityMain activity = Robolectric.buildActivity(activityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.main).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_contattaci);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:177", dial.getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_assistenza);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.prirevex_assistenza), link.getDataString());

        // Clearing the log first means an interstitial line found below can only follow the
        // privacy click.
        ShadowLog.clear();
        shadowOf(activity).clickMenuItem(R.id.option_privacy);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag(StandIn.TAG).stream().anyMatch(log -> log.msg.startsWith("interstitial ")));
    }
}
