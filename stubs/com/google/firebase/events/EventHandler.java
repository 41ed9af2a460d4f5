/*
 * Stand-in for Firebase's component events (served only as an AAR): the handler of one event type.
 */
package com.google.firebase.events;

public interface EventHandler<T> {
    void handle(Event<T> event);
}
