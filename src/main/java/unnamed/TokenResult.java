/*
 * Pairs a token array with an index that starts at -1.
 */
package unnamed;

public class TokenResult {
    public String[] tokens;
    public int index;

    public TokenResult() {
        index = -1;
    }
}
