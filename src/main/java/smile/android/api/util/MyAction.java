/*
 * A piece of work handed to a timer or scheduler and run later.
 */
package smile.android.api.util;

@FunctionalInterface
public interface MyAction {
    void execute();
}
