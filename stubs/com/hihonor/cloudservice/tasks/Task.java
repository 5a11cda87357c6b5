// Stand-in for Honor ID's com.hihonor.cloudservice.tasks.Task (served by no registry): the outcome of
// an Honor ID call. The stand-in calls complete at once, so listeners run when they are added.
package com.hihonor.cloudservice.tasks;

public class Task<T> {

    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Task<>(null, e);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** The result; throws the failure wrapped in a RuntimeException when the call failed. */
    public T getResult() {
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
        return this;
    }
}
