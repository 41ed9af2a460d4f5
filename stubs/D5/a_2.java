/*
 * Stand-in for two small Firebase component interfaces (called here by shortened names): a handler that is given a provider once it becomes available.
 */
package D5;

public interface a_2 {
    void a(b_2 provider);
}
