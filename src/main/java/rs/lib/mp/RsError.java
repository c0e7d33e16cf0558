/*
 * A checked exception that carries a string id beside its message, plus mutable details for the
 * log. toString shows all three.
 */
package rs.lib.mp;

/**
 * An error that a task finishes with: an id that callers check ("noConnection", "loadError" …),
 * a message to show and details for the log.
 */
public class RsError extends Exception {
    private final String id;
    private String details;

    public RsError(String id, String message) {
        this(id, message, (String) null);
    }

    public RsError(String id, String message, String details) {
        super(message);
        this.id = id;
        this.details = details;
    }

    /**
     * Here details stay null until setDetails or setDetail is called. The cause keeps the
     * underlying throwable.
     */
    public RsError(String id, Throwable cause, String message) {
        super(message, cause);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Same effect as setDetails.
     */
    public void setDetail(String details) {
        this.details = details;
    }

    @Override
    public String toString() {
        return "RsError{id=" + id + ", message=" + getMessage() + ", details=" + details + "}";
    }

    /** The text shown to the user. */
    public String getMessageText() {
        // Null when the error was built with a null message.
        return getMessage();
    }
}
