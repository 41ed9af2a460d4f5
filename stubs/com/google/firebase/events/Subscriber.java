/*
 * Stand-in for Firebase's component events (served only as an AAR): the subscriber side:
 * subscribe(type, executor, handler) has the handler called on that executor for each event of
 * the type.
 */
package com.google.firebase.events;

import java.util.concurrent.Executor;

public interface Subscriber {
    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
