package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds labels, paths, size limits, flags and a priority. write emits the fields in the same order
 * the stream constructor reads them.
 */
public final class Template {
    Template(final String label, final String caption,
            final int minWidth, final int minHeight, final int flags,
            final String iconPath, final String soundPath,
            final String defaultName, final String template,
            final String delete, final int priority) {
        this.label = label;
        this.caption = caption;
        this.iconPath = iconPath;
        this.soundPath = soundPath;
        // key must be assigned before substituteKey runs, since the substitution reads it.
        this.key = defaultName;
        this.resolvedText = substituteKey(template);
        this.tooltip = delete;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.flags = flags;
        this.priority = priority;
    }

    /**
     * Reads a template from the given stream.
     */
    Template(final InputStream stream) throws IOException {
        final DataInputStream dis = new DataInputStream(stream);
        label = dis.readUTF();
        caption = dis.readUTF();
        iconPath = dis.readUTF();
        soundPath = dis.readUTF();
        // The same ordering applies here: key is read before the text that is substituted with it.
        key = dis.readUTF();
        resolvedText = substituteKey(dis.readUTF());
        tooltip = dis.readUTF();
        minWidth = dis.readInt();
        minHeight = dis.readInt();
        flags = dis.readInt();
        priority = dis.readInt();
    }

    final void write(final OutputStream stream) throws IOException {
        final DataOutputStream dos = new DataOutputStream(stream);
        // The field order must match the stream constructor. writeUTF rejects null strings and
        // strings longer than 65535 encoded bytes.
        dos.writeUTF(label);
        dos.writeUTF(caption);
        dos.writeUTF(iconPath);
        dos.writeUTF(soundPath);
        dos.writeUTF(key);
        // The text is stored already substituted.
        dos.writeUTF(resolvedText);
        dos.writeUTF(tooltip);
        dos.writeInt(minWidth);
        dos.writeInt(minHeight);
        dos.writeInt(flags);
        dos.writeInt(priority);
    }

    /**
     * Replaces each occurrence of the placeholder "%key" (ignoring case) in
     * the given text with the key.
     */
    private String substituteKey(final String str) {
        String value = str;

        // A null or empty key or text is returned unchanged.
        if ((key != null) && !key.equals("")) {
            if ((value != null) && !value.equals("")) {
                int i = 0;
                final String patt = "%key";

                do {
                    // The search ignores case and resumes at the start of the inserted key. With
                    // key "5", "Press %KEY or %key" becomes "Press 5 or 5".
                    i = value.toUpperCase().indexOf(patt.toUpperCase(), i);

                    if (i != -1) {
                        value = new StringBuffer().append(value.substring(0, i))
                                                  .append(key)
                                                  .append(value.substring(i +
                                patt.length(), value.length())).toString();
                    }
                } while (i != -1);
            }
        }

        return value;
    }

    final String label;
    final String caption;
    final String tooltip;
    final String iconPath;
    final String soundPath;
    final String key;
    private String resolvedText;
    final int flags;
    final int priority;
    final int minWidth;
    final int minHeight;
}
