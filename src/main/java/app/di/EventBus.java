/*
 * Routes published events to the handlers registered for the event's type, running each delivery
 * on the executor given when that handler subscribed. Until drainPendingEvents is first called,
 * publish only queues events. Draining detaches the queue under the lock and sets it to null, so
 * later publishes dispatch directly, and then republishes the queued events in queue order. The
 * type map is guarded by the instance lock, while each type's handler map is concurrent, so
 * publish can iterate it outside the lock.
 */
package app.di;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Keeps track of event subscribers and dispatches events to them. */
class EventBus implements Subscriber, Publisher {

  EventBus(Executor executor) {
    this.executor = executor;
  }

  /**
   * Calls after the first drain find pendingEvents null and return at once, so only the first call
   * republishes anything.
   */
  void drainPendingEvents() {
    Collection<Object> detachedEvents = null;
    synchronized (this) {
      if (pendingEvents != null) {
        detachedEvents = pendingEvents;
        pendingEvents = null;
      }
    }
    if (detachedEvents == null) {
      return;
    }
    for (Object event : detachedEvents) {
      publish((Event) event);
    }
  }

  @SuppressWarnings("unchecked")
  private synchronized Set<Map.Entry<Object, Executor>> findSubscribers(Event event) {
    // A type nobody subscribed to yields an empty set, so publishing it does nothing.
    Map<Object, Executor> handlers = (Map<Object, Executor>) subscribers.get(event.getType());
    return handlers == null ? Collections.<Map.Entry<Object, Executor>>emptySet() : handlers.entrySet();
  }

  /** Records the handler and the executor its tasks run on, for events of the type. */
  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(handler);
    Map<Object, Executor> handlers = (Map<Object, Executor>) subscribers.get(type);
    if (handlers == null) {
      handlers = new ConcurrentHashMap<Object, Executor>();
      subscribers.put(type, handlers);
    }
    // Subscribing the same handler again for a type replaces its executor rather than adding a
    // second entry.
    handlers.put(handler, Preconditions.checkNotNull(executor));
  }

  public void publish(Event event) {
    Preconditions.checkNotNull(event);
    Set<Map.Entry<Object, Executor>> subscribers;
    synchronized (this) {
      // A non-null queue means draining has not happened yet, so the event is held instead of
      // delivered.
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }
    subscribers = findSubscribers(event);
    for (Map.Entry<Object, Executor> entry : subscribers) {
      entry.getValue().execute(EntryDispatcher.create(entry, event));
    }
  }

  /**
   * Starts non-null so events published before the first drain are buffered; it stays null once
   * drained.
   */
  private Queue<Object> pendingEvents = new ArrayDeque<Object>();

  private final Executor executor;
  /**
   * Maps each event type to a ConcurrentHashMap from handler to the executor its deliveries run
   * on.
   */
  private final Map<Object, Object> subscribers = new HashMap<Object, Object>();
}
