package app.di;

/**
 * Listener that ignores the provider it receives.
 */
final class NoopListener implements D5.a_2 {
  public static D5.a_2 getInstance() {
    // The listener holds no state, so one shared instance serves every caller.
    return INSTANCE;
  }

  @Override
  public void a(D5.b_2 provider) {}

  private NoopListener() {}

  private static final NoopListener INSTANCE = new NoopListener();
}
