/*
 * Stand-in for Firebase's component injection (served only as an AAR): a deferred provider's
 * handler, which is given the provider once it becomes available.
 */
package com.google.firebase.inject;

public interface Deferred<T> {
    interface DeferredHandler<T> {
        void handle(Provider<T> provider);
    }
}
