/*
 * A single-method predicate over DiskFile, usable as a lambda.
 */
package rs.lib.mp.disk;

public interface TaskFilter {
    boolean accept(DiskFile file);
}
