/*
 * A no-argument completion hook that callers implement and pass to operations.
 */
package rs.lib.mp;

/** Called once when an operation is complete. */
public interface Callback {
    void run();
}
