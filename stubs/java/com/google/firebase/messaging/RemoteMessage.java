// Stand-in for Firebase Cloud Messaging: a message as its bundle carries it; the keys
// gcm.notification.title and gcm.notification.body make its notification, the others its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String TITLE = "gcm.notification.title";
    private static final String BODY = "gcm.notification.body";
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Only gcm.notification. keys are left out; the real class also drops other reserved
            // keys, such as from and those starting with google.
            if (!key.startsWith("gcm.notification.")) {
                data.put(key, bundle.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        return bundle.containsKey(TITLE) || bundle.containsKey(BODY) ? new Notification(bundle.getString(TITLE), bundle.getString(BODY)) : null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
