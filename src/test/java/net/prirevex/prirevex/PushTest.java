/*
 * Checks the app's Firebase messaging service under Robolectric: a new token must record topic
 * subscriptions as flags in the "Login" preferences, and an incoming message must post a
 * notification that opens activityStart carrying the message's data. Both tests observe results
 * only through those preferences and Robolectric's shadow of the notification manager.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import net.prirevex.prirevex.activity.activityStart;
import net.prirevex.prirevex.service.serviceFirebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push tokens, topics and notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file name and mode the app writes to; Robolectric gives each test a fresh application,
     * so each test starts with no stored keys.
     */
    private final SharedPreferences login = app.getSharedPreferences("Login", Context.MODE_PRIVATE);

    @Test
    public void newTokenSubscribesTheTopicsUnlessNewsAreOff() {
        serviceFirebase service = Robolectric.setupService(serviceFirebase.class);
        service.onNewToken("token");
        // The false default means a missing key fails here, so the service itself must have
        // written both flags as true.
        assertTrue(login.getBoolean("global", false));
        assertTrue(login.getBoolean("notizie", false));

        // Clearing removes "global" so the second token has to write it again, while "notizie"
        // stored as false stands for news switched off.
        login.edit().clear().putBoolean("notizie", false).commit();
        service.onNewToken("token");
        assertTrue(login.getBoolean("global", false));
        // The true default means this passes only if "notizie" is stored as false after the second
        // token.
        assertFalse(login.getBoolean("notizie", true));
    }

    @Test
    public void messageIsNotifiedAndOpensTheStartWithItsData() {
        // RemoteMessage reads keys with the "gcm.notification." prefix as the notification
        // payload; "link" is a plain data entry.
        Bundle message = new Bundle();
        message.putString("gcm.notification.title", "Offerta");
        message.putString("gcm.notification.body", "Nuova offerta per te");
        message.putString("link", "https://www.prirevex.it/offerte");
        Robolectric.setupService(serviceFirebase.class).onMessageReceived(new RemoteMessage(message));

        // get(0) relies on this message being the only notification posted in the test.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("fcm_default_channel", notification.getChannelId());
        assertEquals("Offerta", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // The pending intent's saved intent must target activityStart and carry "link" unchanged
        // as an extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activityStart.class.getName(), open.getComponent().getClassName());
        assertEquals("https://www.prirevex.it/offerte", open.getStringExtra("link"));
    }
}
