package app.di;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * A provider that initially delegates to an absent provider and can be
 * given the real provider once at a later time.
 */
class DelegatingProvider<T> implements Provider {

  static <T> DelegatingProvider<T> create() {
    return new DelegatingProvider<T>(NOOP_LISTENER, ABSENT_PROVIDER);
  }

  /**
   * Delegates methods to the given provider.
   */
  void provide(Provider provider) {
    // A second call throws, because the provider is no longer the absent placeholder.
    if (this.provider != ABSENT_PROVIDER) {
      throw new IllegalStateException("provide() can be called only once.");
    }
    Deferred.DeferredHandler listener;
    synchronized (this) {
      listener = this.listener;
      this.listener = null;
      this.provider = provider;
    }
    // The listener runs outside the lock and is cleared first, so it fires at most once.
    listener.handle(provider);
  }

  @Override
  @SuppressWarnings("unchecked")
  public T get() {
    // Before provide, this yields null from the absent provider.
    return (T) provider.get();
  }

  private Deferred.DeferredHandler listener;
  /**
   * Volatile so get sees the new provider without locking.
   */
  private volatile Provider provider;

  private DelegatingProvider(Deferred.DeferredHandler listener, Provider provider) {
    this.listener = listener;
    this.provider = provider;
  }

  private static final Deferred.DeferredHandler NOOP_LISTENER = NoopListener.getInstance();
  private static final Provider ABSENT_PROVIDER = AbsentProvider.getInstance();
}
