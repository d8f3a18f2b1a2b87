package unnamed;

/**
 * Simple class representing a routed position.
 */
public final class RoutedPosition {
	public MutablePoint target;
	public int offset;
    
	public RoutedPosition(MutablePoint target, int offset) {
		// A null target throws NullPointerException; the field holds what copy() returns.
		this.target = target.copy();
		this.offset = offset;
    }
}
