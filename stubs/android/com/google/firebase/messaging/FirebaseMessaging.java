/*
 * Stand-in for Google's push service (Firebase Cloud Messaging): the app only asks for the
 * instance. No token is issued, since no push server can be reached.
 */
package com.google.firebase.messaging;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }
}
