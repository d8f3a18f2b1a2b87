/*
 * Its constructor takes four arguments and stores nothing, so Link carries no state.
 */
package unnamed;

public final class Link {
  
    
    Link(String path, String dn, byte nr, Template parent) {
    }
    
}
