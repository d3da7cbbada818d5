package app.browser;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class FileAccess implements FileStore {
   /**
    * Connection for the path methods. It is null between calls and after a failed open, and
    * openConnection replaces it, so at most one is held at a time.
    */
   private FileConnection connection;
   private String path = "";
   /**
    * Connection for the target methods, set only by openTarget and closed only by closeTarget.
    */
   private FileConnection targetConnection;

   public final void setPath(String path) {
      this.path = path;
   }

   public final String getName() {
      return this.path;
   }

   public final void closeStore() {
      try {
         // With nothing open this throws NullPointerException, which the catch absorbs, so
         // closeStore is harmless to call twice.
         this.connection.close();
      } catch (Throwable e) {
      }

      this.connection = null;
   }

   /**
    * Any earlier connection is closed first. On failure the field stays null, which the callers
    * turn into their default result, either by a null check or by catching the exception a call on
    * null throws.
    */
   private void openConnection(int mode) {
      this.closeStore();

      try {
         this.connection = (FileConnection)Connector.open("file:///" + this.path, mode);
      } catch (Throwable e) {
         this.connection = null;
      }

   }

   public final long getFreeSpace() {
      long available = -1L;
      // Returns -1 when the connection cannot be opened.
      this.openConnection(Connector.READ);
      if (this.connection != null) {
         available = this.connection.availableSize();
         this.closeStore();
      }

      return available;
   }

   public final boolean canRead() {
      boolean readable = false;
      this.openConnection(Connector.READ);
      if (this.connection != null) {
         readable = this.connection.canRead();
         this.closeStore();
      }

      return readable;
   }

   public final boolean isWritable() {
      boolean writable = false;
      this.openConnection(Connector.READ);
      if (this.connection != null) {
         writable = this.connection.canWrite();
         this.closeStore();
      }

      return writable;
   }

   public final boolean create() {
      // When the open fails, create on the null connection throws and is caught, so false is
      // returned.
      this.openConnection(Connector.WRITE);
      boolean created = false;

      try {
         this.connection.create();
         created = true;
      } catch (Throwable e) {
      }

      this.closeStore();
      return created;
   }

   /**
    * Deletes path. When StringUtils.isFilePath(path) is false the walk in deleteRecursive is
    * used, otherwise a single delete. Cancellation is checked whether or not progress is shown.
    */
   public final boolean delete(boolean showProgress) {
      try {
         // Paths that are not file paths go to deleteRecursive, which reports progress whatever
         // showProgress says.
         if (!StringUtils.isFilePath(this.path)) {
            boolean deleted = this.deleteRecursive(this.path);
            this.closeStore();
            return deleted;
         }

         if (showProgress) {
            Globals.$initclass();
            Globals.fileOperation.progress.runOnUi(Globals.getText(15), this.path);
            Globals.$initclass();
            if (Globals.fileOperation.cancelled) {
               this.closeStore();
               return false;
            }
         }

         Globals.$initclass();
         if (Globals.fileOperation.cancelled) {
            this.closeStore();
            return false;
         }

         // If the open fails, delete on the null connection throws and false is returned.
         this.openConnection(Connector.WRITE);
         this.connection.delete();
      } catch (Throwable e) {
         this.closeStore();
         return false;
      }

      this.closeStore();
      return true;
   }

   /**
    * Deletes a directory's contents depth-first and then the directory itself. Progress is
    * reported and cancellation checked before the listing, before each entry and before the final
    * delete; a cancel or exception returns false and leaves already deleted entries gone.
    */
   private boolean deleteRecursive(String dirPath) {
      try {
         Globals.$initclass();
         Globals.fileOperation.progress.runOnUi(Globals.getText(15), dirPath);
         Globals.$initclass();
         if (Globals.fileOperation.cancelled) {
            return false;
         } else {
            FileConnection dir = (FileConnection)Connector.open("file:///" + dirPath);
            // The second list argument makes hidden entries part of the listing, so they are
            // deleted too.
            String[] entries = StringUtils.withPrefix(dir.list("*", true), dirPath);
            // The directory connection is closed before any child is touched.
            dir.close();

            for(int i = 0; i < entries.length; ++i) {
               Globals.$initclass();
               Globals.fileOperation.progress.runOnUi(Globals.getText(15), entries[i]);
               Globals.$initclass();
               if (Globals.fileOperation.cancelled) {
                  return false;
               }

               FileConnection entry = (FileConnection)Connector.open("file:///" + entries[i]);
               // Entries for which isFilePath is true are deleted directly; the others are walked
               // recursively.
               if (StringUtils.isFilePath("file:///" + entries[i])) {
                  entry.delete();
                  entry.close();
               } else {
                  entry.close();
                  // A failed or cancelled subdirectory ends the whole walk with false.
                  if (!this.deleteRecursive(entries[i])) {
                     return false;
                  }
               }
            }

            Globals.$initclass();
            Globals.fileOperation.progress.runOnUi(Globals.getText(15), dirPath);
            Globals.$initclass();
            if (Globals.fileOperation.cancelled) {
               return false;
            }

            // The directory is removed only after all its entries.
            this.deletePath(dirPath);
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }

   public final long getDirectorySize(boolean includeSubdirs) {
      long size = -1L;
      // The result stays -1 unless the open and directorySize both succeed.
      this.openConnection(Connector.READ);

      try {
         size = this.connection.directorySize(includeSubdirs);
      } catch (Throwable e) {
      }

      this.closeStore();
      return size;
   }

   public final boolean exists() {
      boolean exists = false;
      this.openConnection(Connector.READ);

      try {
         exists = this.connection.exists();
      } catch (Throwable e) {
      }

      this.closeStore();
      return exists;
   }

   public final long getFileSize() {
      long size = -1L;
      this.openConnection(Connector.READ);

      try {
         size = this.connection.fileSize();
      } catch (Throwable e) {
      }

      this.closeStore();
      return size;
   }

   public final boolean isHidden() {
      boolean hidden = false;
      this.openConnection(Connector.READ);
      if (this.connection != null) {
         hidden = this.connection.isHidden();
         this.closeStore();
      }

      return hidden;
   }

   public final long getLastModified() {
      long modified = -1L;
      this.openConnection(Connector.READ);
      if (this.connection != null) {
         modified = this.connection.lastModified();
         this.closeStore();
      }

      return modified;
   }

   public final String[] list() {
      this.openConnection(Connector.READ);
      String[] names;
      try {
         Globals.$initclass();
         // Hidden entries appear only while Globals.includeHidden is set; any failure yields an
         // empty array rather than null.
         names = StringUtils.withPrefix(this.connection.list("*", Globals.includeHidden), "");
      } catch (Throwable e) {
         names = new String[0];
      }

      this.closeStore();
      return names;
   }

   public final String[] listRoots() {
      // Uses the registry directly, so no connection and no path are involved.
      return StringUtils.withPrefix(FileSystemRegistry.listRoots(), "");
   }

   public final boolean makeDirectory() {
      boolean created = false;
      this.openConnection(Connector.WRITE);

      try {
         this.connection.mkdir();
         created = true;
      } catch (Throwable e) {
      }

      this.closeStore();
      return created;
   }

   /**
    * Any exception returns -1; on that path the connection stays open until the next
    * openConnection or closeStore.
    */
   public final long getUncompressedSize() {
      long value = 0L;

      try {
         this.openConnection(Connector.READ);
         long fileSize = this.connection.fileSize();
         InputStream in;
         // low three bytes of the little-endian value stored in the last four bytes
         (in = this.connection.openInputStream()).skip(fileSize - 4L);
         // Example: trailing bytes 0x10 0x27 0x00 0x00 give 16 + (0x27 << 8) = 10000. The fourth
         // byte is never read, so results stop at 16777215.
         value = in.read() + (in.read() << 8) + (in.read() << 16);
         in.close();
         this.closeStore();
         return value;
      } catch (Throwable e) {
         return -1L;
      }
   }

   /**
    * Returns null on any failure; the connection is closed on both paths.
    */
   public final byte[] readAll() {
      byte[] data;
      try {
         this.openConnection(Connector.READ);
         long fileSize = this.connection.fileSize();
         InputStream in = this.connection.openInputStream();
         // The size is cast to int. All of it is read, otherwise null is returned.
         data = new byte[(int)fileSize];
         new DataInputStream(in).readFully(data);

         in.close();
      } catch (Throwable e) {
         data = null;
      }

      this.closeStore();
      return data;
   }

   public final boolean writeBytes(byte[] data) {
      // The array length is read here, outside writeRange's catch, so data must not be null.
      return this.writeRange(data, 0, data.length);
   }

   /**
    * An existing file is deleted and created again rather than overwritten, so the result holds
    * exactly length bytes from offset. A failure after the delete returns false with the old file
    * already gone.
    */
   public final boolean writeRange(byte[] data, int offset, int length) {
      boolean written = false;
      this.openConnection(Connector.READ_WRITE);

      try {
         if (this.connection.exists()) {
            this.connection.delete();
         }

         this.connection.create();
         OutputStream out;
         (out = this.connection.openOutputStream()).write(data, offset, length);
         out.flush();
         out.close();
         written = true;
      } catch (Throwable e) {
      }

      this.closeStore();
      return written;
   }

   public final boolean rename(String newName) {
      boolean renamed = false;
      this.openConnection(Connector.WRITE);

      try {
         // Returns false when the open or the rename throws.
         this.connection.rename(newName);
         renamed = true;
      } catch (Throwable e) {
      }

      this.closeStore();
      return renamed;
   }

   public final void setHidden(boolean hidden) {
      // Errors from the open or from setHidden are absorbed; no result is reported.
      this.openConnection(Connector.WRITE);

      try {
         this.connection.setHidden(hidden);
      } catch (Throwable e) {
      }

      this.closeStore();
   }

   public final void setReadable(boolean enabled) {
   }

   public final void setWritable(boolean writable) {
      this.openConnection(Connector.WRITE);

      try {
         this.connection.setWritable(writable);
      } catch (Throwable e) {
      }

      this.closeStore();
   }

   public final long getTotalSpace() {
      long total = -1L;
      this.openConnection(Connector.READ);
      if (this.connection != null) {
         total = this.connection.totalSize();
         this.closeStore();
      }

      return total;
   }

   /**
    * Copies a file or a directory tree, deleting the source afterwards when move is set.
    * Returns 1 on success, 0 on failure, 3 when cancelled, or the result of
    * StringUtils.askOverwrite when an existing target is not to be replaced.
    */
   public final int transfer(String source, String target, boolean move) {
      // Declared outside the try blocks so the finally of the file branch can close it.
      FileConnection targetConn = null;
      FileConnection sourceConn = null;

      try {
         Globals.$initclass();
         // The progress text id depends on move; a cancel before any connection is opened returns
         // 3.
         Globals.fileOperation.progress.runOnUi(Globals.getText(move ? 184 : 173), source);
         Globals.$initclass();
         if (Globals.fileOperation.cancelled) {
            return 3;
         }

         sourceConn = (FileConnection)Connector.open("file:///" + source, Connector.READ);
         if (!sourceConn.exists()) {
            // A missing source becomes an exception so the outer catch returns 0.
            throw new Exception();
         }

         // Sources that are not file paths are handled as directories: the target is prepared,
         // then each entry is transferred by a recursive call.
         if (!StringUtils.isFilePath(source)) {
            FileConnection targetDir;
            // An existing target goes through askOverwrite. Only 1 lets it be deleted and
            // replaced; any other value is returned as is.
            if ((targetDir = (FileConnection)Connector.open("file:///" + target)).exists() && StringUtils.isFilePath(target)) {
               int comparison;
               if ((comparison = StringUtils.askOverwrite(source, sourceConn.fileSize(), target, targetDir.fileSize())) != 1) {
                  closeQuietly(targetDir);
                  closeQuietly(sourceConn);
                  return comparison;
               }

               targetDir.delete();
            }

            if (!targetDir.exists()) {
               try {
                  // mkdir failures are ignored here.
                  targetDir.mkdir();
               } catch (IOException e) {
               }
            }

            // Both connections are closed before recursing, so nested calls open their own.
            closeQuietly(targetDir);
            closeQuietly(sourceConn);
            int result = 0;

            try {
               FileConnection listing = (FileConnection)Connector.open("file:///" + source, Connector.READ);
               String[] entries = StringUtils.withPrefix(listing.list("*", true), "");
               listing.close();
               // result is 1 only once the listing succeeded; it stays 0 when listing throws.
               result = 1;

               // The loop continues while each child returns 1 or 2, so any other value, such as 0
               // or 3, stops it and becomes the directory's result. Example: children returning 1,
               // 2, 0 stop after the third, and 0 is returned.
               for(int i = 0; i < entries.length && (result == 1 || result == 2); ++i) {
                  Globals.$initclass();
                  if (Globals.fileOperation.cancelled) {
                     break;
                  }

                  result = this.transfer(source + entries[i], target + entries[i], move);
                  // A successful child that was a directory already deleted its own source at the
                  // end of its recursive call, so this deletePath returns false for it and that
                  // result is ignored.
                  if (move && result == 1) {
                     this.deletePath(source + entries[i]);
                  }
               }
            } catch (Exception e) {
            }

            if (move) {
               // Deleting the source directory is tried whatever result the loop ended with.
               this.deletePath(source);
            }

            return result;
         }
      } catch (Exception e) {
         closeQuietly(sourceConn);
         return 0;
      }

      int copied;
      try {
         // An existing target file is truncated to zero and rewritten only after askOverwrite
         // returns 1; a missing target is created.
         if ((targetConn = (FileConnection)Connector.open("file:///" + target)).exists() && StringUtils.isFilePath(target)) {
            int comparison;
            if ((comparison = StringUtils.askOverwrite(source, sourceConn.fileSize(), target, targetConn.fileSize())) != 1) {
               // The finally block still closes both connections on this early return.
               return comparison;
            }

            targetConn.truncate(0L);
         } else {
            targetConn.create();
         }

         InputStream in = sourceConn.openInputStream();
         OutputStream out = targetConn.openOutputStream();
         // The source size is cast to int for Globals.copy.
         Globals.copy(in, out, (int)sourceConn.fileSize());
         out.close();
         in.close();
         copied = 1;
      } catch (Exception e) {
         return 0;
      } finally {
         closeQuietly(targetConn);
         closeQuietly(sourceConn);
      }

      if (move) {
         // The source file is deleted only after a completed copy, since failures return 0 above.
         this.deletePath(source);
      }

      return copied;
   }

   /**
    * Opens its own connection on the given path, independent of the path field, and returns false
    * when the open or the delete throws; the connection is closed either way.
    */
   public final boolean deletePath(String recordPath) {
      FileConnection file = null;

      try {
         file = (FileConnection)Connector.open("file:///" + recordPath);
         file.delete();
      } catch (Exception e) {
         return false;
      } finally {
         closeQuietly(file);
      }

      return true;
   }

   public final InputStream openInputStream() {
      // The connection stays open for the returned stream until the next openConnection or
      // closeStore on this object closes it.
      this.openConnection(Connector.READ);

      try {
         return this.connection.openInputStream();
      } catch (Throwable e) {
         return null;
      }
   }

   public final InputStream openInflatedStream() {
      try {
         // getUncompressedSize has to run before the reopen because it closes the connection itself. Its
         // trailer value, -1 when unreadable, becomes the stream's size.
         long size = this.getUncompressedSize();
         this.openConnection(Connector.READ);
         return new SizedInputStream(this.connection.openInputStream(), (int)size);
      } catch (Throwable e) {
         return null;
      }
   }

   public final OutputStream openOutput(long offset) {
      try {
         // Opens for read and write and returns a stream starting at offset, or null on failure;
         // as with openInputStream the connection stays open.
         this.openConnection(Connector.READ_WRITE);
         return this.connection.openOutputStream(offset);
      } catch (Exception e) {
         return null;
      }
   }

   private static void closeQuietly(FileConnection file) {
      try {
         // A null argument throws NullPointerException inside the try and is absorbed, so callers
         // can pass a connection whose open failed.
         file.close();
      } catch (Exception e) {
      }

   }

   public final boolean openTarget(String url) throws IOException {
      this.targetConnection = (FileConnection)Connector.open(url);
      return this.targetConnection != null ? true : false;
   }

   public final boolean targetExists() {
      // The target methods need openTarget first; before it they throw NullPointerException.
      return this.targetConnection.exists();
   }

   public final void deleteTarget() throws IOException {
      this.targetConnection.delete();
   }

   public final void createTarget() throws IOException {
      this.targetConnection.create();
   }

   public final long getTargetSize() throws IOException {
      return this.targetConnection.fileSize();
   }

   public final long getTargetFreeSpace() {
      return this.targetConnection.availableSize();
   }

   public final OutputStream openTargetOutput(long offset) throws IOException {
      return this.targetConnection.openOutputStream(offset);
   }

   public final void closeTarget() throws IOException {
      this.targetConnection.close();
   }
}
