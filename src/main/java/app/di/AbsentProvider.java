package app.di;

import com.google.firebase.inject.Provider;

/**
 * Implementation of the provider interface that always provides the same
 * object, {@code null}.
 */
final class AbsentProvider implements Provider {
  public static Provider getInstance() {
    return INSTANCE;
  }

  @Override
  public Object get() {
    // Serves as a stateless placeholder delegate; every call yields null.
    return null;
  }

  private AbsentProvider() {}

  private static final Provider INSTANCE = new AbsentProvider();
}
