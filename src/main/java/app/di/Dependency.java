package app.di;

/** One dependency of a component: its type, whether it is required, and whether it takes a set. */
public final class Dependency {
  private final Class<?> type;
  private final boolean required;
  private final boolean allowsMultiple;

  public Dependency(Class<?> type, boolean required, boolean allowsMultiple) {
    this.type = type;
    this.required = required;
    this.allowsMultiple = allowsMultiple;
  }

  public Class<?> getType() {
    return type;
  }

  public boolean isRequired() {
    return required;
  }

  public boolean allowsMultiple() {
    return allowsMultiple;
  }
}
