/*
 * Stand-in for two small Firebase component interfaces (called here by shortened names): a publisher of events.
 */
package C5;

public interface b_2 {
    void publish(a_2 event);
}
