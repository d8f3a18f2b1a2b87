/*
 * Draws a 16-column palette of 96 colors as a custom form item and lets the user move a focus
 * square over it with the arrow keys. The constructor fills the colors array, with the 16 fixed
 * base colors first and then five rows of 16 hues generated from an integer HSL model on a 0-240
 * scale. It also picks the cell matching the given color. paint marks that cell with a bevel and
 * draws the focused cell enlarged; traverse moves the focus and traverseOut clears it.
 */
package unnamed;

import com.ralvavex.j2me.library.AppState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
 * ColorGridItem represents a grid of colors. It is used in color selections forms.
 */
public final class ColorGridItem extends CustomItem {
	/**
	 * This grid's cell size, set from its form's width.
	 */
	private int cellSize = 12;
	private final int itemWidth;
	private final int itemHeight;
	private final int[] colors;
	/**
	 * Cell holding the color passed to the constructor, or 0 when none matches; it is drawn with a
	 * bevel and becomes the focus when the item is entered with no focus.
	 */
	private int initialIndex;
	private int focusIndex;
	private boolean skipFirstTraverse;
	
	private static final int[] baseColors = new int[] { 
		0x000000,
		0x7D7D7D,
		0x900000,
		0xff0000,
		0xFF8800,
		0xffff00,
		0x7DFF00,
		0x00ff00,
		0x007D00,
		0x0000ff,
		0x007DFF,
		0x00ffff,
		0xFFC3E6,
		0xff00ff,
		0x900090,
		0xffffff };
	
	/**
	 * Constructor
	 * @param f
	 * @param color
	 */
	public ColorGridItem(SelectionForm f, int color) {
		super("");
		itemWidth = f.getWidth();
		// Sixteen columns span the width: a 176-pixel form gives 11-pixel cells.
		cellSize = (itemWidth >> 4);
		// Six rows (one base row, five generated) plus 6 pixels of padding; 11-pixel cells give
		// 72.
		itemHeight = (4 + 1 + 1) * cellSize + 6;

		initialIndex = 0;
		focusIndex = -1;
		
		// Base colors sit at indices 0-15 and generated ones at 16-95, so index / 16 is the row
		// drawn.
		colors = new int[(16 * 5) + baseColors.length];

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 16; j++) {
				int ix = baseColors.length + (i << 4) + j;
				int luminance;

				switch (i) {
				case 0:
					luminance = 45;
					break;
				case 1:
					luminance = 80;
					break;
				case 2:
					luminance = 130;
					break;
				case 3:
					luminance = 190;
					break;
				case 4:
					luminance = 220;
					break;
				default:
					luminance = 240;						
				}
	            
				colors[ix] = 0;
				
				int r, g, b;
	            
				// hue calculation
				int h = (j * 15);
				int s = 240;
				int l = luminance;
				int max;
	            
				// HSL max on the 0-240 scale. For row 0 (l = 45): max = 45 * 480 / 240 = 90 and
				// min = 2 * 45 - 90 = 0.
				if (l <= 120)
					max = (l * (240 + s)) / 240;
				else
					max = l + s - ((l * s) / 240);
	            
				int min = 2 * l - max;
	            
				// red component 
				int hR = h+80;
				if (hR < 0)
					hR += 240;
	            
				if (hR > 240)
					hR -= 240;
	            
				// Hue is shifted +80 for red, 0 for green and -80 for blue, wrapped into 0-240,
				// then mapped piecewise: rising below 40, max below 120, falling below 160, min
				// after. For j = 0 red uses 80 and gets 90; blue wraps to 160 and gets min.
				if (6 * hR < 240 )
					r = min + ((max - min) * 6 * hR) / 240;
				else if ((hR << 1) < 240)
					r = max;
				else if ((hR*3) < 480)
					r = min + ((max - min) * 6 * (160 - hR)) / 240;
				else
					r = min;
	            
				// green component 
				int hG = h;
				if (hG < 0)
					hG += 240;
	            
				if (hG > 240)
					hG -= 240;
	            
				if (6 * hG < 240 )
					g = min + ((max - min) * 6 * hG) / 240;
				else if ((hG << 1) < 240)
					g = max;
				else if ((hG*3) < 480)
					g = min + ((max - min) * 6 * (160 - hG)) / 240;
				else
					g = min;
	            
				// blue component 
				int hB = h-80;
				if (hB < 0)
					hB += 240;
	            
				if (hB > 240)
					hB -= 240;
	            
				if (6 * hB < 240 )
					b = min + ((max - min) * 6 * hB) / 240;
				else if ((hB << 1) < 240)
					b = max;
				else if ((hB*3) < 480)
					b = min + ((max - min) * 6 * (160 - hB)) / 240;
				else
					b = min;
	            
				// Rescales 0-240 to 0-255 with truncation: 90 becomes 22950 / 240 = 95, so cell 16
				// is 0x5F0000.
				r = 255 * r / 240;
				g = 255 * g / 240;
				b = 255 * b / 240;
	            
				colors[ix] += r & 0xFF;
				colors[ix] <<= 8;
	            
				colors[ix] += g & 0xFF;
				colors[ix] <<= 8;
	            
				colors[ix] += b & 0xFF;

				if (colors[ix] == color) {
					initialIndex = ix;
					focusIndex = ix;
				}
			}			
		}
		
		// Base colors are checked after the generated ones, so a base-color match takes
		// precedence.
		for (int i = 0; i < baseColors.length; i++) {
			colors[i] = baseColors[i];
			
			if (colors[i] == color) {
				initialIndex = i;
				focusIndex = i;
			}
		}
		
		// The first traverse into the item only shows the focus and never moves it; with no
		// matching cell that first traverse sets the focus itself, so nothing is skipped.
		skipFirstTraverse = focusIndex >= 0;
		
		// Selecting the grid fires the SelectionForm's apply command through that form's listener.
		this.setDefaultCommand(f.applyCommand);
		this.setItemCommandListener(f);
	}
	
	/** {@inheritDoc} */
	protected final int getMinContentWidth() {
		return itemWidth;
	}
	
	/** {@inheritDoc} */
	protected final int getMinContentHeight() {
		return itemHeight;
	}
	
	/** {@inheritDoc} */
	protected final int getPrefContentWidth(int w) {
		return itemWidth;
	}
	
	/** {@inheritDoc} */
	protected final int getPrefContentHeight(int h) {
		return itemHeight;
	}
	
	/** {@inheritDoc} */
	protected final void paint(Graphics g, int w, int h) {
		// Centers the 16 columns: with w 180 and 11-pixel cells the grid starts at (180 - 176) / 2
		// = 2.
		final int origin = (w - (cellSize << 4)) >> 1;
		int x = origin;
		int y = 3;
		
		g.setColor(AppState.backgroundColor);
		g.fillRect(0, 0, w, h);
		
		for (int i = 0; i < colors.length; i++) {
			if (i == initialIndex) {
				g.setColor(colors[i]);
				g.fillRect(x + 3, y + 3, cellSize - 5, cellSize - 5);
				g.setColor(0x000000);
				g.drawLine(x + 1, y + 1, x + 1, y + cellSize - 2);
				g.drawLine(x + 1, y + 1, x + cellSize - 2, y + 1);
				g.setColor(0x606060);
				g.drawLine(x + 2, y + 2, x + 2, y + cellSize - 2);
				g.drawLine(x + 2, y + 2, x + cellSize - 2, y + 2);
				g.setColor(0xAAAAAA);
				g.drawLine(x + cellSize - 2, y + cellSize - 2, x + 3, y + cellSize - 2);
				g.drawLine(x + cellSize - 2, y + cellSize - 2, x + cellSize - 2, y + 3);
			} else {
				g.setColor(colors[i]);
				g.fillRect(x + 2, y + 2, cellSize - 5, cellSize - 5);
				g.setColor(0xAAAAAA);
				g.drawLine(x + cellSize - 2, y + cellSize - 2, x + 3, y + cellSize - 2);
				g.drawLine(x + cellSize - 2, y + cellSize - 2, x + cellSize - 2, y + 3);
			}
			
			x += cellSize;
			
			if ((i + 1) % 16 == 0) {
				x = origin;
				y += cellSize;
			}
		}
		
		// The focus is drawn last, over the grid, as a swatch 4 pixels larger than a cell;
		// focusIndex 37 lands in row 2, column 5.
		if (focusIndex >= 0) {
			int row = (focusIndex / 16);
			x = origin + (focusIndex - (row << 4)) * cellSize;
			y = 3 + (row * cellSize);

			g.setColor(colors[focusIndex]);
			g.fillRect(x - 2, y - 2, cellSize + 4, cellSize + 4);
			g.setColor(0xAAAAAA);
			g.drawRect(x - 3, y - 3, cellSize + 5, cellSize + 5);
		}
	}

	/**
	 * Get selected color
	 * @return
	 */
	public final int getSelectedColor() {
		// Precondition: focusIndex is 0 or more, meaning a cell is focused or a match was found at
		// construction.
		return colors[focusIndex];
	}
	
	/** {@inheritDoc} */
	protected final boolean traverse(int dir, int w, int h, int[] visRect_inout) {
		// Entering with no focus takes the initial cell and moves nothing.
		if (focusIndex < 0)
			focusIndex = initialIndex;
		else {
			if (skipFirstTraverse) {
				skipFirstTraverse = false;
				
			} else {

				final int total = (16 * 5) + baseColors.length;
					
				switch (dir) {
				case Canvas.RIGHT:
					// Returning false at an edge lets the form move focus to the neighbouring
					// item.
					if (focusIndex + 1 < total)
						focusIndex ++;
					else
						return false;
					break;
	
				case Canvas.LEFT:
					if (focusIndex - 1 >= 0)
						focusIndex --;
					else 
						return false;
					break;
	
				case Canvas.DOWN:
					if (focusIndex + 16 < total)
						focusIndex += 16;
					else
						return false;
					break;
	
				case Canvas.UP:
					if (focusIndex - 16 >= 0)
						focusIndex -= 16;
					else
						return false;
					break;
					
				default:
					break;
				}
			}
		}
		
		visRect_inout[0] = 0;
		visRect_inout[1] = 0;
		visRect_inout[2] = itemWidth;
		visRect_inout[3] = itemHeight;
		
		repaint();
		
		return true;
	}

	/** {@inheritDoc} */
	protected final void traverseOut() {
		// Clearing the focus makes the next traverse in start again from the initial cell.
		focusIndex = -1;
	}

	/**
	 * Interpolate 
	 * @param l
	 * @param m
	 * @param h
	 * @return
	 */
	private static int interpolateChannel(int l, int m, int h) {
		if (h < 0) {
			h += 240;
		}
	            
		if (h > 240) {
			h -= 240;
		}
	            
		if (6 * h < 240) {
			return l + ((m - l) * 6 * h) / 240;
		} else if ((h << 1) < 240) {
			return m;
		} else if ((h*3) < 480) {
			return l + ((m - l) * 6 * (160 - h)) / 240;
		} else {
			return l;
		}
	}
}
