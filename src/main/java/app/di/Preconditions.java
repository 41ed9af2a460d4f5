/*
 * Throws NullPointerException for a null argument and otherwise returns it unchanged.
 */
package app.di;

/** Argument checks. */
final class Preconditions {
  static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  private Preconditions() {}
}
