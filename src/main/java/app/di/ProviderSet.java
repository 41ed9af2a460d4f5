/*
 * Gathers providers and, on the first get, calls each pending one into a concurrent set returned
 * as an unmodifiable view. Providers added after that are invoked at once, and their values go
 * into the same set, so views already handed out see them. Locking on the instance keeps adds and
 * resolution from interleaving.
 */
package app.di;

import com.google.firebase.inject.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Provider of an unmodifiable view of a lazily built set. */
class ProviderSet<T> implements Provider {
  ProviderSet(Collection<Provider> pending) {
    this.pending.addAll(pending);
  }

  @SuppressWarnings("unchecked")
  static <T> ProviderSet<T> create(Collection<Provider> pending) {
    // The cast requires callers to pass a Set; another collection type fails here with
    // ClassCastException.
    Set<Provider> providers = (Set<Provider>) pending;
    return new ProviderSet<T>(providers);
  }

  @SuppressWarnings("unchecked")
  private synchronized void resolve() {
    for (Provider provider : pending) {
      result.add((T) provider.get());
    }
    // Pending providers are not needed after resolution, because addProvider now writes straight
    // into result.
    pending = null;
  }

  @SuppressWarnings("unchecked")
  synchronized void addProvider(Provider provider) {
    // A null result means get has not run yet, so the provider is only recorded. It is called
    // later, at first get.
    if (result == null) {
      pending.add(provider);
    } else {
      result.add((T) provider.get());
    }
  }

  @Override
  public Set<T> get() {
    if (result == null) {
      synchronized (this) {
        if (result == null) {
          // Result is set before resolve runs, and both hold this lock, so an addProvider waiting
          // on the lock sees a non-null result and calls its provider directly.
          result = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
          resolve();
        }
      }
    }
    return Collections.<T>unmodifiableSet(result);
  }

  private volatile Set<T> result = null;
  private volatile Set<Provider> pending =
      Collections.newSetFromMap(new ConcurrentHashMap<Provider, Boolean>());
}
