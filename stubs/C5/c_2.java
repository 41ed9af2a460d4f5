/*
 * Stand-in for two small Firebase component interfaces (called here by shortened names): a subscriber side: a(type, executor, handler) has the handler called on that executor for
 * each event of the type.
 */
package C5;

import java.util.concurrent.Executor;

public interface c_2 {
    <T> void a(Class<T> type, Executor executor, d_2<? super T> handler);
}
