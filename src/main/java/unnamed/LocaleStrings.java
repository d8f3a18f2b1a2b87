package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Internationalization resource manager that loads localized strings and images.
 * Provides centralized access to UI text and graphics based on locale.
 * Supports string formatting with parameter substitution (e.g., "%0", "%1").
 */
public final class LocaleStrings {
    /**
     * Loaded images stay cached for the life of the class. Failed loads are not cached, so they
     * retry on every call.
     */
    private static Hashtable imageCache = new Hashtable();
    private static String[] strings = null;
    private static String defaultLocale = "en-en";

    /**
     * Loads and caches an image resource.
     * @param name Image filename (without path)
     * @return Image object or a blank 10x10 image if load failed
     */
    public static Image loadImage(String name) {
        Image img;
        if ((img = (Image)imageCache.get(name)) == null) {
            try {
                img = Image.createImage("/com/ralvavex/j2me/resources/" + name);
            } catch (IOException e) {
                // The blank 10x10 image is not cached.
                return Image.createImage(10, 10);
            }
            imageCache.put(name, img);
        }
        return img;
    }

    /**
     * Retrieves a string by its index.
     */
    public static String getString(int index) {
        // loadStrings() must run first; strings is null until then.
        return strings[index];
    }

    /**
     * Retrieves a formatted string with parameter substitution.
     * Replaces % operators in the format string with corresponding values from parameters array.
     * @param index Index of the format string
     * @param parameters Array of parameter values to substitute (indexed 0-9)
     * @return Formatted string with all parameters substituted, or ? where a parameter index exceeds array size
     */
    public static String getFormatted(int index, String[] parameters) {
        // Only %0 to %9 are placeholders; a % not followed by a digit stays as is. For example,
        // "Page %0 of %1" with {"3", "9"} gives "Page 3 of 9". A digit beyond the array gives "?".
        String format = strings[index];
        StringBuffer result = new StringBuffer();
        int lastAppendEnd = 0;
        int formatLen = format.length();
        
        for (int i = 0; (i < formatLen - 1) && (lastAppendEnd < formatLen); i++) {
            // Detect %0, %1, %2, etc. patterns
            if (format.charAt(i) == '%' && (format.charAt(i + 1) >= '0') && (format.charAt(i + 1) <= '9')) {
                if (i > 0) {
                    result.append(format.substring(lastAppendEnd, i));
                }
                int paramIndex = format.charAt(i + 1) - '0';
                if (paramIndex >= parameters.length) {
                    result.append("?");
                } else {
                    result.append(parameters[paramIndex]);
                }
                lastAppendEnd = i + 2;
            }
        }
        if (lastAppendEnd < formatLen) {
            result.append(format.substring(lastAppendEnd));
        }
        return result.toString();
    }

    /**
     * Loads localized string resources from file.
     * Detects system locale and loads appropriate language file.
     */
    public static void loadStrings() {
        try {
            // The language file must hold at least 237 strings in DataInput.readUTF format.
            strings = new String[237];
            DataInputStream inputStream = null;

            try {
                // A null locale or one shorter than two characters throws here and ends in the
                // ERROR fill below.
                String localeName = System.getProperty("microedition.locale").toLowerCase();

                String localeFile = defaultLocale;

                boolean usedDefaultLocale = false;

                // Only the en and fr prefixes are recognised; everything else uses the default
                // file.
                if (localeName.substring(0, 2).equals("en")) {
                    localeFile = "en-en";
                } else if (localeName.substring(0, 2).equals("fr")) {
                    localeFile = "fr-fr";
                } else {
                    localeFile = defaultLocale;
                    usedDefaultLocale = true;
                }

                String langFilePath = "/com/ralvavex/j2me/resources//lang/" + localeFile + ".lng";

                // The path is absolute, so it does not depend on the package of the class used for
                // the lookup.
                InputStream rawStream = "".getClass().getResourceAsStream(langFilePath);

                // The default file is tried once, and only if it was not already the one that
                // failed.
                if (rawStream == null) {
                    // File not found: fall back to the default locale once, unless it was already tried
                    if (!usedDefaultLocale) {
                        rawStream = "".getClass().getResourceAsStream("/com/ralvavex/j2me/resources//lang/" + defaultLocale + ".lng");
                    }
                    
                    if (rawStream == null) {
                        throw new Exception("Resource files are missing in /lang/ --> corrupted jar file");
                    }
                }

                inputStream = new DataInputStream(rawStream);

                for (int i = 0; i < 237; i++) {
                    strings[i] = inputStream.readUTF();
                }

                inputStream.close();

            } catch (Exception e) {
                /*
                 * On failure, put "ERROR" everywhere
                 */
                for (int i = 0; i < 237; i++) {
                    // Every slot holds text after a failure, so getString() does not return null.
                    // The exception is still rethrown.
                    strings[i] = "ERROR";
                }
                
                if (inputStream != null) {
                    inputStream.close();
                }

                throw e;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Rethrows checked exceptions without wrapping or declaring them.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
