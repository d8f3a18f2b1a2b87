/*
 * Growable list of FlowBox items in insertion order, plus a limit fixed at construction; addItem
 * appends without consulting the limit.
 */
package unnamed;

import java.util.Vector;

final class ItemList {

	private Vector items = new Vector();
	private int limit;

	public ItemList(int limitVal) {
		limit = limitVal;

	}

	public final void addItem(FlowBox item) {
		items.addElement(item);
	}

	public final int size() {
		return items.size();
	}

	public final FlowBox itemAt(int i) {
		return (FlowBox) items.elementAt(i);
	}

	public final int getLimit() {
		return limit;
	}
}
