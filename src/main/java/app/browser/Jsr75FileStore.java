package app.browser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * {@link FileStore} implementation backed by JSR-75 file connections
 * addressed through {@code file:///} URLs.
 *
 * <p>Most operations {@linkplain #openConnection(int) open} a fresh
 * connection to the store path and {@linkplain #closeStore() close} it
 * again before returning.</p>
 *
 * <p>The path is optionally encoded according to
 * {@link Globals#encodeNames} when it is set via {@link #setPath(String)}.</p>
 *
 * @see FileStore
 */
public final class Jsr75FileStore implements FileStore {

    /** The connection to the store path, or null when closed. */
    private FileConnection connection;

    /** The path of the store, without the {@code file:///} prefix. */
    private String path = "";

    /** The connection opened by {@link #openTarget(String)}. */
    private FileConnection targetConnection;

    /**
     * Specify the store path for the session.
     * This factors in the {@link Globals#encodeNames} flag.
     */
    public void setPath(String storeName) {
        if (Globals.encodeNames) {
            // The path is kept in its encoded form. getName decodes it again, and rename and
            // transfer encode their names the same way.
            path = Globals.decode(storeName, false, true);
        }
        else {
            path = storeName;
        }
    }

    /**
     * Answer the path of the store.
     * This factors in the {@link Globals#encodeNames} flag.
     */
    public String getName() {
        if (Globals.encodeNames) {
            return Globals.decode(path, false, false);
        }
        else {
            return path;
        }
    }

    /**
     * Close the store connection.
     */
    public void closeStore() {
        // A null connection throws here and is swallowed, so closeStore also works when nothing is
        // open.
        try { connection.close(); } catch (Throwable t) {}
        connection = null;
    }


    /**
     * Open a connection to the store path in the given mode.
     */
    private void openConnection(int mode) {
        // Only one store connection is kept. Opening a new one closes the previous one, including
        // one left open by openInputStream or openOutput.
        closeStore();
        try {
            connection = (FileConnection)Connector.open("file:///" + path, mode);
        }
        catch (Throwable t) {
            // On failure the field is null. Callers that do not check for null fall into their own
            // catch and answer the default result.
            connection = null;
        }
    }

    /**
     * Answer the free space in bytes on the file system of the store,
     * or -1 if it cannot be opened.
     */
    public long getFreeSpace() {
        long result = -1;

        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.availableSize();
            closeStore();
        }
        return result;
    }

    /**
     * Determine if the store can be read.
     */
    public boolean canRead() {
        boolean result = false;

        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.canRead();
            closeStore();
        }
        return result;
    }


    /**
     * Determine if the store is writeable.
     */
    public boolean isWritable() {
        boolean result = false;

        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.canWrite();
            closeStore();
        }
        return result;
    }

    /**
     * Create the store file.
     */
    public boolean create() {
        boolean result = false;

        // create, mkdir, rename, delete and the attribute setters need a connection opened with
        // write access. The queries only need READ.
        openConnection(Connector.WRITE);
        try {
            connection.create();
            result = true;
        }
        catch (Throwable t) {
            /* No action */
        }
        closeStore();
        return result;
    }

    /**
     * Delete the store. Folders are deleted recursively.
     * @param showProgress if true, report progress and honour cancellation
     * before deleting.
     */
    public boolean delete(boolean showProgress) {
        try {
            // When StringUtils.isFilePath reports false, the path is removed through
            // deleteRecursive. Otherwise the store connection deletes it directly.
            if (!StringUtils.isFilePath(path)) {
                return deleteRecursive(path);
            }

            // Progress and cancellation are only consulted when showProgress is true.
            // deleteRecursive always consults them.
            if (showProgress) {
                Globals.fileOperation.progress.runOnUi(Globals.getText(15), path);
                if (Globals.fileOperation.cancelled) {
                    return false;
                }
            }
            openConnection(Connector.WRITE);
            connection.delete();
        }
        catch (Throwable t) {
            return false;
        }

        return true;
    }


    /**
     * Cancellation is checked after every progress update. A cancel inside the loop only breaks
     * out, but the check after the final update still answers false, so a cancelled run never
     * deletes the folder itself.
     */
    private boolean deleteRecursive(String dirPath) {
        try {
            /*** Report progress. ***/
            Globals.fileOperation.progress.runOnUi(Globals.getText(15), dirPath);
            if (Globals.fileOperation.cancelled) {
                return false;
            }

            /*** Iterate over the entries, recursing into subfolders. ***/

            FileConnection conn = (FileConnection)Connector.open("file:///" + dirPath);
            // Hidden entries are always listed here, whatever Globals.includeHidden says, because
            // a folder that still holds a hidden entry cannot be deleted.
            String names[] = StringUtils.withPrefix(conn.list("*", true), dirPath);
            conn.close();

            for (int i = 0; i < names.length; ++i) {
                if (Globals.fileOperation.cancelled) {
                    break;
                }
                Globals.fileOperation.progress.runOnUi(Globals.getText(15), names[i]);
                if (Globals.fileOperation.cancelled) {
                    break;
                }
                conn = (FileConnection)Connector.open("file:///" + names[i]);
                // This check is given the full URL, while the other calls pass names without the
                // prefix.
                if (!StringUtils.isFilePath("file:///" + names[i])) {
                    conn.close();
                    // A failure in a subfolder answers false at once, and the remaining entries
                    // are left in place.
                    if (!deleteRecursive(names[i])) {
                        return false;
                    }
                }
                else {
                    conn.delete();
                    conn.close();
                }
            }

            /*** Report progress again. ***/

            Globals.fileOperation.progress.runOnUi(Globals.getText(15), dirPath);
            if (Globals.fileOperation.cancelled) {
                return false;
            }

            /*** Delete the now empty folder. ***/

            return deletePath(dirPath);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Answer the size in bytes of the store folder including its
     * subfolders, or -1 on error. The argument is not used.
     */
    public long getDirectorySize(boolean includeSubdirs) {
        long result = -1;

        openConnection(Connector.READ);
        try {
            // directorySize(true) counts the contents of subfolders too. A failed open leaves
            // connection null, the call throws, and -1 is answered.
            result = connection.directorySize(true);
        }
        catch (Throwable t) {
            /* No action */
        }
        closeStore();
        return result;
    }

    /**
     * Determine whether the store exists.
     */
    public boolean exists() {
        boolean result = false;

        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.exists();
            closeStore();
        }
        return result;
    }

    /**
     * Answer the size in bytes of the store file, or -1 on error.
     */
    public long getFileSize() {
        long result = -1;

        openConnection(Connector.READ);
        try {
            result = connection.fileSize();
        }
        catch (Throwable t) {
            /* No action */
        }
        closeStore();
        return result;
    }

    /**
     * Determine whether the store is hidden.
     */
    public boolean isHidden() {
        boolean hidden = false;

        openConnection(Connector.READ);
        if (connection != null) {
            hidden = connection.isHidden();
            closeStore();
        }
        return hidden;
    }

    /**
     * Answer the last modification time of the store, or -1 if it cannot
     * be opened.
     */
    public long getLastModified() {
        long result = -1;

        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.lastModified();
            closeStore();
        }
        return result;
    }

    /**
     * Answer the names of the entries in the store folder.
     * Hidden entries are included according to {@link Globals#includeHidden}.
     * On error an empty array is answered.
     */
    public String[] list() {
        String names[] = null;

        openConnection(Connector.READ);
        try {
            names = StringUtils.withPrefix(connection.list("*", Globals.includeHidden), "");
        }
        catch (Exception e) {
            names = new String[0];
        }
        closeStore();
        return names;
    }

    /**
     * Answer the file system roots.
     * In root mode 2 a fixed list [0:/, 1:/, 2:/, 4:/] is answered.
     * Otherwise the roots of the file system registry are listed; in root
     * mode 0, unless hidden entries are included, only roots with names
     * shorter than 6 characters are kept.
     */
    public String[] listRoots() {
        String names[];

        if (Globals.rootMode == 2) {
            names = new String[4];
            names[0] = "0:/";
            names[1] = "1:/";
            names[2] = "2:/";
            names[3] = "4:/";
        }
        else {
            Vector roots = new Vector();
            Enumeration enumeration = FileSystemRegistry.listRoots();

            while (enumeration.hasMoreElements()) {
                roots.addElement(enumeration.nextElement());
            }
            names = new String[roots.size()];

            /*** Drop roots with long names. ***/
            if ((Globals.rootMode == 0) && !Globals.includeHidden) {
                String name;
                int count = 0;

                for (int index = 0; index < roots.size(); ++index) {
                    name = (String)roots.elementAt(index);
                    // Example: of the roots "C:/" and "SDCard/", only "C:/" is kept, since
                    // "SDCard/" has 7 characters. Null roots are dropped as well.
                    if ((name != null) && (name.length() < 6)) {
                        names[count++] = name;
                    }
                }
                // The array was sized for all roots, so it is trimmed only when some were dropped.
                if (count < roots.size()) {
                    String kept[] = new String[count];
                    System.arraycopy(names, 0, kept, 0, count);
                    names = kept;
                }
            }
            else {
                roots.copyInto(names);
            }
        }
        return names;
    }

    /**
     * Create the store as a folder.
     */
    public boolean makeDirectory() {
        boolean result = false;

        openConnection(Connector.WRITE);
        try {
            connection.mkdir();
            result = true;
        }
        catch (Throwable t) {
            /* No action */
        }
        closeStore();
        return result;
    }

    /**
     * Answer the 3-byte little-endian value stored 4 bytes before the end
     * of the store file, or -1 on error.
     */
    public long getUncompressedSize() {
        // Example: if the last four bytes are 10 27 00 xx in hex, the three bytes read give 0x10 +
        // (0x27 << 8) + (0x00 << 16) = 10000.
        long uncompressedSize;
        try {
            openConnection(Connector.READ);
            long fileSize = connection.fileSize();
            InputStream stream = connection.openInputStream();
            stream.skip(fileSize - 4);
            uncompressedSize = stream.read() + (stream.read() << 8) + (stream.read() << 16);
            stream.close();
            closeStore();
        }
        catch (Throwable t) {
            uncompressedSize = -1;
        }
        // closeStore ignores a connection that is already null, so calling it again after the try
        // block is harmless.
        closeStore();
        return uncompressedSize;
    }

    /**
     * Rename the store.
     * This factors in the {@link Globals#encodeNames} flag.
     */
    public boolean rename(String newName) {
        boolean result = false;

        openConnection(Connector.WRITE);
        try {
            if (Globals.encodeNames) {
                newName = Globals.decode(newName, false, true);
            }
            // The path field is not updated here, so the store methods keep addressing the old
            // name until setPath is called again.
            connection.rename(newName);
            result = true;
        }
        catch (Throwable t) {
            /* No action */
        }
        closeStore();
        return result;
    }

    /**
     * Answer the contents of the store file as a byte array.
     * If the contents are unreadable, answer null.
     */
    public byte[] readAll() {
        byte[] data;

        openConnection(Connector.READ);
        try {
            long fileSize = connection.fileSize();
            InputStream stream = connection.openInputStream();
            data = new byte[(int)fileSize];
            // The whole file is read, however many reads the stream takes; a file that ends early
            // answers null rather than partial data. An empty file gives an empty array.
            new DataInputStream(stream).readFully(data);
            stream.close();
        }
        catch (Throwable t) {
            data = null;
        }
        closeStore();
        return data;
    }

    /**
     * Write the store file from an array of bytes.
     */
    public boolean writeBytes(byte[] data) {
        return writeRange(data, 0, data.length);
    }

    /**
     * Replace the store file with a range of an array of bytes.
     */
    public boolean writeRange(byte[] data, int offset, int length) {
        boolean result = false;
        openConnection(Connector.READ_WRITE);
        try {
            // The old file is deleted and created again, so no tail of longer old contents
            // survives. If the write then fails, the old contents are gone and false is answered.
            if (connection.exists()) {
                connection.delete();
            }
            connection.create();
            OutputStream stream = connection.openOutputStream();
            stream.write(data, offset, length);
            stream.flush();
            stream.close();
            result = true;
        }
        catch (Throwable t) {
            /* No action */
        }
        closeStore();
        return result;
    }

    /**
     * Set the hidden attribute of the store.
     */
    public void setHidden(boolean hidden) {
        openConnection(Connector.WRITE);
        try {
            connection.setHidden(hidden);
        }
        catch (Throwable t) {
            /* No action */
        }
        closeStore();
    }

    /**
     * Set the readable attribute of the store.
     */
    public void setReadable(boolean readable) {
        openConnection(Connector.WRITE);
        try {
            connection.setReadable(readable);
        }
        catch (Exception e) {
            /* No action */
        }
        closeStore();
    }

    /**
     * Set the writable attribute of the store.
     */
    public void setWritable(boolean writable) {
        openConnection(Connector.WRITE);
        try {
            connection.setWritable(writable);
        }
        catch (Throwable t) {
            /* No action */
        }
        closeStore();
    }

    /**
     * Answer the total size in bytes of the file system of the store,
     * or -1 if it cannot be opened.
     */
    public long getTotalSpace() {
        long result = -1;

        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.totalSize();
            closeStore();
        }
        return result;
    }

    /**
     * Open a read-write handle to the given URL.
     * This factors in the {@link Globals#encodeNames} flag.
     */
    public boolean openTarget(String url) throws IOException {
        if (Globals.encodeNames) {
            url = Globals.decode(url, false, true);
        }
        if ((targetConnection = (FileConnection)Connector.open(url, Connector.READ_WRITE)) != null) {
            return true;
        }
        return false;
    }

    /**
     * Determine whether the handle target exists.
     */
    public boolean targetExists() {
        // The handle methods require a prior successful openTarget. Otherwise targetConnection is
        // null and they throw.
        return targetConnection.exists();
    }

    /**
     * Delete the handle target.
     */
    public void deleteTarget() throws IOException {
        targetConnection.delete();
    }

    /**
     * Create the handle target.
     */
    public void createTarget() throws IOException {
        targetConnection.create();
    }

    /**
     * Answer the size in bytes of the handle target.
     */
    public long getTargetSize() throws IOException {
        return targetConnection.fileSize();
    }

    /**
     * Answer the free space in bytes on the file system of the handle target.
     */
    public long getTargetFreeSpace() {
        return targetConnection.availableSize();
    }

    /**
     * Answer an OutputStream to the handle target at the given offset.
     */
    public OutputStream openTargetOutput(long pos) throws IOException {
        return targetConnection.openOutputStream(pos);
    }

    /**
     * Close the handle.
     */
    public void closeTarget() throws IOException {
        targetConnection.close();
    }

    /**
     * Delete the named file or empty folder.
     */
    public boolean deletePath(String name) {
        FileConnection conn = null;
        try {
            conn = (FileConnection)Connector.open("file:///" + name);
            // Per FileConnection.delete, a folder must be empty. A non-empty one throws and false
            // is answered.
            conn.delete();
        }
        catch (Exception e) {
            return false;
        }
        finally {
            // closeQuietly also accepts the null left behind when Connector.open failed, because
            // the resulting exception is swallowed.
            closeQuietly(conn);
        }
        return true;
    }

    /**
     * Copy or move a file or folder.
     * Both names are given without the "file:///" prefix.
     * This factors in the {@link Globals#encodeNames} flag.
     * @param source the name of the file or folder to be transferred.
     * @param target the destination of the file or folder.
     * @param isMove if true, delete the transferred source.
     * @return the result of {@link #transferTree(String, String, boolean)}.
     */
    public int transfer(String source, String target, boolean isMove) {
        if (Globals.encodeNames) {
            source = Globals.decode(source, false, true);
            target = Globals.decode(target, false, true);
        }
        return transferTree(source, target, isMove);
    }


    /**
     * Transfer a file or folder. Folders are transferred entry by entry.
     * Answers 1 on success, 0 on error, 3 if cancelled, or the comparison
     * result when the target already exists.
     */
    private int transferTree(String source, String target, boolean isMove) {
        FileConnection srcConn;
        FileConnection destConn = null;

        try {
            Globals.fileOperation.progress.runOnUi(Globals.getText(isMove ? 184 : 173), source);
            if (Globals.fileOperation.cancelled) {
                return 3;
            }

            srcConn = (FileConnection)Connector.open("file:///" + source, Connector.READ);
            if (!srcConn.exists()) {
                throw new Exception();
            }

            int comparison;
            // When StringUtils.isFilePath reports false, the source is handled as a folder: the
            // target is made with mkdir and the entries are transferred one by one.
            if (!StringUtils.isFilePath(source)) {
                FileConnection dest = (FileConnection)Connector.open("file:///" + target);
                if (dest.exists() && StringUtils.isFilePath(target)) {
                    comparison = StringUtils.askOverwrite(source, srcConn.fileSize(), target, dest.fileSize());
                    // Any comparison result other than 1 is passed back unchanged. A result of 1
                    // means the existing target is deleted and recreated.
                    if (comparison != 1) {
                        closeQuietly(dest);
                        closeQuietly(srcConn);
                        return comparison;
                    }
                    dest.delete();
                }
                if (!dest.exists()) {
                    try {
                        // A failed mkdir is ignored. The entries that follow then report their own
                        // errors.
                        dest.mkdir();
                    }
                    catch (IOException e) {
                        /* No action */
                    }
                }
                closeQuietly(dest);
                closeQuietly(srcConn);

                int result = 0;
                try {
                    FileConnection listing = (FileConnection)Connector.open("file:///" + source, Connector.READ);
                    String names[] = StringUtils.withPrefix(listing.list("*", true), "");
                    listing.close();

                    result = 1;
                    // The loop goes on while the result is 1 or 2, so an askOverwrite result of 2
                    // does not stop the folder. A cancel answers 3.
                    for (int index = 0; index < names.length && ((result == 1) || (result == 2)); ++index) {
                        if (Globals.fileOperation.cancelled) {
                            result = 3;
                            break;
                        }

                        // Entry names are appended directly to source and target. A folder
                        // transfer therefore needs both names to end with the separator already.
                        result = transferTree(source + names[index], target + names[index], isMove);

                        if (isMove && (result == 1)) {
                            deletePath(source + names[index]);
                        }
                    }
                }
                catch (Exception e) {
                    /* No action */
                }

                if (isMove) {
                    // Deleting the source folder is always attempted. FileConnection.delete fails
                    // on a non-empty folder, so after a partial failure the folder stays.
                    deletePath(source);
                }

                return result;
            }
        }
        catch (Exception e) {
            return 0;
        }

        int comparison;
        try {
            destConn = (FileConnection)Connector.open("file:///" + target);
            if (destConn.exists() && StringUtils.isFilePath(target)) {
                comparison = StringUtils.askOverwrite(source, srcConn.fileSize(), target, destConn.fileSize());
                if (comparison != 1) {
                    return comparison;
                }
                else {
                    // An existing target is truncated rather than recreated when the comparison
                    // answers 1.
                    destConn.truncate(0);
                }
            }
            else {
                destConn.create();
            }

            InputStream stream = srcConn.openInputStream();
            OutputStream os = destConn.openOutputStream();
            // The source size is cast to int, so the copy length is limited to the int range.
            Globals.copy(stream, os, (int)srcConn.fileSize());
            os.close();
            stream.close();
        }
        catch (Exception e) {
            return 0;
        }
        finally {
            closeQuietly(destConn);
            closeQuietly(srcConn);
        }

        // The source is deleted only after the finally block has closed both connections. A failed
        // or declined copy returns before this point and leaves the source in place.
        if (isMove) {
            deletePath(source);
        }
        return 1;
    }

    /**
     * Answer an InputStream from the store, or null on error.
     */
    public InputStream openInputStream() {
        // The connection is not closed here, so the stream keeps its connection. It stays in the
        // field until the next openConnection or closeStore.
        openConnection(Connector.READ);
        try {
            return connection.openInputStream();
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Answer an OutputStream to the store, or null on error.
     * @param pos the offset at which to place the output stream.
     */
    public OutputStream openOutput(long pos) {
        OutputStream result;
        try {
            // As with openInputStream, the connection is not closed after the stream is returned.
            openConnection(Connector.WRITE);
            result = connection.openOutputStream(pos);
        }
        catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Answer an InputStream from the store, limited to the size given by
     * {@link #getUncompressedSize()}. If any error is detected, return null.
     */
    public InputStream openInflatedStream() {
        try {
            // getUncompressedSize reuses the connection field and closes it. The connection must
            // therefore be reopened after it returns, not before.
            long uncompressedSize = getUncompressedSize();
            openConnection(Connector.READ);
            return new SizedInputStream(connection.openInputStream(), (int)uncompressedSize);
        }
        catch (Throwable t) {
            return null;
        }
    }


    /**
     * Close a file connection quietly.
     * @param conn the Connection to be closed.
     */
    private static void closeQuietly(FileConnection conn) {
        try {
            conn.close();
        }
        catch (Exception e) {
        }

    }
}
