/*
 * Stand-in for Firebase's component events (served only as an AAR): a publisher of events.
 */
package com.google.firebase.events;

public interface Publisher {
    void publish(Event<?> event);
}
