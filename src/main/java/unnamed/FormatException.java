/*
 * Checked exception that carries only a message describing a format error.
 */
package unnamed;

public final class FormatException extends Exception {
	FormatException(String message) {
		super(message);
	}
}
