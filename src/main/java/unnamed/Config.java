/*
 * Package-private constructor accepts version, size, expiry and debug-path settings for the
 * program.
 */
package unnamed;

public final class Config {
    
    Config(String version, int width, int height, int depth, int bedrockVersion, int expireAfterDays, String debugPath) {
    }
}
