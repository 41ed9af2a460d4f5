package app.di;

/** A fault in the component graph. */
public class ComponentException extends RuntimeException {
  public ComponentException(String message) {
    super(message);
  }
}
