/*
 * Builds a graph over component descriptors and checks it for cycles with Kahn-style elimination.
 * Each descriptor becomes a node keyed by every type it provides. Non-singletons are keyed as
 * multi-provided, so two singletons providing the same type are rejected at once. Each required
 * dependency adds an edge from the depending node to every node providing that key. The depending
 * node records the provider in its dependents, and the provider records the depending node in its
 * prerequisites. Nodes are removed once their prerequisite set empties, and any component left
 * over is reported through DependencyCycleException.
 */
package app.di;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the directed graph of component dependencies and searches for
 * cycles.
 */
abstract class GraphValidator {

  static void validateNoCycles(List<ComponentDescriptor> components) {
    Set<GraphNode> nodes = buildNodeGraph(components);
    // repeatedly remove nodes without prerequisites; if some components are
    // never reached this way, they take part in a cycle
    Set<GraphNode> independentNodes = collectReady(nodes);

    // Counts nodes removed. If every component is removed, no cycle exists.
    int visitedNodeCount = 0;
    while (independentNodes.isEmpty() == false) {
      GraphNode node = independentNodes.iterator().next();
      independentNodes.remove(node);
      visitedNodeCount++;

      // Removing a node clears it from the prerequisites of each node it points to; any node whose
      // set becomes empty joins the ready set.
      for (GraphNode dependentNode : node.getDependents()) {
        dependentNode.removePrerequisite(node);
        if (dependentNode.isReady()) {
          independentNodes.add(dependentNode);
        }
      }
    }

    // Example: if A requires B and B requires A, each holds the other as a prerequisite, so
    // neither is ever ready. The count stays 0 of 2, and both end up in the cycle list.
    if (visitedNodeCount == components.size()) {
      return;
    }

    List<ComponentDescriptor> cycle = new ArrayList<ComponentDescriptor>();
    for (GraphNode node : nodes) {
      // Only nodes still holding prerequisites and pointing to some other node are reported.
      if (!node.isReady()) {
        if (!node.hasNoDependents()) {
          cycle.add(node.getDescriptor());
        }
      }
    }
    throw new DependencyCycleException(cycle);
  }

  private static Set<GraphNode> collectReady(Set<GraphNode> graph) {
    Set<GraphNode> independentNodes = new HashSet<GraphNode>();
    for (GraphNode node : graph) {
      if (node.isReady()) {
        independentNodes.add(node);
      }
    }
    return independentNodes;
  }

  private static Set<GraphNode> buildNodeGraph(List<ComponentDescriptor> components) {
    Map<NodeKey, Set<GraphNode>> providedTypes =
        new HashMap<NodeKey, Set<GraphNode>>(components.size());
    for (ComponentDescriptor descriptor : components) {
      GraphNode node = new GraphNode(descriptor);
      for (Class<?> type : descriptor.getProvidedTypes()) {
        // A singleton's type is keyed with allowsMultiple false and a non-singleton's with true,
        // so the two kinds never share a provider set.
        NodeKey key = new NodeKey(type, !descriptor.isSingleton());
        if (!providedTypes.containsKey(key)) {
          providedTypes.put(key, new HashSet<GraphNode>());
        }
        Set<GraphNode> providerNodes = providedTypes.get(key);
        // A second provider is accepted only under a multi-provided key; for a singleton key it
        // throws IllegalArgumentException.
        if (!providerNodes.isEmpty() && !key.allowsMultiple) {
          throw new IllegalArgumentException(
              String.format("Multiple components provide %s.", type));
        }
        providerNodes.add(node);
      }
    }

    for (Set<GraphNode> providerNodes : providedTypes.values()) {
      for (GraphNode node : providerNodes) {
        for (Dependency dependency : node.getDescriptor().getDependencies()) {
          // Only required dependencies become edges of the graph.
          if (!dependency.isRequired()) {
            continue;
          }
          // The dependency's own allowsMultiple flag picks the key, so it only matches providers
          // of the same kind.
          NodeKey dependencyKey =
              new NodeKey(dependency.getType(), dependency.allowsMultiple());
          Set<GraphNode> dependencyNodes = providedTypes.get(dependencyKey);
          // A required type that no listed component provides adds no edge here.
          if (dependencyNodes == null) {
            continue;
          }
          for (GraphNode dependencyNode : dependencyNodes) {
            node.addDependent(dependencyNode);
            dependencyNode.addPrerequisite(node);
          }
        }
      }
    }
    // A node providing several types appears in several provider sets; collecting into a set
    // counts it once.
    Set<GraphNode> nodes = new HashSet<GraphNode>();
    for (Set<GraphNode> valueNodes : providedTypes.values()) {
      nodes.addAll(valueNodes);
    }
    return nodes;
  }

  /** A {@link Class} and whether it may be provided multiple times. */
  private static class NodeKey {
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof NodeKey == false) {
        return false;
      }

      NodeKey other = (NodeKey) obj;
      return other.type.equals(this.type) && other.allowsMultiple == this.allowsMultiple;
    }

    @Override
    public int hashCode() {
      // Mixes the class hash and the flag hash with a fixed multiplier, consistent with equals.
      final int prime = 1000003;
      int h = 1000003;
      h = h ^ this.type.hashCode();
      h *= prime;
      h = h ^ Boolean.valueOf(this.allowsMultiple).hashCode();
      return h;
    }

    private final Class<?> type;
    private final boolean allowsMultiple;

    private NodeKey(Class<?> type, boolean allowsMultiple) {
      this.type = type;
      this.allowsMultiple = allowsMultiple;
    }
  }

  /** A vertex in the dependency graph. */
  private static class GraphNode {
    void addDependent(GraphNode node) {
      dependents.add(node);
    }

    void addPrerequisite(GraphNode node) {
      prerequisites.add(node);
    }

    ComponentDescriptor getDescriptor() {
      return descriptor;
    }

    Set<GraphNode> getDependents() {
      return dependents;
    }

    boolean hasNoDependents() {
      return this.dependents.isEmpty();
    }

    boolean isReady() {
      return prerequisites.isEmpty();
    }

    void removePrerequisite(GraphNode node) {
      prerequisites.remove(node);
    }

    GraphNode(ComponentDescriptor descriptor) {
      this.descriptor = descriptor;
    }

    private final ComponentDescriptor descriptor;
    private final Set<GraphNode> dependents = new HashSet<GraphNode>();
    private final Set<GraphNode> prerequisites = new HashSet<GraphNode>();
  }
}
