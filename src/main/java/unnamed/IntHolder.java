package unnamed;

final class IntHolder {

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private int value;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor">

    public IntHolder(SelectionNavigator outer, int initialValue, int minValue, int maxValue) {
        // The value is stored as given, without clamping to minValue or maxValue.
        value = initialValue;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Getters">

    public final int getValue() {
        return value;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Setters">

    static int setValue(IntHolder self, int newValue) {
        // Returns the new value so the assignment can be used inside an expression.
        self.value = newValue;
        return newValue;
    }

    // </editor-fold>
}
