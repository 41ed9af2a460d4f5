package app.di;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Task created by the {@link EventBus} for a single subscriber entry.
 */
final class EntryDispatcher implements Runnable {

  /**
   * Only create builds instances; callers get a plain Runnable to pass to an executor.
   */
  private EntryDispatcher(Map.Entry<Object, Executor> entry, C5.a_2 event) {
    this.entry = entry;
    this.event = event;
  }

  public static Runnable create(
      Map.Entry<Object, Executor> entry, C5.a_2 event) {
    return new EntryDispatcher(entry, event);
  }

  @Override
  public void run() {
    ((C5.d_2) entry.getKey()).a(event);
  }

  private final Map.Entry<Object, Executor> entry;
  private final C5.a_2 event;
}
