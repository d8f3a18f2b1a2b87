/*
 * A checked exception carrying a message; three public static strings provide predefined reason
 * messages.
 */
package unnamed;

public final class StateException extends Exception
{
    public static String STATE_NOT_AVAILABLE = "STATE_NOT_AVAILABLE";
    public static String STATE_CORRUPTED = "STATE_CORRUPTED";
    public static String OPEN_FAILED = "OPEN_FAILED";

    public StateException(String message)
    {
        super(message);
    }
}
