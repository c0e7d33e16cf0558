/*
 * A shared instance whose create makes a new, unstarted TextLoadTask on each call.
 */
package rs.lib.mp.load;

/** Makes the task that loads the text at a URL. */
public class LoadTaskFactory {
    public static final LoadTaskFactory instance = new LoadTaskFactory();

    public TextLoadTask create(String url) {
        return new TextLoadTask(url);
    }
}
