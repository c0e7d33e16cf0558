/*
 * A checked exception carrying the message about the bad extra.
 */
package yo.activity;

/** An intent for the main screen whose extras can't be read. */
public class YoActivityInputException extends Exception {
    public YoActivityInputException(String message) {
        super(message);
    }
}
