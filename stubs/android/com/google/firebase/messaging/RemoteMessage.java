/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging, not available here):
 * a push message built from the data a test hands in, with an optional notification part.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data) {
        this(data, null, null);
    }

    /** A message with a notification part; title and body may each be null. */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = Collections.unmodifiableMap(
                data == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(data));
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {

        private final String title;
        private final String body;

        private Notification(String title, String body) {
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
