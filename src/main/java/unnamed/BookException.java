/*
 * Checked exception whose message is a plain string; the public static fields hold the message
 * values that code can pass in and compare against.
 */
package unnamed;

public final class BookException extends Exception
{
	public static String expired = "Expired";
	public static String badFormat = "BadFormat";
	public static String corrupted = "Corrupted";
	public static String unknown = "UNKNOWN";
	public static String pid = "PID";
	public static String password = "Password";
	public static String securityNotHandled = "SecurityNotHandled";
	public static String notYetActive = "NotYetActive";
	public static String multipart = "Multipart";
	public static String bookNotSupported = "BookNotSupported";
	public static String palmDocWrongFormat = "PalmDocWrongFormat";


	/**
	 * Passes the value to Exception as its message, so getMessage returns it unchanged.
	 */
	public BookException(String value)
	{
		super(value);
	}
}
