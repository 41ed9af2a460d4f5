/*
 * Stand-in for React Native (the host, not served here): the promise the host hands a module
 * call. It keeps the first answer; a later one is ignored, as JavaScript settles a promise once.
 */
package com.facebook.react.bridge;

public final class PromiseImpl implements Promise {
    private boolean settled;
    private Object value;
    private String code;
    private String message;

    private synchronized void settle(Object value, String code, String message, Throwable throwable) {
        if (settled) return;
        settled = true;
        this.value = value;
        this.code = code;
        this.message = message != null ? message : throwable != null ? throwable.getMessage() : null;
    }

    @Override public void resolve(Object value) { settle(value, null, null, null); }
    @Override public void reject(String code, String message) { settle(null, code, message, null); }
    @Override public void reject(String code, String message, Throwable t) { settle(null, code, message, t); }
    @Override public void reject(String code, Throwable t) { settle(null, code, null, t); }
    @Override public void reject(Throwable t) { settle(null, "EUNSPECIFIED", null, t); }

    public synchronized boolean isSettled() { return settled; }
    public synchronized boolean isRejected() { return settled && code != null; }
    public synchronized Object getValue() { return value; }
    public synchronized String getCode() { return code; }
    public synchronized String getMessage() { return message; }
}
