/*
 * Singleton Deferred handler whose handle ignores the provider it receives; it serves where a
 * handler is required but nothing should react.
 */
package app.di;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Listener that ignores the provider it receives.
 */
final class NoopListener implements Deferred.DeferredHandler {
  public static Deferred.DeferredHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handle(Provider provider) {}

  private NoopListener() {}

  private static final NoopListener INSTANCE = new NoopListener();
}
