/*
 * Stand-in for Google Play services tasks (served only as an AAR): a finished task; listeners
 * added to it are called at once with its outcome.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {
    private final TResult result;
    private final Exception error;

    Task(TResult result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (error == null) listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (error != null) listener.onFailure(error);
        return this;
    }
}
