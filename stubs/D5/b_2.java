/*
 * Stand-in for two small Firebase component interfaces (called here by shortened names): a provider of a lazily made value.
 */
package D5;

public interface b_2<T> {
    T get();
}
