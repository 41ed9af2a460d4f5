package app.di;

import java.util.Arrays;
import java.util.List;

/** Indicates a dependency cycle was detected in the graph. */
public class DependencyCycleException extends ComponentException {
  public DependencyCycleException(List<ComponentDescriptor> cycle) {
    // The message lists each descriptor's toString, and the given list itself is kept.
    super("Dependency cycle detected: " + Arrays.toString(cycle.toArray()));
    this.cycle = cycle;
  }

  @SuppressWarnings("unused")
  private final List<ComponentDescriptor> cycle;
}
