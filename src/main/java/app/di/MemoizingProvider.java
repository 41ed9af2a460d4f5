/*
 * Calls the delegate once, on the first get, using double-checked locking against a private
 * sentinel, so a null result is cached as well. The delegate reference is cleared after that call.
 */
package app.di;

import com.google.firebase.inject.Provider;

/** Invokes another provider once and caches the result. */
public class MemoizingProvider<T> implements Provider {

  public MemoizingProvider(Provider delegate) {
    this.delegate = delegate;
  }

  @Override
  @SuppressWarnings("unchecked")
  public T get() {
    Object result = value;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = value;
        if (result == UNINITIALIZED) {
          value = result = delegate.get();
          // Clearing the delegate lets it be collected; later calls never read it, because value
          // is no longer the sentinel.
          delegate = null;
        }
      }
    }
    return (T) result;
  }

  private static final Object UNINITIALIZED = new Object();

  private volatile Provider delegate;
  private volatile Object value = UNINITIALIZED;
}
