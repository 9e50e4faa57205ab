/*
 * Stand-in for Google's push service (Firebase Cloud Messaging): the app asks for the instance
 * and its token. No token is issued, since no push server can be reached.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>() {
            @Override protected String result() throws Exception {
                throw new java.io.IOException("No push server");
            }
        };
    }
}
