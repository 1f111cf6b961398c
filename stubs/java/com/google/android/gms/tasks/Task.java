// Stand-in for Google Play services tasks: a task that is already complete.
package com.google.android.gms.tasks;

/**
 * Always already successful, and addOnCompleteListener runs the listener at once on the caller's
 * thread, where the real Task calls it later on the main thread.
 */
public final class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
