package app.di;

/**
 * Implementation of the provider interface that always provides the same
 * object, {@code null}.
 */
final class AbsentProvider implements D5.b_2 {
  public static D5.b_2 getInstance() {
    return INSTANCE;
  }

  @Override
  public Object get() {
    // Serves as a stateless placeholder delegate; every call yields null.
    return null;
  }

  private AbsentProvider() {}

  private static final D5.b_2 INSTANCE = new AbsentProvider();
}
