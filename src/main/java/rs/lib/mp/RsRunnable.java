/*
 * A Runnable subtype that adds no members of its own.
 */
package rs.lib.mp;

public interface RsRunnable extends Runnable {
}
