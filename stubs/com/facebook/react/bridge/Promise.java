/*
 * Stand-in for React Native (the host, not served here): the answer of an asynchronous module call.
 */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);

    void reject(String code, Throwable throwable);

    void reject(Throwable throwable);
}
