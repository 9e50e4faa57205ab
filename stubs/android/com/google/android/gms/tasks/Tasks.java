/*
 * Stand-in for Google Play services' Tasks: await blocks for a Task's result and reports its
 * failure as an ExecutionException.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {}

    public static <T> T await(Task<T> task) throws ExecutionException {
        try {
            return task.result();
        } catch (Exception failure) {
            throw new ExecutionException(failure);
        }
    }
}
