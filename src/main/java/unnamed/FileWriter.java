/*
 * Opens a file connection for a path, creates the file or empties an existing one, writes the
 * initial content, and keeps the stream open for further write calls until close.
 * PdbReader.openCount goes up once the connection is open and goes down again on a failed setup or
 * on close.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

public final class FileWriter {

    private FileConnection connection;
    private OutputStream output;

    public FileWriter(String filePath, byte[] content) throws IOException {
        boolean error = false;
        this.connection = FileStorage.openConnection(filePath);
        if (this.connection == null) {
            error = true;
        }
        if (error) {
            throw new IOException(new StringBuffer().append("could not open ")
                    .append(filePath).toString());
        }
        PdbReader.openCount++;
        try {
            if (!this.connection.exists()) {
                this.connection.create();
                this.connection.setWritable(true);
            } else {
                this.connection.setWritable(true);
                try {
                    // If truncating fails, the file is deleted and created again, which also
                    // leaves it empty.
                    this.connection.truncate(0L);
                } catch (IOException e) {
                    this.connection.delete();
                    this.connection.create();
                    this.connection.setWritable(true);
                }
            }
            this.output = this.connection.openDataOutputStream();
            this.output.write(content);
        } catch (RuntimeException | IOException e) {
            error = true;
            PdbReader.openCount--;
            if (this.output != null) {
                try {
                    this.output.close();
                } catch (IOException ignored) {
                }
            }
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (IOException ignored) {
                }
            }
            throw new IOException(new StringBuffer().append("could not open ")
                    .append(filePath).toString());
        }
    }

    /**
     * Call once per successful construction so openCount stays balanced; errors while closing are
     * swallowed.
     */
    public final void close() {
        PdbReader.openCount--;
        try {
            this.output.close();
        } catch (IOException ignored) {
        }
        try {
            this.connection.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reports failure as false instead of throwing, and leaves the stream open in both cases.
     */
    public final boolean write(byte[] data) {
        try {
            this.output.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
