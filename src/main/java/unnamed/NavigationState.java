package unnamed;

/**
 * Navigation state handles navigation through links, images and bookmarks.
 */
public final class NavigationState {
	// negative values are special positions, other values index the highlighted links
	private int state;
	private boolean active;
	
	private final DocumentController owner;
	
	/**
	 * Constructor
     * @param owner
     * @param unused
	 */
	private NavigationState(DocumentController owner, byte unused) {
		this.owner = owner;
		state = -102;
		active = false;
	}
	
	/**
	 * Enables navigation state. The selection is shown. 
	 */
	private void dispatchState() {
		// Negative states are special positions and values >= 0 index highlighted links. -101 and
		// -103 also hide the text selection, and any state >= 0 selects that link.
		switch (state) {
		case -106:
		case -105:
		case -104:
		case -102:
			if (owner.buffer.scroller.isSelected())
				owner.buffer.scroller.setSelected(false);
			
			break;
			
		case -103:
		case -101:
			owner.buffer.cursor.setActive(false);
			
			if (owner.buffer.scroller.isSelected())
				owner.buffer.scroller.setSelected(false);
			
			break;
			
		default:
			owner.buffer.cursor.setActive(false);

			// select navigation state
			owner.buffer.scroller.select(state);

			// reset() is called only when the link cursor is not already open.
			if (!owner.buffer.scroller.isSelected()) {
				owner.buffer.scroller.selectNext();
			}
			
			break;
		}
	}

	/**
	 * Go to the next selection.
	 * @return true if the selection is shown else false.
	 */
	public final boolean moveNext() {
		// get the number of highlighted links
		int highlightedLinks = owner.buffer.scroller.getItemCount();

		// Forward order is -101 (if isFlagSet(2)), then links 0..n-1, then -103 (if isFlagSet(0)).
		// -105 and -106 never move, and -103 is the end of the sequence.
		switch (state) {

			case -106:
			case -105:
				return false;

			case -103:
				return false;

			case -104:
			case -102:
				// From a start state, -101 comes first when it is available.
				if (owner.bookmarks.isFlagSet(2)) {
					state = -101;
					dispatchState();
					
					return true;
				}
						
				if (highlightedLinks > 0) {
					state = 0;
					dispatchState();
					
				} else {
					if (owner.bookmarks.isFlagSet(0)) {
						state = -103;
						dispatchState();
						
					} else {
						return false;
					}
				}
				
				return true;
				
			case -101:
				if (highlightedLinks > 0) {
					state = 0; 
					
				} else {
					if (owner.bookmarks.isFlagSet(0)) {
						state = -103;
						
					} else {
						return false;
					}
				}
				dispatchState();
				return true;
				
		default:
			// On the last link, the cursor goes to -103 when possible. Otherwise the state stays
			// put and false is returned.
			if (state >= highlightedLinks - 1) {
				if (owner.bookmarks.isFlagSet(0)) {
					state = -103;
					
				} else {
					return false;
				}
			} else {
				state++;
			}
			
			dispatchState();
			return true;
		}
	}

	/**
	 * Go to the previous selection.
	 * @return
	 */
	public final boolean movePrevious() {
		int highlightedLinks = owner.buffer.scroller.getItemCount();

		// Backward order is the reverse: -103, then the links from n-1 down to 0, then -101. -101
		// is the end of the sequence.
		switch (state) {

		case -106:
		case -105:
			return false;
			
		case -104:
		case -102:
			// From a start state, backward movement enters at -103, the far end of the forward
			// order.
			if (owner.bookmarks.isFlagSet(0)) {
				state = -103;
				dispatchState();
				
				return true;
			}
			
			if (highlightedLinks > 0) {
				state = highlightedLinks - 1;
				dispatchState();
				
			} else {
				if (owner.bookmarks.isFlagSet(2)) {
					state = -101;
					dispatchState();
					
				} else {
					return false;
				}
			}
			return true;

		case -103:
			if (highlightedLinks > 0) {
				state = highlightedLinks - 1;
				
			} else {
				if (owner.bookmarks.isFlagSet(2)) {
					state = -101;
					
				} else {
					return false;
				}
			}
			
			dispatchState();
			return true;

		case -101:
			return false;

		default:
			// Link 0 steps back to -101 only when isFlagSet(2) allows it.
			if (state == 0) {
				if (owner.bookmarks.isFlagSet(2)) {
					state = -101;
					
				} else {
					return false;
				}
			} else {
				state--;
			}

			dispatchState();
			return true;
			
		}
	}
	
	/**
	 * Go to the next selection at the point clicked.
	 * @param x x-position at which the mouse press event occurred
	 * @param y y-position at which the mouse press event occurred
	 * @param mousePressed true if mouse is pressed
	 * @return the next selection at the point clicked x and y.
	 */
	public final int handleTap(int x, int y, boolean mousePressed) {
		// A bookmark position takes precedence over hit-testing and returns its negative state.
		if (owner.bookmarks.isFlagSet(2)) {
			state = -101;
			dispatchState();
			
			return state;
			
		} else if (owner.bookmarks.isFlagSet(0)) {
			state = -103;
			dispatchState();
			
			return state;
		}
		
		// check that x, y corresponds to a position within the area of a highlighted navigation state
		int attributeIndex = owner.buffer.scroller.indexAt (x, y);
		// A miss returns -1 and leaves the state unchanged.
		if (attributeIndex != -1) {
			state = attributeIndex;
			dispatchState();
		}
		
		return attributeIndex;
	}

	/**
	 * Returns the navigation type of the current selected area.
	 * @return the navigation type of the current selected area.
	 */
	public final int getActionType() {
		// For a link state, the value is the link's normalized type, or -1 when there is no
		// current link.
		if (state >= 0) {
			LinkEntry link = owner.buffer.scroller.getSelectedNode();
			
			return (link == null ? -1 : link.getNormalizedType());			
		}
		
		// -103 maps to action 10 and -101 to action 9, which activate handles with navigate(0) and
		// navigate(2).
		switch (state) {
		case -103:
			return 10;
			
		case -101:
			return 9;
			
		default:
			return -1;
		}
	}
	
	/**
	 * activate the current selection.
	 */
	public final boolean activate() {
		// Nothing can be activated without a record sink.
		if (DocumentController.getRecordSink(owner) == null)
			return false;
					
		// Of the negative states, only the two bookmark positions can be activated.
		if (state < 0) {
			switch (state) {
			case -103:
			case -101:
				break;

			default:
				return false;
			}
		}

		// link may be null. Each case below then passes null or a default value.
		LinkEntry link = owner.buffer.scroller.getSelectedNode();
		
		switch (getActionType()) {
		case 1:
			String urlName = null;

			if (link != null) {
				urlName = link.getHref();
			}

			DocumentController.getRecordSink(owner).openUrl(urlName);
			return true;

		case 0:
			// The jump is wrapped in releaseLock/restart so it is applied as one batch.
			owner.batch.releaseLock();
			
			int fileNumber = 0;
			
			if (link != null) {
				fileNumber = link.getFileNumber();
			}
			
			owner.navigator.seekTo(fileNumber, false, true);
			owner.batch.restart();
			
			DocumentController.getRecordSink(owner).goBack();
			return true;

		case 3:
		case 5:
			int index = owner.buffer.scroller.getSelectedCode();
			
			// When there is no current record index, nothing is shown and false is returned.
			if (index != -1) {
				DocumentController.getRecordSink(owner).showBytes(owner.document.readRawBlock(index));
				return true;
			}
			
			return false;

		case 7:
			String phoneNumber = null;

			if (link != null) {
				phoneNumber = link.getPhoneNumber();
			}
			
			DocumentController.getRecordSink(owner).callNumber(phoneNumber);
			return true;

		case 6:
			String infoText = null;

			if (link != null) {
				infoText = link.getLabel();
			}
			
			DocumentController.getRecordSink(owner).showInfo(infoText);
			return true;

		case 8:
			owner.batch.goBack();
			return true;

		case 9:
			owner.bookmarks.navigate(2);
			DocumentController.getRecordSink(owner).goBack();
			return true;

		case 10:
			owner.bookmarks.navigate(0);
			DocumentController.getRecordSink(owner).goBack();
			return true;

		case 4:
			if (DocumentController.getCurrentEntry(owner) != null && owner.document != null 
					&& owner.buffer != null && link != null) {
				// kind is 0 without a search term, 1 with a search term and a search label, and 2
				// with a search term but no search label.
				int kind = 0;
				
				if (link.getSearchTerm() != null && !link.getSearchTerm().equals("")) {
					if (link.getSearchLabel() != null && !link.getSearchLabel().equals("")) {
						kind = 1;
						
					} else {
						kind = 2;
					}
				}

				Template template = new Template(DocumentController.getCurrentEntry(owner).getName(), 
						DocumentController.getCurrentEntry(owner).getTitle(), owner.document.header.dictionaryIndex, 
						owner.document.header.inputLanguage, owner.document.header.outputLanguage, 
						link.getSearchKey(), link.getSearchTerm(), link.getSearchLabel(), link.getSearchValue(), 
						link.getSearchScope(), kind);

				DocumentController.getRecordSink(owner).openItem(template);
				return true;
			}
			
			return false;

		case 11:
			String emailAddress = null;

			if (link != null) {
				emailAddress = link.getHref();
			}
			
			DocumentController.getRecordSink(owner).openUrl(emailAddress);
			return true;
		}

		return false;
	}
	
	NavigationState(DocumentController owner) {
		this(owner, (byte) 0);
	}
	
	/**
	 * Refresh the navigation state.
	 */
	static void refresh(NavigationState nav) {
		nav.dispatchState();
		
	}

	/**
	 * Jump to last page bookmark.
	 */
	static void jumpToLast(NavigationState nav) {
		// Resets to the initial state, closing the link cursor.
		nav.state = -102;
		nav.dispatchState();
	}

	/**
	 * Remove any selection.
	 */
	static void restart(NavigationState nav) {
		// -104 behaves like -102 in the move methods but marks a cleared selection.
		nav.state = -104;
		nav.dispatchState();
		
	}

	/**
	 * Has no effect.
	 */
	static void pulse(NavigationState nav) {
	}

}
