/*
 * Wraps one subscriber entry and one event into a Runnable, so the event bus can hand each
 * delivery to that entry's executor; run casts the entry's key to an event handler and passes it
 * the event.
 */
package app.di;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Task created by the {@link EventBus} for a single subscriber entry.
 */
final class EntryDispatcher implements Runnable {

  private EntryDispatcher(Map.Entry<Object, Executor> entry, Event event) {
    this.entry = entry;
    this.event = event;
  }

  public static Runnable create(
      Map.Entry<Object, Executor> entry, Event event) {
    return new EntryDispatcher(entry, event);
  }

  @Override
  public void run() {
    ((EventHandler) entry.getKey()).handle(event);
  }

  private final Map.Entry<Object, Executor> entry;
  private final Event event;
}
