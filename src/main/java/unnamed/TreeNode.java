/*
 * Plain holder of an index, a depth, two IntRange fields and a MobiHeader parent, all left at
 * their defaults.
 */
package unnamed;

final class TreeNode {

    int index;
    IntRange first;
    IntRange last;
    int depth;
    
    
    MobiHeader parent;

    
    private TreeNode(byte dummy) { }
    
    TreeNode() {
        this((byte)0);
    }
}
