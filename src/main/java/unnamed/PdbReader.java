/*
 * Opens a PDB file, keeps its 80-byte header and record table in memory, and reads single records
 * by offset. The constructor reads and checks the header and table, then rewinds if the stream
 * supports mark/reset. getRecord takes a record's bounds from the table and reads forward,
 * rewinding first by reset or by reopening the file. The static canMark flag is shared: once any
 * stream lacks mark support, every reader's getRecord reopens the file.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

public final class PdbReader {
   /**
    * Readers constructed minus those closed with close.
    */
   public static int openCount = 0;
   /**
    * Cleared for good the first time any stream lacks mark support.
    */
   private static boolean canMark = true;
   private FileConnection connection;
   private final String path;
   private InputStream stream;
   private final byte[] header;
   private final int recordCount;
   private int position;
   private final int fileSize;

   public PdbReader(final String path) throws IOException {
      this.path = path;

      try {
         this.connection = FileStorage.openExisting(path);
         if (this.connection == null || !this.connection.exists()) {
            throw new IOException("Invalid path");
         }

         this.stream = this.connection.openInputStream();

         ++openCount;
         this.fileSize = (int)this.connection.fileSize();
         if (canMark && !this.stream.markSupported()) {
            canMark = false;
         }

         if (canMark) {
            // The read limit is the whole file, so a later reset works after reading anywhere in
            // it.
            this.stream.mark(this.fileSize);
         }

         byte headData[] = new byte[80];
         if (this.stream.read(headData) != 80) {
            throw new IOException("Invalid PDB: unexpected end of file");
         }

         this.recordCount = FileHeader.getRecordCount(headData);
         // Each table entry is 8 bytes and must fit after the 80 header bytes, so a 1,000-byte
         // file allows at most 115 records.
         if (this.recordCount < 0 || this.recordCount > (this.fileSize - 80) >> 3) {
            throw new IOException("Invalid PDB: bad record count");
         }

         int next = this.recordCount << 3;
         this.header = new byte[80 + next];
         System.arraycopy(headData, 0, this.header, 0, 80);
         if (this.stream.read(this.header, 80, next) != next) {
            throw new IOException("Invalid PDB: unexpected end of file");
         }

         if (canMark) {
            this.stream.reset();
         }

         this.position = 0;
      } catch (IOException e) {
         if (this.stream != null) {
            try {
               this.stream.close();
            } catch (IOException closeError) {
            }
         }

         if (this.connection != null) {
            try {
               this.connection.close();
            } catch (IOException closeError) {
            }
         }

         throw e;
      }
   }

   public final void close() {
      --openCount;
      if (this.stream != null) {
         try {
            this.stream.close();
         } catch (IOException e) {
         }
      }

      this.stream = null;
      if (this.connection != null) {
         try {
            this.connection.close();
         } catch (IOException e) {
         }
      }

      this.connection = null;
   }

   /**
    * Returns the held array itself, not a copy: 80 header bytes followed by 8 bytes per record
    * entry.
    */
   public final byte[] getHeader() {
      return this.header;
   }

   public final byte[] getRecord(int index) {
      int from = FileHeader.getEntryOffset(this.header, index);
      // A record ends where the next entry begins, and the last one runs to the end of the file.
      // Offsets 100 and 250 give a 150-byte record.
      int to = index < this.recordCount - 1 ? FileHeader.getEntryOffset(this.header, index + 1) : this.fileSize;

      try {
         if (canMark) {
            // Only a backward seek rewinds; a forward read continues from position.
            if (from < this.position) {
               this.stream.reset();
               this.position = 0;
            }
         } else {
            // Without mark/reset the file has to be reopened to seek backwards.
            this.stream.close();
            this.connection.close();
            this.connection = FileStorage.openExisting(this.path);
            this.stream = this.connection.openInputStream();
            this.position = 0;
         }

         if (from > to || from < 0 || to > this.fileSize) {
            return null;
         } else {
            byte[] data = new byte[to - from];
            // skip and read may stop short of the count asked for, so both run until done.
            for (long left = from - this.position, n; left > 0; left -= n) {
               // When skip makes no progress, one byte is read instead, so end of file is detected
               // rather than looping forever.
               if ((n = this.stream.skip(left)) <= 0) {
                  if (this.stream.read() < 0) {
                     throw new IOException("Invalid PDB: unexpected end of file");
                  }
                  n = 1;
               }
            }
            for (int done = 0, n; done < data.length; done += n) {
               if ((n = this.stream.read(data, done, data.length - done)) < 0) {
                  throw new IOException("Invalid PDB: unexpected end of file");
               }
            }
            this.position = to;
            return data;
         }
      } catch (IOException e) {
         return null;
      }
   }

   public final int getFileSize() {
      return this.fileSize;
   }

   public final int getRecordCount() {
      return this.recordCount;
   }
}
