/*
 * Stand-in for React Native (the host, not served here): the promise the host hands a module call. It keeps
 * the first answer (a later one is ignored, as JavaScript settles a promise once) and lets the
 * caller wait for it.
 */
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class PromiseImpl implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile Object value;
    private volatile String code;
    private volatile String message;
    private volatile Throwable throwable;

    private synchronized void settle(Object value, String code, String message, Throwable throwable) {
        if (settled.getCount() == 0) return;
        this.value = value;
        this.code = code;
        this.message = message != null ? message : throwable != null ? throwable.getMessage() : null;
        this.throwable = throwable;
        settled.countDown();
    }

    @Override public void resolve(Object value) { settle(value, null, null, null); }
    @Override public void reject(String code, String message) { settle(null, code, message, null); }
    @Override public void reject(String code, String message, Throwable t) { settle(null, code, message, t); }
    @Override public void reject(String code, Throwable t) { settle(null, code, null, t); }
    @Override public void reject(Throwable t) { settle(null, "EUNSPECIFIED", null, t); }

    public boolean isSettled() { return settled.getCount() == 0; }
    public boolean await(long millis) throws InterruptedException { return settled.await(millis, TimeUnit.MILLISECONDS); }
    public boolean isRejected() { return isSettled() && code != null; }
    public Object getValue() { return value; }
    public String getCode() { return code; }
    public String getMessage() { return message; }
    public Throwable getThrowable() { return throwable; }
}
