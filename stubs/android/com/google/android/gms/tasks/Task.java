/*
 * Stand-in for Google Play services' Task, the pending result that FirebaseMessaging.getToken
 * hands out: only what the app uses, through Tasks.await.
 */
package com.google.android.gms.tasks;

public abstract class Task<T> {
    protected abstract T result() throws Exception;
}
