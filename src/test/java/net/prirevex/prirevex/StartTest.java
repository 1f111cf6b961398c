/*
 * Covers activityStart, the launcher screen: the privacy block on first launch and the links it
 * opens, the offline check, and the delayed hand-over to activityMain. The delay is driven by
 * idling Robolectric's main looper for set durations, which pins the wait at exactly five seconds
 * and shows that nothing starts once the activity is destroyed. A stored "privacy" true in "Login"
 * marks consent already given and skips the block.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import net.prirevex.prirevex.activity.activityErrore;
import net.prirevex.prirevex.activity.activityMain;
import net.prirevex.prirevex.activity.activityStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The launcher screen, its privacy block and its checks. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences login = app.getSharedPreferences("Login", Context.MODE_PRIVATE);

    @Test
    public void firstLaunchAsksForPrivacyThenChecksAndOpensSignInAfterFiveSeconds() {
        activityStart activity = Robolectric.buildActivity(activityStart.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy_layout).getVisibility());
        activity.findViewById(R.id.relativeTerms).performClick();
        // Each link is expected to be an intent whose data is the URL held in the named string
        // resource.
        assertEquals(app.getString(R.string.app_privacy), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.copyright).performClick();
        assertEquals(app.getString(R.string.app_home), shadowOf(activity).getNextStartedActivity().getDataString());

        // Ticking the box must store consent and a user agent string at once, before any timer
        // runs.
        activity.findViewById(R.id.privacyCheckbox).performClick();
        assertTrue(login.getBoolean("privacy", false));
        assertNotNull(login.getString("userAgent", null));
        // idle() first runs the work the tick posted, so the 4900 ms below are counted from the
        // tick rather than from setup.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        // peek does not consume the intent: at 4900 ms nothing has started, and the extra 100 ms
        // reaching 5000 ms must trigger the launch.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(activityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // isFinishing must be true, so the start screen closes itself after handing over.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchSkipsThePrivacyBlock() {
        login.edit().putBoolean("privacy", true).commit();
        activityStart activity = Robolectric.buildActivity(activityStart.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.privacy_layout).getVisibility());
        // With consent stored the timer starts during setup, so five seconds of idling alone must
        // reach the launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(activityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStartLeftDuringTheWaitOpensNothing() {
        login.edit().putBoolean("privacy", true).commit();
        ActivityController<activityStart> controller = Robolectric.buildActivity(activityStart.class).setup();
        // Destroying before the five seconds pass must cancel the pending launch.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void offlineLaunchOpensTheErrorScreen() {
        login.edit().putBoolean("privacy", true).commit();
        // A null active network makes the device look offline to the app.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activityStart activity = Robolectric.buildActivity(activityStart.class).setup().get();
        // Expected straight after setup with no idling, so the connectivity check runs during
        // start-up.
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(activityErrore.class.getName(), error.getComponent().getClassName());
        assertEquals(app.getString(R.string.connessione), error.getStringExtra("errorTitle"));
        assertEquals(app.getString(R.string.connessione_errore), error.getStringExtra("errorMessage"));
    }
}
