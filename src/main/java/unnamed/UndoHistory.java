/*
 * Keeps serialized snapshots of a Persistable in a seven-slot array. save stores a snapshot at
 * currentIndex, steps forward and nulls every slot after it. undo first stores the present state
 * at currentIndex, then steps back and loads the snapshot found there. _length tracks how far
 * slots may hold data, so save and clear null only that range.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class UndoHistory {
    public UndoHistory(Persistable item, int limit) {
        this.item = item;
        // The capacity is fixed at seven slots.
        history = new Object[7];
        clear();
    }

    private byte[] getSerialized() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            item.save(bos);
        } catch (IOException ioe) {
            // A failed save yields null, so the callers store nothing.
            return null;
        }
        return bos.toByteArray();
    }

    /**
     * Saves the current state in the undo history.
     */
    public final void save() {
        byte[] serialized = getSerialized();
        if (serialized != null && history.length > 0) {
            history[currentIndex] = serialized;
            currentIndex++;

            // When the index reaches 7, the shift drops the oldest snapshot and the index returns
            // to 6.
            if (currentIndex >= history.length) {
                // shift
                System.arraycopy(history, 1, history, 0, history.length - 1);
                currentIndex--;
            }

            // Removes the snapshots past the new position, which undo had left above it.
            for (int i = currentIndex; i < _length; i++) {
                history[i] = null;
            }
            _length = currentIndex;
        }
        notifyListeners();
    }

    public final boolean canUndo() {
        return currentIndex > 0;
    }

    /**
     * Restores the previous state.
     *
     * @throws StateException if there is no previous state
     */
    public final void undo() throws StateException {
        if (!canUndo()) {
            throw new StateException(StateException.STATE_NOT_AVAILABLE);
        }

        // store the current state at the current position
        if (currentIndex >= 0) {
            byte[] serialized = getSerialized();
            if (serialized != null) {
                // The present state is kept in the slot above the one being restored, and _length
                // grows to cover it.
                history[currentIndex] = serialized;

                if (_length < currentIndex + 1) {
                    _length = currentIndex + 1;
                }
            }
        }

        // go back one
        currentIndex--;

        // get that state and deserialize
        byte[] serialized = (byte[]) history[currentIndex];
        ByteArrayInputStream bis = new ByteArrayInputStream(serialized);
        try {
            // A failed load is ignored, and the slot is still cleared afterwards.
            item.load(bis);
        } catch (IOException ioe) {
        }

        // clear
        history[currentIndex] = null;

        notifyListeners();
    }

    public final void clear() {
        // clear history
        for (int i = 0; i < _length; i++) {
            history[i] = null;
        }

        // reset index
        _length = 0;
        currentIndex = 0;
        notifyListeners();
    }

    private void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.elementAt(i);
        }
    }

    private Object[] history;
    private int currentIndex;
    private int _length;
    private final Persistable item;
    private final Vector listeners = new Vector(1);
}
