/*
 * Stand-in for Firebase's component injection (served only as an AAR): a provider of a lazily made
 * value.
 */
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
