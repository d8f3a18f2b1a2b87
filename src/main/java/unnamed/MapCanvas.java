package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas that shows a decoded map image. It supports zooming, scrolling with
 * keys or pointer drags, and drawing through an off-screen image that is
 * rotated in screen mode 2.
 */
public final class MapCanvas extends Canvas implements CommandListener {
    /**
     * paint points the renderer at the Graphics being drawn into (canvas or off-screen image)
     * before each drawBitmap.
     */
    private final MainMidlet midlet;
    private GraphicsWrapper renderer;
    
    // source bytes, the decoded image and the values used when it is drawn again
    private byte[] data;
    private BitmapHolder document;
    private int offsetX;
    private int offsetY;
    private int zoomLevel;
    
    private Displayable previousDisplayable;
    // last pointer position, used for drag scrolling
    private int pointerX;
    private int pointerY;
    private int screenMode;
    
    /**
     * This command and the # key both call changeZoom(true), which lowers zoomLevel; zoomInCommand
     * and the * key raise it.
     */
    private Command zoomOutCommand = new Command(new StringBuffer().append(LocaleStrings.getString(72)).append(" (#)").toString(), Command.ITEM, 2);
    private Command zoomInCommand = new Command(new StringBuffer().append(LocaleStrings.getString(73)).append(" (*)").toString(), Command.ITEM, 3);
    private Command backCommand = new Command(LocaleStrings.getString(3), Command.BACK, 1);
    private Command helpCommand = new Command(LocaleStrings.getString(12), Command.ITEM, 4);
	/**
	 * decoder turns data into document; every zoom change decodes the bytes again.
	 */
	private ImageDecoder decoder;
    

    /**
     * The constructor creates a new MapCanvas page. The supplied bytes are decoded and
     * drawn when the 'paint' method is called. The offsetX/offsetY/and zoomLevel class variables
     * are also set up. 'previousDisplayable' is shown again by the back command.
     */
    public MapCanvas(MainMidlet midlet, byte[] data, Displayable previousDisplayable) {
    	
    	decoder = new ImageDecoder();
    	
        this.midlet = midlet;
        this.data = data;
        this.previousDisplayable = previousDisplayable;
        this.renderer = new GraphicsWrapper(midlet.getController().getSettings());
        
        // any screen mode other than 0 uses the full screen
        this.screenMode = this.midlet.getStore().getUserPrefs().getFullScreen();
        this.setFullScreenMode(this.screenMode != 0); 
            
        // setup the offsets and zoom level for rendering
        this.offsetX = 0;
        this.offsetY = 0;
        this.zoomLevel = 1;

        addCommand( zoomOutCommand );
        addCommand( zoomInCommand );
        addCommand( backCommand );
        addCommand( helpCommand );
        setCommandListener( this );
        
        // a failed decode is retried at the next zoom level, at most three attempts
		byte numberOfTries = 0;
		boolean bitMapDecodeOK = false;
		// Each pass counts as a try, so levels 1, 2 and 3 are tried. After three failures document
		// stays null, zoomLevel is 4 and paint returns to the home screen.
		while(!bitMapDecodeOK && numberOfTries < 3)
		{
			try
			{
				document = decoder.decode( data, zoomLevel );
				bitMapDecodeOK = true;
			}
			catch( Throwable th )
			{
				zoomLevel += 1;
			}
			
			numberOfTries += 1; 
		}
    }
    

    
    /**
     * paint is the required method that gets called by MIDP itself when the map should be rendered
     * 
     */
    protected final void paint(Graphics graphics) {
    	graphics.setColor(0xff, 0xff, 0xff);	// sets the default color to white
        graphics.fillRect( 0, 0, getWidth(), getHeight() );

        Graphics graphics0 = graphics;        
        // image stays null in screen mode 0, where drawing goes straight to the canvas.
        Image image = null;
        if( screenMode == 2 ) {
        	// draw into an image with swapped sides, it is rotated onto the screen afterwards
			image = Image.createImage( getHeight(), getWidth() );
			graphics0 = image.getGraphics();
        }
        else if( this.screenMode == 1 ) {
        	image = Image.createImage( getWidth(), getHeight() );
        	graphics0 = image.getGraphics();
        }

        if( this.document == null ) {
        	this.midlet.getController().showHome();
        }
        else
        {
        	this.renderer.setGraphics( graphics0 );
        	// For an off-screen image the clip covers the whole image, so in mode 2 this width is
        	// the canvas height. Example: view 240 and image 200 give offsetX (240 - 200) >> 1 =
        	// 20, since the subtraction binds before the shift.
        	int graphics0Width = graphics0.getClipWidth();
        	int graphics0Height = graphics0.getClipHeight();

        	// center the image along each side where it is smaller than the view
        	if( graphics0Width >= document.getWidth() )
        		offsetX = graphics0Width - document.getWidth() >> 1;
        	if( graphics0Height >= document.getHeight() )
        		offsetY = graphics0Height - document.getHeight() >> 1;
        
            // make sure that the offset values are inside the rendered image area
            offsetX = clampOffset( graphics0Width, document.getWidth(), offsetX );
            // Key and drag moves are only limited here, not where the offsets change.
            offsetY = clampOffset( graphics0Height, document.getHeight(), offsetY );
                    

            // draw the image onto the canvas 
            renderer.drawBitmap( document, offsetX, offsetY );
        }
        
        
        if( screenMode == 2 ) {
        	// rotate the off-screen image onto the canvas
        	Sprite theSprite = new Sprite(image);
        	// Sprite keeps the reference pixel in place when the transform changes. With width/2
        	// for both coordinates that point is the same before and after the quarter turn, so
        	// the turned frame starts at the canvas origin and covers the canvas.
        	theSprite.defineReferencePixel(this.getWidth() >>> 1, this.getWidth() >>> 1);
			theSprite.setTransform(Sprite.TRANS_ROT90);
			theSprite.paint(graphics);
			// Returning here keeps the mode 1 branch from drawing the image a second time.
			return;
        }
        if( screenMode == 1 ) {
        	// No transform is set, so the sprite is drawn unturned at the origin.
        	Sprite theSprite = new Sprite(image);
        	theSprite.defineReferencePixel(this.getWidth() >>> 1, this.getWidth() >>> 1);
			theSprite.paint(graphics);
        }
    }
    
    
    
    /**
     * clampOffset ensures that the view of the map is within the bounds for all
     * directions so the user can not scroll past the left upper-segment of the map nor
     * past the right/lower segment of the map.
     */
    private static int clampOffset(int viewSize, int contentSize, int offset) {
		// A smaller view keeps the offset in [view - content, 0], otherwise in [0, view -
		// content]. Example: view 240 allows -160 to 0 for content 400, and 0 to 40 for content
		// 200.
		if (viewSize < contentSize) {
		    if (offset > 0)
		        return 0;
		    else if (offset < viewSize - contentSize)
		        return viewSize - contentSize;
		} else {
		    if (offset < 0)
		        return 0;
		    else if (offset > viewSize - contentSize)
		        return viewSize - contentSize;
		}

		return offset;
    }
    

    
    /**
     * changeZoom changes the zoom on the map when the user chooses to
     * zoom in/out by changing the zoomLevel variable and decoding the image again
     * 
     */
    private void changeZoom(boolean value) {
		// a higher zoom level gives a smaller image
		int shownLevel = zoomLevel;
		if (value) {
		    // true lowers zoomLevel, giving a larger image; false raises it.
		    zoomLevel -= 1;
		} else {
		    zoomLevel += 1;
		}

		// At either bound, 1 or 10, no decode happens and the current image is kept.
		if (zoomLevel < 1)
			zoomLevel = 1;
		else if (zoomLevel > 10)
			zoomLevel = 10;
		else
		{
			boolean bitMapDecodeOK = false;
			
			byte numTimes = 0;
			
			// Each failure moves one level up and counts a try, so at most three levels from the
			// requested one are tried.
			while(!bitMapDecodeOK && numTimes < 3)
			{
				try
				{
					document = decoder.decode( data, zoomLevel );
					bitMapDecodeOK = true;
				}
				catch( Throwable e )
				{
					zoomLevel += 1;
					numTimes += 1;
				}
			}

			// Only three failures reach here; document then still holds the image from before this
			// call, and zoomLevel goes back to that image's level.
			if (numTimes >= 3) {
				zoomLevel = shownLevel;
		    	Alert noSpace = new Alert(LocaleStrings.getString(15) + ":", LocaleStrings.getString(74), null, AlertType.ERROR);
		    	noSpace.setTimeout(Alert.FOREVER);
		    	midlet.getController().showScreen( noSpace, null );
			}
		}
	}
	
    
	
	/**
	 * commandAction takes the action the user desires when a button is clicked
	 * 
	 */
	public final void commandAction(Command arg1, Displayable arg2) {
	    if( arg1 == zoomOutCommand ) {
	        changeZoom( true );
	        repaint();
	    } else if( arg1 == zoomInCommand ) {        	
	        changeZoom( false );
	        repaint();
	    } else if( arg1 == backCommand ) {
	        midlet.getController().showScreen( previousDisplayable, null );
	    } else if (arg1 == helpCommand){
	    	Alert helpBox = new Alert(LocaleStrings.getString(12)+":", "Move up  <2>\nMove left:  <4>\nMove Right:  <6>\nMove down:  <8>\nZoom out:  <*>\nZoom in:  <#>\n ", null, AlertType.INFO);
	    	helpBox.setTimeout( Alert.FOREVER );
	    	midlet.getController().showScreen( helpBox, null );
	    }
	}


	
	/**
	 * keyPressed determines what the code does when a key on the keypad is pressed.
	 * 
	 */
	public final void keyPressed(int keyCode) {
	    switch( keyCode ) {
	        case KEY_POUND:{
	            changeZoom( true );
	            break;
	        }
	        case KEY_STAR:{
	            changeZoom( false );
	            break;
	        }
	        default:{
	            // Keys other than # and * go through their game action, so arrow keys and their
	            // mapped number keys both move the map.
	            int keyWhat = getGameAction( keyCode );
	            
	            // in screen mode 2 the picture is rotated, so the directions are turned to match it
	            if( midlet.getStore().getUserPrefs().getFullScreen() == 2 ) {
	            	switch( keyWhat ) {
	            		case Canvas.LEFT:{
	            			keyWhat = Canvas.DOWN;
	            			break;
	            		}
	            	
	            		case Canvas.RIGHT:{
	            			keyWhat = Canvas.UP;
	            			break;
	            		}
	            		
	            		case Canvas.UP:{
	            			keyWhat = Canvas.LEFT;
	            			break;
	            		}

	            		case Canvas.DOWN:{
	            			keyWhat = Canvas.RIGHT;
	            			break;
	            		}
	            	}
	            }
	            
	            // A step is 25 pixels; LEFT raises offsetX, moving the image right so its left
	            // part comes into view. paint clamps any overshoot.
	            switch( keyWhat ) {
	                case LEFT:{
	                    offsetX += 25;
	                    break;
	                }
	                case RIGHT:{
	                    offsetX -= 25;
	                    break;
	                }
	                case UP:{
	                    offsetY += 25;
	                    break;
	                }
	                case DOWN:{
	                    offsetY -= 25;
	                    break;
	                }
	                // FIRE acts like #.
	                case FIRE:{
	                    changeZoom( true );
	                    break;
	                }
	            }
	            
	            break;
	        }
	    }

	    // Repaints after every key, including zoom keys and keys with no action.
	    repaint();
	}

	
	
	/**
	 * pointerPressed stores the (x,y) coordinates of a pointer press on the map.
	 */
	public final void pointerPressed(int x, int y) {
	    // Start of a drag; pointerDragged measures from this position.
	    pointerX = x;
	    pointerY = y;
	}


	
	/**
	 * pointerDragged compares the new (x,y) coordinate with the stored one and pans the map
	 * in that direction.
	 */
	public final void pointerDragged(int x, int y) {
	    // Only one axis moves per event, and only after the pointer has moved more than 25 pixels
	    // from the stored position. Only the moved coordinate is reset, so a drag moves the map in
	    // 25-pixel steps.
	    if (x < pointerX - 25) {
	        offsetX -= 25;
	        pointerX = x;

	        repaint();
	    } else if (x > pointerX + 25) {
	        offsetX += 25;
	        pointerX = x;

	        repaint();
	    } else if (y < pointerY - 25) {
	        offsetY -= 25;
	        pointerY = y;

	        repaint();
	    } else if (y > pointerY + 25) {
	        offsetY += 25;
	        pointerY = y;

	        repaint();
	    }
	}
}
