/*
 * Stand-in for React Native (the host, not served here): the context of a running React instance. It holds
 * the current activity, hands activity results to its listeners, and gives JavaScript modules
 * whose calls are recorded in order, so a run can read what JavaScript would receive.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    /** One call of a JavaScript module's method, as JavaScript would receive it. */
    public static final class JSCall {
        public final Class<?> module;
        public final String method;
        public final List<Object> args;

        JSCall(Class<?> module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? new ArrayList<>() : Arrays.asList(args);
        }

        @Override
        public String toString() {
            return module.getSimpleName() + "." + method + args;
        }
    }

    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final List<JSCall> jsCalls;
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
        jsCalls = new CopyOnWriteArrayList<>();
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> module) {
        return module.cast(Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[] {module},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    jsCalls.add(new JSCall(module, method.getName(), args));
                    return null;
                }));
    }

    /** Every JavaScript module call made through this context, in order. */
    public List<JSCall> getJSCalls() {
        return jsCalls;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The host calls this when its activity comes to the front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    /** The host's activity hands each result on to the listeners. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
