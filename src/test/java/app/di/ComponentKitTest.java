/*
 * Unit tests of the dependency-injection kit: graph validation, three provider kinds and the event
 * bus. The first test builds component lists with the component and required helpers and expects
 * GraphValidator to reject a cycle through required links and two singletons of one type. The
 * second checks memoizing, late-bound and set providers. The third shows the bus holding events
 * until drained, then running each subscriber on the executor it subscribed with.
 */
package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.events.Event;
import com.google.firebase.inject.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import org.junit.Test;

public class ComponentKitTest {
  interface A {}
  interface B {}
  interface C {}

  /**
   * Each test component provides exactly one type and lists its dependencies in the order given.
   */
  private static ComponentDescriptor component(String name, Class<?> provides, boolean singleton, Dependency... deps) {
    return new ComponentDescriptor(name, Collections.<Class<?>>singletonList(provides), singleton, Arrays.asList(deps));
  }

  private static Dependency required(Class<?> type) {
    // The b-to-A link built with false in the middle position does not close a cycle, so that flag
    // marks the links the validator follows; this helper sets it true.
    return new Dependency(type, true, false);
  }

  @Test
  public void graphValidationFindsCyclesAndDuplicateSingletons() {
    // A chain a to b to c with no way back passes.
    GraphValidator.validateNoCycles(Arrays.asList(
        component("a", A.class, true, required(B.class)),
        component("b", B.class, true, required(C.class)),
        component("c", C.class, true)));
    try {
      // a and b need each other; c only points into the cycle, so the message must name a and b
      // but not c.
      GraphValidator.validateNoCycles(Arrays.asList(
          component("a", A.class, true, required(B.class)),
          component("b", B.class, true, required(A.class)),
          component("c", C.class, true, required(A.class))));
      fail("cycle not found");
    } catch (DependencyCycleException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Component<a>"));
      assertTrue(e.getMessage(), e.getMessage().contains("Component<b>"));
      assertTrue(e.getMessage(), !e.getMessage().contains("Component<c>"));
    }
    GraphValidator.validateNoCycles(Arrays.asList(
        component("a", A.class, true, required(B.class)),
        component("b", B.class, true, new Dependency(A.class, false, false))));
    // Two non-singletons of one type are allowed; the same pair as singletons must throw.
    GraphValidator.validateNoCycles(Arrays.asList(component("x", A.class, false), component("y", A.class, false)));
    try {
      GraphValidator.validateNoCycles(Arrays.asList(component("x", A.class, true), component("y", A.class, true)));
      fail("two singletons of one type");
    } catch (IllegalArgumentException expected) {
      // rejected
    }
  }

  @Test
  public void providersMemoizeDelegateAndCollect() {
    int[] calls = {0};
    // The supplier returns null, yet the second get does not call it again, so memoizing rests on
    // having called, not on a non-null result.
    MemoizingProvider<Object> memo = new MemoizingProvider<>(() -> {
      calls[0]++;
      return null;
    });
    assertNull(memo.get());
    assertNull(memo.get());
    assertEquals(1, calls[0]);

    // Before provide, get gives null; provide binds once and a second provide throws.
    DelegatingProvider<String> delegating = DelegatingProvider.create();
    assertNull(delegating.get());
    delegating.provide(() -> "real");
    assertEquals("real", delegating.get());
    try {
      delegating.provide(() -> "again");
      fail("second provide");
    } catch (IllegalStateException expected) {
      // once only
    }

    Set<Provider> pending = new HashSet<>();
    pending.add(() -> "one");
    ProviderSet<String> set = ProviderSet.create(pending);
    // The returned set is live: a provider added later shows up in the same set object.
    Set<String> handedOut = set.get();
    assertEquals(Collections.singleton("one"), handedOut);
    set.addProvider(() -> "two");
    assertEquals(new HashSet<>(Arrays.asList("one", "two")), handedOut);
  }

  @Test
  public void busQueuesUntilDrainThenDeliversOnEachSubscribersExecutor() {
    // An executor that only records tasks, so delivery on it happens when the test runs them.
    List<Runnable> tasks = new ArrayList<>();
    Executor queued = tasks::add;
    List<String> seen = new ArrayList<>();
    EventBus bus = new EventBus(Runnable::run);
    bus.subscribe(String.class, queued, event -> seen.add("queued:" + event.getPayload()));
    bus.subscribe(String.class, Runnable::run, event -> seen.add("direct:" + event.getPayload()));
    bus.subscribe(Integer.class, Runnable::run, event -> seen.add("int:" + event.getPayload()));

    // Nothing is delivered before drainPendingEvents, not even to the direct subscriber.
    bus.publish(new Event<>(String.class, "first"));
    bus.publish(new Event<>(String.class, "second"));
    assertTrue(seen.isEmpty());
    bus.drainPendingEvents();
    // Draining delivers in publish order; the direct subscriber runs at once and the queued one
    // gets one task per event.
    assertEquals(Arrays.asList("direct:first", "direct:second"), seen);
    assertEquals(2, tasks.size());
    for (Runnable task : tasks) task.run();
    assertEquals(Arrays.asList("direct:first", "direct:second", "queued:first", "queued:second"), seen);

    // Once drained, publish delivers at once, and only the Integer subscriber sees an Integer
    // payload.
    bus.publish(new Event<>(Integer.class, 3));
    assertEquals("int:3", seen.get(seen.size() - 1));
    try {
      bus.publish(null);
      fail("null event");
    } catch (NullPointerException expected) {
      // rejected
    }
    // Both ints are boxed, and Integer caches small values, so the same object comes back and this
    // passes only if neither the Integer event nor the rejected null added a task.
    assertSame(tasks.size(), 2);
  }
}
