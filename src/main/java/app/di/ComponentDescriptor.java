/*
 * Holds one component's name, provided types, singleton flag and dependencies, all fixed at
 * construction; toString shows only the name.
 */
package app.di;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A component of the graph: the types it provides, whether it is a singleton, and what it needs. */
public final class ComponentDescriptor {
  private final String name;
  private final Set<Class<?>> providedTypes;
  private final boolean singleton;
  private final List<Dependency> dependencies;

  public ComponentDescriptor(
      String name, List<Class<?>> providedTypes, boolean singleton, List<Dependency> dependencies) {
    this.name = name;
    // Copying into a HashSet drops duplicate types before the set is made read-only; the
    // dependency list is only wrapped, so later changes to the caller's list show through.
    this.providedTypes = Collections.unmodifiableSet(new HashSet<Class<?>>(providedTypes));
    this.singleton = singleton;
    this.dependencies = Collections.unmodifiableList(dependencies);
  }

  public Set<Class<?>> getProvidedTypes() {
    return providedTypes;
  }

  public boolean isSingleton() {
    return singleton;
  }

  public List<Dependency> getDependencies() {
    return dependencies;
  }

  @Override
  public String toString() {
    return "Component<" + name + ">";
  }
}
