/*
 * Receives Firebase Cloud Messaging events and keeps topic subscriptions in step with stored
 * preferences. A received message is turned into a system notification that opens activityStart
 * and carries the message's data as intent extras. On a new token, or when refreshToken is called
 * from an activity, the app subscribes to "global" and, if the stored "notizie" flag is true (its
 * default), to "notizie". firebaseTopicUpdate changes the subscription and also saves the flag
 * under the topic name in the "Login" preferences. This is the same key the token handlers read
 * back.
 */
package net.prirevex.prirevex.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

import net.prirevex.prirevex.R;
import net.prirevex.prirevex.activity.activityStart;

public class serviceFirebase extends FirebaseMessagingService {

  // Firebase Message
  @Override
  public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
	// requireNonNull throws for a message with no notification payload, so only notification
	// messages reach sendNotifica.
	RemoteMessage.Notification remoteNotification = Objects.requireNonNull(remoteMessage.getNotification());
	sendNotifica(remoteNotification.getTitle(),remoteNotification.getBody(),remoteMessage.getData());
  }

  @Override
  public void onNewToken(@NonNull String token) {
	// Login Update Topic notizie
	boolean notizie = servicePreferences.getBooleanPrefs(serviceFirebase.this,"Login","notizie",true);
	// The "global" subscription is renewed on every new token. "notizie" is renewed only if the
	// user's stored choice, default true, is still on.
	firebaseTopicUpdate(serviceFirebase.this,"global",true);
	if (notizie) {
	  firebaseTopicUpdate(serviceFirebase.this,"notizie",true);
	}
  }

  public static void firebaseTopicUpdate(@NonNull Context mContext, String topic, boolean isSubscribed) {
	if (isSubscribed) {
	  FirebaseMessaging.getInstance().subscribeToTopic(topic);
	} else {
	  FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
	}
	// The flag is saved under the topic name itself, so calling this with "notizie" writes the
	// value the token handlers read later.
	servicePreferences.saveBooleanPrefs(mContext,"Login",topic,isSubscribed);
  }

  // Mostra	Notifica
  private void sendNotifica(String title, String messageBody, Map<String, String> data) {
	Intent intent = new Intent(this, activityStart.class);
	// Every key/value pair of the message data becomes a string extra on the intent that
	// activityStart receives.
	for (Map.Entry<String, String> entry : data.entrySet()) {
	  intent.putExtra(entry.getKey(), entry.getValue());
	}
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	PendingIntent pendingIntent;
	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
	  // FLAG_IMMUTABLE exists from API 23, so it is only added there. With request code 0 each new
	  // PendingIntent for the same activity replaces the previous one.
	  pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
	} else {
	  pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_ONE_SHOT);
	}
	String channelId = "fcm_default_channel";
	Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,channelId).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(messageBody).setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_MESSAGE).setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent);
	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	// Since android Oreo notification channel is needed.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	  // From API 26 a notification needs a channel; creating one with an id that already exists
	  // does not add a second channel.
	  NotificationChannel channel = new NotificationChannel(channelId,"Channel human readable title",NotificationManager.IMPORTANCE_HIGH);
	  if (notificationManager!=null) {
		notificationManager.createNotificationChannel(channel);
	  }
	}
	if (notificationManager!=null) {
	  // The notification id is always 0, so each new notification replaces the one already shown.
	  notificationManager.notify(0,notificationBuilder.build());
	}
  }

  /*
   * ************************************************************************************
   * Update FirebaseToken from MainActivity
   * ************************************************************************************
   */
  public static void refreshToken(@NonNull Context mContext) {
	((Activity) mContext).runOnUiThread(() -> {
	  try {
		// mContext must be an Activity, since the outer call casts it before running this block.
		// The token value is not used; a successful fetch only renews the same subscriptions as
		// onNewToken.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
		  if (task.isSuccessful()) {
			// Login Update Topic notizie
			boolean notizie = servicePreferences.getBooleanPrefs(mContext,"Login","notizie",true);
			firebaseTopicUpdate(mContext,"global",true);
			if (notizie) {
			  firebaseTopicUpdate(mContext,"notizie",true);
			}
		  }
		});
	  } catch (Exception e) {
		FirebaseCrashlytics.getInstance().recordException(e);
	  }
	});
  }
}
