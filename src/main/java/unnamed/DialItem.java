/*
 * A NavAction of kind "dial" that carries the string given to its constructor as its label.
 */
package unnamed;

public final class DialItem extends NavAction {

    private String label = null;

    DialItem(String number) {
        this.label = number;
    }

    final String getKind() {
        return "dial";
    }

    public final String getLabel() {
        return label;
    }
}
