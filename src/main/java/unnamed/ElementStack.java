package unnamed;

import java.util.Stack;

final class ElementStack extends Stack {
    
    private ElementStack(byte b) {
    }
    
    /**
     * Copies the element references in order, so both stacks share the same elements.
     */
    private ElementStack(ElementStack self, byte b) {
        this((byte) 0);
        
        for(int i = 0; i < self.size(); i++) {
            addElement(self.elementAt(i));
        }
        
    }
    
    ElementStack() {
        this((byte) 0);
    }
    
    ElementStack(ElementStack self) {
        this(self, (byte) 0);
    }
    
    /**
     * n must lie between 0 and size(), because setSize throws on a negative size.
     */
    static void discard(ElementStack self, int n) {
        self.setSize(self.size() - n);
    }
    
    /**
     * The bytes the elements take as UTF-16 chars; every element must be a CharSlice. Lengths of
     * 3 and 5 give 16.
     */
    static int totalBytes(ElementStack self) {
        int total = 0;
        
        for(int i = 0; i < self.size(); i++) {
            total += ((CharSlice) self.elementAt(i)).length << 1;
        }
        
        return total;
    }
}
