package unnamed;

class TextRun extends Widget {

	// a run of characters drawn with the owner's font
	
	char[] chars;
	
	
	// creates a run from the given characters
	public TextRun( char[] cs, RenderParams style, int ordinal) {
		this.chars = cs;
		this.setOwner( style );
		// Width is measured with the owner's font; the other sizes are copied from style.
		this.setWidth( measure(chars, style.getFont()) );
		this.setHeight( style.getLineHeight() );
		this.setAscent( style.getAscent() );
		this.setDescent( style.getDescent() );
		this.setIndex( ordinal );
	}

	
	
	// creates a run of w non-breaking spaces
	public TextRun( int w, RenderParams style ) {
		this.chars = new char[ w ];
		int cch = 0;

		while (cch < w)
			this.chars[cch++] = (char) 0xA0;

		this.setOwner( style );
		this.setWidth( measure( this.chars, style.getFont() ) );
		this.setHeight( style.getLineHeight() );
		this.setAscent( style.getAscent() );
		this.setDescent( style.getDescent() );
		// Padding runs get index -1 instead of an ordinal.
		this.setIndex(-1);
	}

	
	
	/* splits txt: txt keeps the longest leading part (at least one character) that fits
	 * into max, this run takes the rest
	 */
	public TextRun ( TextRun txt, int max ) {
		this.setOwner( txt.getOwner() );
		setHeight( txt.getHeight() );
		setAscent( txt.getAscent() );
		setDescent( txt.getDescent() );
		setIndex( txt.getSelectedIndex() );

		int len = txt.chars.length;
		int cch = txt.chars.length;
		
		TextFont f = getOwner().getFont();
		// Drops one character from the end until the rest fits. txt always keeps at least one
		// character, even one wider than max, and this run may end up empty. Example: 10
		// characters of which 6 fit leave 6 in txt and 4 here.
		while (cch > 0 && f.textWidth( txt.chars, 0, cch) > max)
			cch -= 1;
		if (cch < 1)
			cch = 1;
		
		char[] first = new char[cch];
		chars = new char[len - cch];
		System.arraycopy(txt.chars, 0, first, 0, cch);
		System.arraycopy(txt.chars, cch, this.chars, 0, len - cch);
		
		txt.chars = first;
		
		// Both widths are measured again after the arrays are split.
		txt.setWidth( measure( txt.chars, txt.getOwner().getFont() ) );
		setWidth( measure( this.chars, getOwner().getFont() ) );
	}

	
	
	public static int measure( char[] cs, TextFont tf )
	{
		return tf.textWidth( cs, 0, cs.length );
	}

	
	
	public final boolean isEditable() {
		return true;
	}

	
	
	public final boolean isVisible() {
		return true;
	}

	
	
	public final void paint( GraphicsWrapper g, int dx, int dy )
	{
		syncCache( g );
		
		int x = dx + this.getXPos();
		int y = dy + this.getYPos();
		
		g.drawChars( this.chars, 0, chars.length, x, y );
	}
	
	
	
	public String toString() {
		return new String(this.chars);
	}
}
