/*
 * Persists four groups of settings in one "PARAMETER_PAR" record file, one record per group.
 * Settings go in record 0, FeedSettings in 1, the caller's PropertyStore in 2 and its defaults in
 * 3. load creates the record file and fresh Settings and FeedSettings objects. load must run
 * before save or getParams, because those fields are null until then. A single shared instance is
 * available through getInstance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ParameterStore {
  private FeedSettings annotations;
  private RecordFile recordFile;
  private static ParameterStore instance;
  private Settings params;
  private PropertyStore settings;

  public ParameterStore() {
    this.params = null;
    this.annotations = null;
    this.settings = null;
    this.recordFile = null;
  }

  public static ParameterStore getInstance() {
    if(instance == null) {
      instance = new ParameterStore();
    }

    return instance;
  }

  /**
   * Reading needs at least three records; with fewer, it returns false and keeps the freshly
   * constructed objects. Each record is read on its own, so one failure makes the result false
   * without stopping the others. A missing record 3 does not count as a failure.
   */
  public final boolean load(FileStorage s, String f, PropertyStore p) {
    boolean success = true;
    this.params = new Settings();
    this.annotations = new FeedSettings();
    // Records 2 and 3 are loaded into the caller's PropertyStore itself, not into a copy.
    this.settings = p;
    this.recordFile = new RecordFile(s, f, "PARAMETER_PAR", "MPAR", null);
    if (this.recordFile.recordCount() > 2) {
      try {
        this.params.load(new DataInputStream(
            new ByteArrayInputStream(this.recordFile.getRecord(0))));
      } catch (Exception exception) {
          success = false;
      }
      try {
        this.annotations.read(new DataInputStream(
            new ByteArrayInputStream(this.recordFile.getRecord(1))));
      } catch (Exception exception) {
          success = false;
      }
      try {
        this.settings.load(new DataInputStream(new ByteArrayInputStream(
            this.recordFile.getRecord(2))));
      } catch (Exception exception) {
          success = false;
      }
      if(this.recordFile.recordCount() > 3) {
        try {
          this.settings.defaults.load(new DataInputStream(
              new ByteArrayInputStream(this.recordFile.getRecord(3))));
          return success;
        } catch (Exception exception) {
             success = false;
        }
      }
    } else {
      success = false;
    }

    return success;
  }

  public final Settings getParams() {
    return this.params;
  }

  /**
   * Each group overwrites its record when that index exists and is appended otherwise. Appending
   * relies on the groups being written in index order 0 to 3, and the file is stored once by the
   * final save call.
   */
  public final void save() throws IOException {
    ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
    this.params.save(new DataOutputStream(arrayOutputStream));
    if(this.recordFile.recordCount() > 0) {
      this.recordFile.setRecord(arrayOutputStream.toByteArray(), 0);
    } else {
      this.recordFile.addRecord(arrayOutputStream.toByteArray());
    }

    arrayOutputStream = new ByteArrayOutputStream();
    this.annotations.write(new DataOutputStream(arrayOutputStream));
    if(this.recordFile.recordCount() > 1) {
      this.recordFile.setRecord(arrayOutputStream.toByteArray(), 1);
    } else {
      this.recordFile.addRecord(arrayOutputStream.toByteArray());
    }

    arrayOutputStream = new ByteArrayOutputStream();
    this.settings.save(new DataOutputStream(arrayOutputStream));
    if(this.recordFile.recordCount() > 2) {
      this.recordFile.setRecord(arrayOutputStream.toByteArray(), 2);
    } else {
      this.recordFile.addRecord(arrayOutputStream.toByteArray());
    }

    arrayOutputStream = new ByteArrayOutputStream();
    this.settings.defaults.save(new DataOutputStream(arrayOutputStream));
    if(this.recordFile.recordCount() > 3) {
      this.recordFile.setRecord(arrayOutputStream.toByteArray(), 3);
    } else {
      this.recordFile.addRecord(arrayOutputStream.toByteArray());
    }

    this.recordFile.save();
  }
}
