/*
 * Stand-in for two small Firebase component interfaces (called here by shortened names): the handler of one event type.
 */
package C5;

public interface d_2<T> {
    void a(a_2<? extends T> event);
}
