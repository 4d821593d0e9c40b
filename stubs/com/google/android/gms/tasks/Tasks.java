// Stand-in for Play services Tasks (com.google.android.gms.tasks.Tasks): completed tasks.
package com.google.android.gms.tasks;

/**
 * Lacks Play services' await, call, forCanceled and whenAll.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.finish(result, null, false);
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>();
        task.finish(null, exception, false);
        return task;
    }
}
