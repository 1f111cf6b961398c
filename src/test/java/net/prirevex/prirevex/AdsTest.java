/*
 * Checks, under Robolectric, the app's own web ads that show when no ad arrives. signInScreen
 * grants the notification permission, builds the sign-in activity and drains the main looper so
 * work posted during setup has run before any assertion. The banner test reads the WebView's last
 * loaded URL, and the interstitial test seeds the visit counter in the Login preferences so that
 * the second of its two screen changes shows the web interstitial before moving on.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import net.prirevex.prirevex.activity.activityLostPassword;
import net.prirevex.prirevex.activity.activityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** With no ad fill, the app's own web banners. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private activityMain signInScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activityMain activity = Robolectric.buildActivity(activityMain.class).setup().get();
        // Idling runs the work that setup posted to the main looper, so the views already show its
        // outcome when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void failedBannerLoadsTheWebBannerWithTheWidth() {
        activityMain activity = signInScreen();
        WebView banner = activity.findViewById(R.id.adWebView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // Width in dp is pixels over density, truncated: 1080 px at density 2.625 gives 411.43, so
        // 411, which fills the app_banner format string.
        int width = (int) (metrics.widthPixels / metrics.density);
        assertEquals(String.format(app.getString(R.string.app_banner), width), shadowOf(banner).getLastLoadedUrl());
    }

    @Test
    public void everyFourthScreenChangeShowsTheWebInterstitialFirst() {
        // commit writes the counter before the activity reads it; seeded at 2, the first click
        // below starts activityLostPassword at once and the click on the next fresh screen opens
        // the interstitial instead.
        app.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putInt("u_visitCount", 2).commit();
        activityMain activity = signInScreen();
        activity.findViewById(R.id.passwordLost).performClick();
        assertEquals(activityLostPassword.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = signInScreen();
        activity.findViewById(R.id.passwordLost).performClick();
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        assertEquals(app.getString(R.string.app_interstitial), shadowOf((WebView) interstitial.findViewById(R.id.adWebView)).getLastLoadedUrl());
        // While the interstitial shows, no activity has been started yet; only its close button
        // starts activityLostPassword and finishes the sign-in screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        interstitial.findViewById(R.id.closeButton).performClick();
        assertEquals(activityLostPassword.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
