/*
 * Item listener for a SearchForm: when the changed item is that form's query field, compared by
 * identity, it runs the form's query with the field's current text.
 */
package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class OwnerItemListener implements ItemStateListener {

	private final SearchForm owner;

	OwnerItemListener(SearchForm owner) {
		this.owner = owner;
	}

	public final void itemStateChanged(Item item) {
		if (item == SearchForm.queryFieldOf(owner)) {
			SearchForm.runQuery(owner, SearchForm.queryFieldOf(owner).getString());
		}
	}
}
