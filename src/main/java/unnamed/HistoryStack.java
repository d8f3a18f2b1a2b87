/*
 * A java.util.Stack subclass that adds no members and behaves exactly as Stack.
 */
package unnamed;

import java.util.Stack;

public final class HistoryStack extends Stack
{
}
