package app.di;

/**
 * A provider that initially delegates to an absent provider and can be
 * given the real provider once at a later time.
 */
class DelegatingProvider<T> implements D5.b_2 {

  static <T> DelegatingProvider<T> create() {
    return new DelegatingProvider<T>(NOOP_LISTENER, ABSENT_PROVIDER);
  }

  /**
   * Delegates methods to the given provider.
   */
  void provide2(D5.b_2 provider) {
    // A second call throws, because the provider is no longer the absent placeholder.
    if (this.provider != ABSENT_PROVIDER) {
      throw new IllegalStateException("provide() can be called only once.");
    }
    D5.a_2 listener;
    synchronized (this) {
      listener = this.listener;
      this.listener = null;
      this.provider = provider;
    }
    // The listener runs outside the lock and is cleared first, so it fires at most once.
    listener.a(provider);
  }

  @Override
  @SuppressWarnings("unchecked")
  public T get() {
    // Before provide2, this yields null from the absent provider.
    return (T) provider.get();
  }

  private D5.a_2 listener;
  /**
   * Volatile so get sees the new provider without locking.
   */
  private volatile D5.b_2 provider;

  private DelegatingProvider(D5.a_2 listener, D5.b_2 provider) {
    this.listener = listener;
    this.provider = provider;
  }

  private static final D5.a_2 NOOP_LISTENER = NoopListener.getInstance();
  private static final D5.b_2 ABSENT_PROVIDER = AbsentProvider.getInstance();
}
