/*
 * Chains TextRun segments into one widget. addSegment appends a run and reflowFrom updates the
 * chain: the first run sets every metric, and later runs add width, raise height, ascent and
 * descent, and realign shorter runs on the shared ascent. The splitting constructor moves the runs
 * from a width index onward out of another chain and then reflows that chain. setXPos and setYPos
 * pass positions on to the runs, while getStyleAt and countChars map char indexes to runs.
 */
package unnamed;

import java.util.Vector;

/**
 * Holds an ordered list of TextRun segments and keeps aggregate width, height, ascent,
 * descent and the combined text in step with them.
 */
final class TextChain extends Widget
{
	private Vector childBlobs = new Vector();
	/**
	 * Concatenated run text, rebuilt by reflowFrom; it stays null until the first run is added.
	 */
	char[] text;

	/**
	 * Sums run widths until the total reaches index, and from the run at that point builds a run
	 * with num = width - (running - index). For example, widths 5 and 7 with index 8 give num 3 at
	 * the second run. Every later run is moved here and then wrapped is reflowed.
	 */
	public TextChain(TextChain wrapped, int index)
	{
		super();
		boolean bAdding = false;
		int num = 0;
		int running = 0;
		// A null first run means wrapped is empty and nothing is moved.
		if (wrapped.linkForEach(0) != null)
		{
			for (int i = 0; i < wrapped.getCount(); i++)
			{
				TextRun original = wrapped.linkForEach(i);
				running += original.getWidth();
				if ((!bAdding) && (running >= index))
				{
					num = original.getWidth() - (running - index);
					TextRun newRun = new TextRun(original, num);
					if (original.getWidth() > num)
					{
						if (i != 0)
						{
							String string = new String(original.chars);
							if (newRun.chars.length > 0)
							{
								string = string + new String(newRun.chars);
							}
							newRun = new TextRun(string.toCharArray(), original.getOwner(), original.getSelectedIndex());
							wrapped.removeSegment(i);
							// Removing shifts the next run into slot i, so i steps back to visit
							// it.
							i--;
						}
					}
					if (newRun.chars.length > 0)
					{
						addSegment(newRun);
					}
					bAdding = true;
				}
				else if (bAdding)
				{
					addSegment(original);
					wrapped.removeSegment(i);
					i--;
				}
			}
		}
		wrapped.reflowAll();
	}

	public TextChain(TextRun contained)
	{
		addSegment(contained);
	}

	/**
	 * A non-TextRun element stops the loop; runs added before it are kept.
	 */
	public TextChain(Vector vector)
	{
		try
		{
			for (int i = 0; i < vector.size(); i++)
			{
				addSegment((TextRun) vector.elementAt(i));
			}
		}
		catch (ClassCastException ignored)
		{
		}
	}

	public final int getCount()
	{
		return childBlobs.size();
	}



	private void removeSegment(int index)
	{
		if (index < childBlobs.size())
		{
			childBlobs.removeElementAt(index);
		}
	}

	/**
	 * Index 0 copies all metrics from its run. A later index assumes the runs before it are
	 * already folded in, which addSegment and reflowAll both ensure.
	 */
	private void reflowFrom(int startIndex)
	{
		if (childBlobs.size() > 0)
		{
			boolean bChangedPoint = false;
			int i;
			TextRun toAdd = (TextRun) childBlobs.elementAt(startIndex);
			setIndex(toAdd.getSelectedIndex());
			if (startIndex == 0)
			{
				setOwner(toAdd.getOwner());
				super.setXPos(toAdd.getXPos());
				super.setYPos(toAdd.getYPos());
				setHeight(toAdd.getHeight());
				setAscent(toAdd.getAscent());
				setDescent(toAdd.getDescent());
				setWidth(toAdd.getWidth()); 
				text = toAdd.toString().toCharArray(); 
			}
			else
			{
				setWidth(getWidth() + toAdd.getWidth());
				if (getHeight() < toAdd.getHeight())
				{
					setHeight(toAdd.getHeight());
					bChangedPoint = true;
				}
				if (getAscent() < toAdd.getAscent())
				{
					setAscent(toAdd.getAscent());
					bChangedPoint = true;
				}
				if (getDescent() < toAdd.getDescent())
				{
					setDescent(toAdd.getDescent());
					bChangedPoint = true;
				}
				// Height is at least ascent plus descent.
				if (getHeight() < getAscent() + getDescent())
				{
					setHeight(getAscent() + getDescent());
				}
				if (bChangedPoint)
				{
					// When a metric grew, the chain's y is taken from the run just added.
					super.setYPos(((TextRun) childBlobs.elementAt(startIndex)).getYPos()); 
				}
				// toString still returns the previous text here, so the new run's text is appended
				// to it.
				text = (toString() + toAdd.toString()).toCharArray();
				for (i = 0; i < childBlobs.size(); i++)
				{
					TextRun link = (TextRun) childBlobs.elementAt(i);
					// Shorter runs are moved so their ascent lands on the chain's. Example:
					// chain y 100 with ascent 12 puts a run with ascent 8 at y 104.
					if (link.getHeight() < getHeight()) 
					{ 
						link.setYPos(getYPos() + getAscent() - link.getAscent()); 
					} 
				}
			}
		}
	}

	/**
	 * reflowFrom(0) resets the totals, so this rebuilds every metric from scratch.
	 */
	private void reflowAll()
	{
		for (int i = 0; i < childBlobs.size(); i++)
		{
			reflowFrom(i);
		}
	}

	public final TextRun linkForEach(int index)
	{
		TextRun weReturn = null;
		if ((index >= 0) && (index < childBlobs.size()))
		{
			weReturn = (TextRun) childBlobs.elementAt(index);
		}
		return weReturn;
	}

	public final boolean isLocked()
	{
		return true;
	}

	public final boolean isVisible()
	{
		return true;
	}



	public final void paint(GraphicsWrapper g, int xShift, int yShift)
	{
		for (int i = 0; i < childBlobs.size(); i++)
		{
			TextRun current = ((TextRun) childBlobs.elementAt(i));
			current.paint(g, xShift, yShift);
		}
	}

	/**
	 * A null run is ignored; reflowing only the new last index keeps the totals incremental.
	 */
	private void addSegment(TextRun toAdd)
	{
		if (toAdd != null)
		{
			childBlobs.addElement(toAdd);
			reflowFrom(childBlobs.size() - 1);
		}
	}

	public final String toString()
	{
		String toReturn = "";
		if (text != null)
		{
			toReturn =  new String(text);
		}
		return toReturn;
	}

	/**
	 * Lays runs out left to right. For example, x 10 with widths 30 and 20 puts the runs at 10 and
	 * 40.
	 */
	public final void setXPos(int xPos)
	{
		super.setXPos(xPos);
		int currentOffset = 0;
		for (int i = 0; i < childBlobs.size(); i++)
		{
			if (i > 0)
			{
				currentOffset += ((TextRun) childBlobs.elementAt(i - 1)).getWidth();
			}
			((TextRun) childBlobs.elementAt(i)).setXPos(xPos + currentOffset);
		}
	}

	public final void setYPos(int yPos)
	{
		// The delta is taken before the chain's y changes, so each run moves by the same amount.
		int dTemp = yPos - getYPos();
		int i = 0;
		super.setYPos(yPos);
		for (i = 0; i < childBlobs.size(); i++)
		{
			int curY = (((TextRun) childBlobs.elementAt(i)).getYPos());
			(((TextRun) childBlobs.elementAt(i))).setYPos(curY + dTemp);
		}
	}

	/**
	 * Acts only when the chain is shorter than the page. For example, y 100, delta 20 and ascent
	 * 12 give y 108.
	 */
	public final void scroll(int delta, int nPageHeight)
	{
		if (getHeight() < nPageHeight)
		{
			setYPos(getYPos() + delta - getAscent());
		}
	}

	/**
	 * index counts chars from 1. For example, runs "abc" and "de" give the first run's owner for 3
	 * and the second's for 4; 0 or an index past the text gives null.
	 */
	public final RenderParams getStyleAt(int index)
	{
		RenderParams weReturn = null;
		if ((index > 0) && (index <= text.length))
		{
			int current = 0;
			int it = 0;
			do
			{
				TextRun blob = ((TextRun) childBlobs.elementAt(it));
				current += blob.chars.length;
				it++;
			}
			while ((it < childBlobs.size()) && (current < index));
			weReturn = ((TextRun) childBlobs.elementAt(it - 1)).getOwner();

		}
		return weReturn;
	}

	public final RenderParams getLastStyle()
	{
		RenderParams weReturn = null;
		// An empty chain has no last style and gives null; one built from no runs has no text.
		if (text != null && text.length > 0)
		{
			weReturn = getStyleAt(text.length);
		}
		return weReturn;
	}

	/**
	 * Y of the last run, or 0 for an empty chain.
	 */
	public final int getEnd()
	{
		int high = 0;
		if (childBlobs.size() > 0)
		{
			high = ((TextRun) childBlobs.lastElement()).getYPos();
		}
		return high;
	}

	public final int getIndex()
	{
		int low = 0;
		if (childBlobs.size() > 0)
		{
			low = ((TextRun) childBlobs.firstElement()).getIndex();
		}
		return low;
	}

	/**
	 * Adds up the measured widths of the characters before endID, each run using its own font.
	 * Example: runs "abc" and "defg" with endID 5 measure "abc" and "de".
	 */
	public final int countChars(int startID, int endID)
	{
		int measured = 0;
		int charCount = 0;
		int lastLen = 0;
		int startClip = 0;
		if (endID > text.length)
		{
			endID = text.length;
		}
		// The loop stops after the run that carries charCount past endID.
		for (int i = 0; (i< childBlobs.size()) && (charCount < endID + 1); i++)
		{
			TextRun run = (TextRun) childBlobs.elementAt(i);
			char[] tempchars;
			charCount += run.toString().length();
			String temp = "";
			// With startClip at 0, this branch applies only while no chars come before the run;
			// later runs use the branches below, cut at endID - lastLen.
			if ((charCount > 0) && (startClip >= lastLen))
			{
				if (charCount > endID)
				{
					temp = run.toString().substring(startClip - lastLen, endID - lastLen);
				}
				else
				{
					temp = run.toString().substring(startClip - lastLen);
				}
			}
			else if (charCount > endID)
			{
				temp = run.toString().substring(0, endID - lastLen);
			}
			else if ((charCount <= endID) && (charCount > 0))
			{
				temp = run.toString();
			}
 
			tempchars = temp.toCharArray();
			TextFont viewPort = run.getOwner().getFont();
			measured += TextRun.measure(tempchars, viewPort);
			lastLen += run.toString().length();
		}
		return measured;
	}
}
