/*
 * A checked exception that carries only a message string.
 */
package app.bridge2;

public class ShellException extends Exception {
    public ShellException(String message) {
        super(message);
    }
}
