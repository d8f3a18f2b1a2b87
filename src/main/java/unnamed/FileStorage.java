/*
 * Locates, opens, creates and deletes files through JSR-75 FileConnection for a reader of prc, pdb
 * and mobi books. A single shared instance is built by getInstance once setRoots has supplied the
 * search roots. setRoots and setBasePath both drop that instance, so the next getInstance builds a
 * new one whose constructor creates any missing directories of the current base path. The roots
 * feed findBooks and isUnderRoot, and mbpPathFor moves files under the base path when a book's
 * folder is not writable. Most file operations catch I/O and security errors and signal them by
 * returning null, false or 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;

public final class FileStorage {
    
    /**
     * Built lazily by getInstance and reset to null whenever the roots or base path change.
     */
    private static FileStorage instance = null;
    private static String[] roots;
    private static String basePath;
    
    /**
     * Marks the roots as set for mbpPathFor and discards the cached instance so it is rebuilt
     * against the new roots.
     */
    public static void setRoots(String[] roots, boolean nokia) {
        rootsSet = true;
        FileStorage.roots = roots;
        instance = null; 
    }
    
    /**
     * Discarding the instance makes the next getInstance rerun the constructor, which creates the
     * new path's directories.
     */
    public static void setBasePath(String value) {
        basePath = value;
        instance = null;
    }

    /**
     * Returns null until setRoots has supplied a non-null array; after that it returns the same
     * instance until a setter clears it.
     */
    public static FileStorage getInstance() {
        if (instance == null && roots != null) {
            instance = new FileStorage();
        }
        
        return instance;
    }

    /**
     * Ensures basePath exists as a chain of directories; an error leaves the chain partly or
     * wholly uncreated and is not reported.
     */
    FileStorage() {
        String path = basePath;

        FileConnection conn = null;
        
        try {
            conn = (FileConnection)Connector.open(path);
            
            if (!conn.exists()) {
                int slashPos = path.indexOf('/');

                String currentPath = path.substring(0, slashPos + 1);
                String subdirs = path.substring(slashPos + 1);
                
                // create every missing directory along the path
                while (!subdirs.equals("")) {
                    slashPos = subdirs.indexOf('/');
                        
                    currentPath += subdirs.substring(0, slashPos + 1);
                    subdirs = subdirs.substring(slashPos + 1);
                    
                    // A zero position means an empty segment (a doubled slash), which is appended
                    // but not opened.
                    if (slashPos > 0) {
                        // The previous connection is closed before reopening, so only one is held
                        // at a time and the finally block closes the last one.
                        conn.close();
                        conn = (FileConnection) Connector.open(currentPath);
                        
                        if (!conn.exists()) {
                            conn.mkdir();
                        }
                    }
                }
            }
        }
        catch (IOException e) { }
        catch (IllegalArgumentException e) { }
        catch (SecurityException e) { }
        finally {
            if (conn != null) {
                try { conn.close(); } catch (IOException e) { }
            }
        }
    }
    
    /**
     * Results follow the order of the roots, then each directory's listing order; a missing or
     * unreadable root adds nothing.
     */
    public final Vector findBooks() {
        String[] exts = new String[]{"prc", "pdb", "mobi"};

        Vector result = new Vector();

        for (int i = 0; i < roots.length; i++) {
            collectBooks(result, exts, roots[i]);
        }

        return result;
    }

    /**
     * Recursive walk in which names ending in '/' are directories. A file qualifies when its
     * lower-cased name ends in .ext or .ext.rem for a listed extension, so "Novel.MOBI" and
     * "a.prc.rem" both match. An error stops the scan of this directory only and keeps the entries
     * already added.
     */
    private void collectBooks(Vector result, String[] exts, String path) {
        FileConnection conn = null;

        try {
            conn = (FileConnection) Connector.open(path);
           
            if (!conn.exists()) { return; }
            
            Enumeration fileList = conn.list();
            
            while (fileList.hasMoreElements()) {
                String file = (String) fileList.nextElement();
                
                if (file.endsWith("/")) {
                    collectBooks(result, exts, path + file);
                }
                else {
                    for (int i = 0; i < exts.length; i++) {
                        if (   file.toLowerCase().endsWith("." + exts[i])
                            || file.toLowerCase().endsWith("." + exts[i] + ".rem")) {
                                result.addElement(path + file);
                        }
                    }
                }
            }
        }
        catch (IOException e) { }
        catch (IllegalModeException e) { }
        catch (SecurityException e) { }
        finally {
            if (conn != null) {
                try { conn.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Derives the companion .mbp path. Before any setRoots call the book's folder is probed, and
     * if it cannot be opened and made writable, the file name is placed under basePath. The
     * extension is then swapped, looking past a trailing .rem: "x/a.prc.rem" and "x/a.prc" both
     * give "x/a.mbp", and a path with no dot gets ".mbp" appended.
     */
    public final String mbpPathFor(String path) {
        if (!rootsSet) {
            // sepPos becomes one past the last '/' or '\\', whichever comes later, or 0 when
            // neither occurs.
            int sepPos = path.lastIndexOf('/');
            if (sepPos > path.lastIndexOf('\\'))
                ++sepPos;
            else
                sepPos = path.lastIndexOf('\\') + 1;

            String rootPath = "";
            // A separator at the very end leaves no file name, so the whole path counts as the
            // name.
            if (sepPos > 0 && sepPos < path.length()) {
                rootPath = path.substring(0, sepPos);
            }
            else {
                sepPos = 0;
            }

            boolean isFile = false;
            FileConnection conn = null;
            
            try {
                conn = (FileConnection)Connector.open(rootPath);
                conn.setWritable(true);

                // Reached only when opening and setWritable both succeed; any caught exception
                // leaves isFile false.
                isFile = true;
            }
            catch (IOException e) { }
            catch (IllegalModeException e) { }
            catch (SecurityException e) { }
            finally {
                if (conn != null) {
                    try { conn.close(); } catch (IOException e) { }
                }
            }       

            // the book's folder is not writable, keep the file under the base path
            if (!isFile) {
                path = basePath + path.substring(sepPos);
            }
        }

        // For .rem files the backward search starts just before ".rem", so that suffix's own dot
        // is skipped.
        int extPos = path.toLowerCase().endsWith(".rem") ? path.lastIndexOf('.', path.length() - 5) : path.lastIndexOf('.');

        if (extPos != -1) {
            return path.substring(0, extPos) + ".mbp";
        }

        return path + ".mbp";
    }

    /**
     * Returns null when building the reader throws IOException.
     */
    public final PdbReader openBook(String path) {
        try {
            return new PdbReader(path);
        }
        catch (IOException e) {
        }

        return null;
    }

   /**
    * Returns an open connection only for a path that exists, and the caller owns it and must close
    * it. A missing target, or a runtime error from exists, closes the connection and yields null.
    */
   static FileConnection openExisting(String path) {
       FileConnection result = openConnection(path);
       
       if (result == null) { return null; }

       boolean exists = false;

       try {
           if (result.exists()) {
               exists = true;
           }
       }
       catch (RuntimeException ex) { }

      if (!exists) {
          try { result.close(); } catch (IOException e) { }
          result = null;
      }

      return result;
   }

    /**
     * Null on any exception; the returned connection may point to a missing file and must be
     * closed by the caller.
     */
    static FileConnection openConnection(String path) {
        FileConnection result = null;
            
        try {
            result = (FileConnection) Connector.open(path);
        }
        catch (IOException e) { }
        catch (SecurityException e) { }
        catch (RuntimeException ex) { }
        
        return result;
    }

    /**
     * Null when the writer's constructor throws IOException.
     */
    public final FileWriter createDataFile(String path, byte[] text) {
        try {
            return new FileWriter(path, text);
        }
        catch (IOException e) { }
        
        return null;
    }

    /**
     * True only when the file existed and delete returned normally; a missing file returns false,
     * and finally still closes the connection.
     */
    public final boolean deleteFile(String path) {
        FileConnection conn = null;
        boolean result = false;
        
        try {
            conn = (FileConnection)Connector.open(path);
            
            if (!conn.exists()) {
                return false;
            }
            
            // Makes the file writable before deleting so a read-only attribute does not block the
            // delete.
            conn.setWritable(true);
            conn.delete();
            
            result = true;
        }
        catch (IOException e) { }
        catch (SecurityException e) { }
        finally {
            if (conn != null) {
                try { conn.close(); } catch (IOException e) { }
            }
        }
        
        return result;
    }

    public static String getBasePath() {
        return basePath;
    }

    /**
     * basePath here is the record file's URL, not the static field. Reads the whole file as UTF-8
     * and replaces or inserts the <device> element for pid. It falls back to a fresh
     * <storage><devices> document when the file is new or its layout is not recognised. A null pid
     * returns false without touching the file, and true is returned only after the new text has
     * been written.
     */
    public static boolean updateDeviceRecord(String basePath, String device, String type, String pid, int major, int minor, int build) {
        if (null == pid) { return false; }
        
        boolean result = false;
        FileConnection conn = null;
        
        DataInputStream in = null;
        DataOutputStream out = null;
        
        String record = "<device><name>" + device + "</name><type>" + type + "</type><pid>" + pid
                      + "</pid><version><major>" + 6 + "</major><minor>"
                      + 0 + "</minor><build>" + 77 + "</build></version></device>";
        String xml = "";

        try {
            conn = (FileConnection) Connector.open(basePath);
            
            boolean exists = conn.exists();

            if (!exists) {
                conn.create();
            }
            else {
                // The file is read into one buffer, and the cast assumes its size fits in an int.
                int fileSize = (int)conn.fileSize();
                
                in = conn.openDataInputStream();
                
                byte[] buf = new byte[fileSize];
                in.readFully(buf);
                in.close();
                in = null;

                xml = new String(buf, "UTF-8");
                
                // Matches the first occurrence of the pid text anywhere in the file, not only
                // inside a <pid> tag.
                int devicePos = xml.indexOf(pid);

                if (devicePos < 0) {
                    String devicesTag = "<devices>";
                    int devicesPos = xml.indexOf(devicesTag);
                    
                    if (devicesPos < 0) {
                        exists = false;
                    }
                    else {
                        // Inserts the record right after the first <devices> tag, ahead of the
                        // existing devices.
                        xml = xml.substring(0, devicesPos + devicesTag.length())
                            + record + xml.substring(devicesPos + devicesTag.length());
                    }
                }
                else {
                    String deviceTag = "<device>";
                    String deviceCloseTag = "</device>";
                    int lastDevicePos = -1;
                    int newDevicePos = xml.indexOf(deviceTag);
                    
                    // Keeps the last <device> start before the pid, which is the element expected
                    // to contain it: with starts at 20 and 90 and the pid at 110, lastDevicePos
                    // ends as 90.
                    while (newDevicePos >= 0 && newDevicePos < devicePos) {
                        lastDevicePos = newDevicePos;
                        newDevicePos = xml.indexOf(deviceTag, newDevicePos + 1);
                    }
                    
                    int deviceClosePos = xml.indexOf(deviceCloseTag, devicePos);
                    
                    if (lastDevicePos < 0 || deviceClosePos < 0) {
                        exists = false;
                    }
                    else {
                        // Replaces everything from that <device> through the first </device> after
                        // the pid with the new record.
                        xml = xml.substring(0, lastDevicePos) + record + xml.substring(deviceClosePos + deviceCloseTag.length());
                    }
                }
            }

            // new or unrecognized file: write a fresh document
            if (!exists) {
                // Also reached when the old file lacked <devices> or a matching device span, so
                // its previous content is dropped.
                xml = "<storage><devices>" + record + "</devices></storage>";
            }

            conn.setWritable(true);
            // Truncating first keeps old bytes from trailing a shorter new document.
            conn.truncate(0);
            
            out = conn.openDataOutputStream();
            
            char[] chars = xml.toCharArray();
            
            // Writes one byte per char, namely the char's low 8 bits.
            for (int k = 0; k < chars.length; k++) {
                out.writeByte((byte) chars[k]);
            }
            
            out.close();
            out = null;
            
            result = true;
        }
        catch (IOException e) { }
        catch (IllegalArgumentException e) { }
        catch (SecurityException e) { }
        finally {
            if (out != null) {
                try { out.close(); } catch (IOException e) { }
            }
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
            if (conn != null) {
                try { conn.close(); } catch (IOException e) { }
            }
        }
        
        return result;
    }

    /**
     * Opened read-only; returns 0 when the file cannot be opened or queried.
     */
    public final long lastModified(String path) {
        long time = 0;
        FileConnection conn = null;
        
        try {
            conn = (FileConnection) Connector.open(path, Connector.READ);
            
            if (conn != null) {
                time = conn.lastModified();
            }
        }
        catch (IOException e) { }
        catch (IllegalArgumentException e) { }
        catch (SecurityException e) { }
        finally {
            if (conn != null) {
                try { conn.close(); } catch (IOException e) { }
            }
        }

        return time;
    }

    /**
     * True if any root is a prefix of path, and the loop does not stop at the first match. It
     * reads roots, so setRoots must have been called.
     */
    public final boolean isUnderRoot(String path) {
        boolean result = false;
        
        for (int i = 0; i < roots.length; i++) {
            if (path.startsWith(roots[i])) {
                result = true;
            }
        }

        return result;
    }

    /**
     * label is static, so every instance reports the value last passed to setLabel.
     */
    public final String getLabel() {
        return label;
    }

    public static void setLabel(String value) {
        label = value;
    }
    
    private static String label = null;
    /**
     * Set by setRoots and never cleared; while it is false, mbpPathFor checks whether the folder
     * is writable.
     */
    private static boolean rootsSet = false;
}
