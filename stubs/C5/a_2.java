/*
 * Stand-in for two small Firebase component interfaces (called here by shortened names): an event: its type a() and its payload b().
 */
package C5;

public final class a_2<T> {
    private final Class<T> type;
    private final T payload;

    public a_2(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> a() {
        return type;
    }

    public T b() {
        return payload;
    }
}
