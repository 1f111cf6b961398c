/*
 * Clears the active network through Robolectric's ConnectivityManager shadow, then runs each of
 * five screens through create, start and resume, and checks that the latest toast is the
 * connessione_assente string.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;

import net.prirevex.prirevex.activity.activityErrore;
import net.prirevex.prirevex.activity.activityLostId;
import net.prirevex.prirevex.activity.activityLostPassword;
import net.prirevex.prirevex.activity.activityMain;
import net.prirevex.prirevex.activity.activityStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Every screen warns on resume while offline. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void eachScreenWarnsOnResumeWhileOffline() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (Class<? extends Activity> screen : List.of(activityStart.class, activityMain.class, activityLostId.class, activityLostPassword.class, activityErrore.class)) {
            // Resetting the toasts before each screen ties the latest toast to that screen, and
            // the simple class name in the assert message names the screen that failed.
            ShadowToast.reset();
            Robolectric.buildActivity(screen).setup();
            assertEquals(screen.getSimpleName(), app.getString(R.string.connessione_assente), ShadowToast.getTextOfLatestToast());
        }
    }
}
