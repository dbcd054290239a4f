/*
 * Takes one value; used for view callbacks (visibility changes, timer text).
 */
package smile.android.api.util.function;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
