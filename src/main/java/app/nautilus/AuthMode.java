/*
 * Declares three plain constants with no fields or methods of their own.
 */
package app.nautilus;

public enum AuthMode {
    AUTH,
    BIFOCAL,
    CLIENT
}
