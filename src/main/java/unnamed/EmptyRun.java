/*
 * TextRun that ignores its index, passing 0, and prints as empty.
 */
package unnamed;

public final class EmptyRun extends TextRun
{
	public EmptyRun(char[] chars, RenderParams attr, int index)
	{
		super(chars, attr, 0);
	}

	public final String toString()
	{
		return "";
	}
}
