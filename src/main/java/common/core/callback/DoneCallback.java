/*
 * Takes no arguments and returns nothing; completion is the only message.
 */
package common.core.callback;

/** Called once when a piece of work is done. */
public interface DoneCallback {
    void done();
}
