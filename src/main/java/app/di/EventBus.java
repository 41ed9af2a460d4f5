package app.di;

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
class EventBus implements C5.c_2, C5.b_2 {

  EventBus(Executor executor) {
    this.executor = executor;
  }

  void drainPendingEvents() {
    Collection<Object> pendingEvents2 = null;
    // The queue is detached under the lock and iterated outside it. Once it is null, later publish
    // calls dispatch instead of queueing.
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents2 = pendingEvents;
        pendingEvents = null;
      }
    }
    if (pendingEvents2 == null) {
      return;
    }
    for (Object event : pendingEvents2) {
      publish((C5.a_2) event);
    }
  }

  @SuppressWarnings("unchecked")
  private synchronized Set<Map.Entry<Object, Executor>> findSubscribers(C5.a_2 event) {
    Map<Object, Executor> handlers = (Map<Object, Executor>) subscribers.get(event.a());
    return handlers == null ? Collections.<Map.Entry<Object, Executor>>emptySet() : handlers.entrySet();
  }

  /** Records the handler and the executor its tasks run on, for events of the type. */
  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> void a(Class<T> type, Executor executor, C5.d_2<? super T> handler) {
    Preconditions.checkNotNull(handler);
    Map<Object, Executor> handlers = (Map<Object, Executor>) subscribers.get(type);
    if (handlers == null) {
      handlers = new ConcurrentHashMap<Object, Executor>();
      subscribers.put(type, handlers);
    }
    handlers.put(handler, Preconditions.checkNotNull(executor));
  }

  public void publish(C5.a_2 event) {
    // Null events are rejected before they can reach the queue.
    Preconditions.checkNotNull(event);
    Set<Map.Entry<Object, Executor>> subscribers;
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }
    subscribers = findSubscribers(event);
    for (Map.Entry<Object, Executor> entry : subscribers) {
      // Each subscriber's own executor runs its task, not the bus executor.
      entry.getValue().execute(EntryDispatcher.create(entry, event));
    }
  }

  /**
   * Stays non-null until the first drain, so until then publish only queues events.
   */
  private Queue<Object> pendingEvents = new ArrayDeque<Object>();

  private final Executor executor;
  private final Map<Object, Object> subscribers = new HashMap<Object, Object>();
}
