/*
 * Checked throwable with a message; because it extends Throwable directly, catch (Exception) does
 * not catch it.
 */
package app.bridge2;

public class ResourceLookupException extends Throwable {
    public ResourceLookupException(String message) {
        super(message);
    }
}
