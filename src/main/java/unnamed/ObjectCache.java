/*
 * Caches DictionaryInfo entries by path and persists them in a "cache" record file under the
 * storage's label. load must run once before flush does anything. load checks a header record made
 * of fixed bytes plus version 14, then reads one entry from each later record. loadDocuments
 * reuses each cached entry whose timestamps still match, rebuilds the others and marks which
 * entries were requested. flush drops unrequested entries under the storage root and rewrites the
 * whole file when anything changed; without a label, caching is disabled and put ignores new
 * entries.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ObjectCache {
  /**
   * loaded is set on the first load call, whether or not reading succeeds; enabled becomes false
   * when the storage has no label.
   */
  private boolean loaded = false;
  private boolean enabled = true;
  private static final byte[] header = new byte[]{77, 79, 66, 73, 67, 65, 67, 72, 69};
  /**
   * The lock is static and shared by all instances, so the load and flush sections of every cache
   * run one at a time.
   */
  private static final Object lock = new Object();
  private FileStorage storage;
  private Hashtable entries;
  /**
   * Set when an entry is added, rebuilt, removed or found unreadable; flush writes the file only
   * while it is true.
   */
  private boolean changed = false;

  public ObjectCache(FileStorage storage) {
    this.storage = storage;
    this.entries = new Hashtable();
  }

  /**
   * Returns an array parallel to files, or null when files is null.
   */
  public final DictionaryInfo[] loadDocuments(Vector files) {
      if (files == null) {
            return null;
      }

      // Every entry is first marked unloaded, so after the loop only the entries for the given
      // paths count as in use when flush prunes.
      Enumeration items = this.entries.elements();
      while (items.hasMoreElements()) {
            ((DictionaryInfo)items.nextElement()).setLoaded(false);
      }

      DictionaryInfo[] documents = new DictionaryInfo[files.size()];
      int i = 0;

      while (i < documents.length) {
            String path = (String)files.elementAt(i);
            documents[i] = (DictionaryInfo)this.entries.get(path);
            // A path that fails to parse still gets an entry built from the path alone, so the
            // array has no null slots.
            if (documents[i] == null) {
                  try {
                        documents[i] = new DictionaryInfo(path, this.storage);
                  } catch (BookException e) {
                        documents[i] = new DictionaryInfo(path);
                  }
                  this.changed = true;
                  this.put(path, documents[i]);
            } else {
                  documents[i].setLoaded(true);
                  // An entry is rebuilt when either the file's last-modified time, or that of the
                  // path mbpPathFor derives from it, differs from the stored value.
                  if (documents[i].getTimestamp() != this.storage.lastModified(path)
                     || documents[i].getModified() != this.storage.lastModified(this.storage.mbpPathFor(path))) {
                        try {
                              documents[i] = new DictionaryInfo(path, this.storage);
                        } catch (BookException e) {
                              documents[i] = new DictionaryInfo(path);
                        }
                        this.changed = true;
                        this.put(path, documents[i]);
                  }
            }
            i++;
      }

      return documents;
  }

  /**
   * When caching is disabled, entries are not stored, so each loadDocuments call rebuilds every
   * document.
   */
  private void put(Object key, Object value) {
    if(this.enabled) {
      this.entries.put(key, value);
    }

  }

  public final void flush() {
      // Without this check, a flush before load would rewrite the file from only the entries
      // gathered since, discarding those still on storage.
      if (!this.loaded) return;

      String label = this.storage.getLabel();

      if (!this.enabled || label == null || label.equals("")) return;

      // Names are gathered first and removed after the enumeration ends, so the Hashtable is not
      // altered while it is being enumerated. Entries outside the storage root are kept even if
      // they were not requested.
      Vector removed = new Vector();
      Enumeration items = this.entries.elements();

      while (items.hasMoreElements()) {
            DictionaryInfo info;
            if (!(info = (DictionaryInfo)items.nextElement()).isLoaded()
               && this.storage.isUnderRoot(info.getName())) {
               removed.addElement(info.getName());
               this.changed = true;
            }
      }

      for (int i = 0; i < removed.size(); ++i) {
            String name = (String)removed.elementAt(i);
            this.entries.remove(name);
      }

      if (this.changed) {
            synchronized(lock) {
                  // The file is discarded and rebuilt. Record 0 holds the header bytes plus the
                  // int 14 in four extra bytes, and each later record holds one entry.
                  RecordFile store = new RecordFile(this.storage, label, "cache", "MPAR", null);
                  store.discard();
                  byte[] headerBytes = new byte[header.length + 4];
                  ByteReader writer = new ByteReader(headerBytes, true);
                  boolean failed = false;

                  try {
                        writer.writeBytes(header);
                        writer.writeInt(14);
                  } catch (IOException e) {
                        failed = true;
                  }

                  if (failed) return;

                  store.addRecord(headerBytes);
                  items = this.entries.elements();

                  while (items.hasMoreElements()) {
                        DictionaryInfo entry = (DictionaryInfo)items.nextElement();

                        // An entry that fails to serialise is skipped, and the remaining entries
                        // are still written.
                        try {
                              store.addRecord(entry.toBytes());
                        } catch (IOException e) {}
                  }

                  store.save();
                  this.changed = false;
            }
      }
  }

  public final void load() {
      // Runs only once per instance; later calls return at once, even if the first call found
      // nothing.
      if (this.loaded) return;

      this.loaded = true;
      String label;
      if ((label = this.storage.getLabel()) != null && !label.equals("")) {
            this.enabled = true;
            synchronized(lock) {
                  RecordFile store = new RecordFile(this.storage, label, "cache", "MPAR", null);
                  int count;
                  if ((count = store.recordCount()) == 0) {
                        return;
                  }

                  byte[] data = store.getRecord(0);
                  ByteReader reader = new ByteReader(data, true);
                  boolean valid = true;

                  int i;
                  // Any mismatch in the header bytes or in the version leaves the cache empty.
                  for (i = 0; i < header.length; ++i) {
                        if (header[i] != data[i]) {
                              valid = false;
                              break;
                        }
                  }

                  try {
                        reader.readBytes(header.length);
                  } catch (IOException e) {
                        valid = false;
                  }

                  if (!valid) {
                        return;
                  }

                  i = -1;

                  try {
                        i = reader.readInt();
                  } catch (IOException e) {
                        valid = false;
                  }

                  if (!valid) {
                        return;
                  }

                  if (14 != i) {
                        valid = false;
                  }

                  if (!valid) {
                        return;
                  }

                  // Reading stops at the first record that cannot be parsed. changed is set so
                  // that the next flush rewrites the file without that record and the ones after
                  // it.
                  for (i = 1; i < count; ++i) {
                        DictionaryInfo info = null;
                        data = store.getRecord(i);

                        try {
                              info = new DictionaryInfo(data, this.storage);
                        } catch (Throwable e) {
                              this.changed = true;
                        }

                        if (info == null) {
                              break;
                        }

                        this.put(info.getName(), info);
                  }
            }
      } else {
            this.enabled = false;
      }
    }
}
