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
  }

  public static Runnable create(
      Map.Entry<Object, Executor> entry, C5.a_2 event) {
    return new EntryDispatcher(entry, event);
  }

  @Override
  public void run() {
    android.support.v4.media.a_2.a(entry.getKey());
    throw null;
  }

  private final Map.Entry<Object, Executor> entry;
}
