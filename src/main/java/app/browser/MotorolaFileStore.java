package app.browser;

import com.motorola.io.file.FileConnection;
import com.motorola.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

// IO файл
public final class MotorolaFileStore implements FileStore {

    private String path  = "";
    /**
     * Null when no operation is in progress or when the last open failed.
     */
    private FileConnection connection;

    public final void setPath(String path) {
        this.path=path;
    }

    /**
     * A null connection throws inside the try and is ignored, so closeStore can be called at any
     * time, even twice in a row.
     */
    public final void closeStore() {
        try {
            connection.close();
        } catch (Throwable t) {}
        connection=null;
    }

    /**
     * Closing first means this field never holds more than one connection. After a failed open the
     * field is null, so the caller's next call on it throws into that caller's own catch.
     */
    private final void openConnection(int mode) {
        closeStore();
        try {
            connection=(FileConnection)Connector.open("file:///"+path, mode);
        } catch (Throwable t) {
            connection=null;
        }
    }

    public final String getName() {
        return path;
    }

    public final boolean create() {
        boolean result=false;
        openConnection(Connector.WRITE);
        try {
            connection.create();
            result=true;
        } catch (Throwable t) {}
        closeStore();
        return result;
    }

    public final boolean writeBytes(byte[] data) {
        return writeRange(data, 0, data.length);
    }

    /**
     * The file is replaced rather than overwritten in place, so bytes from a longer old file never
     * remain after the new length. A failure after the delete leaves the file missing or partly
     * written, and the result is false.
     */
    public final boolean writeRange(byte[] data, int offset, int length) {
        boolean result=false;
        openConnection(Connector.READ_WRITE);
        try {
            if (connection.exists()) {
                connection.delete();
            }
            connection.create();
            OutputStream out=connection.openOutputStream();
            out.write(data, offset, length);
            out.flush();
            out.close();
            result=true;
        } catch (Throwable t) {}
        closeStore();
        return result;
    }

    public final void setWritable(boolean writable) {
        openConnection(Connector.WRITE);
        try {
            connection.setWriteable(writable);
        } catch (Throwable t) {}
        closeStore();
    }

    public final void setReadable(boolean autoFlush) {}

    public final void setHidden(boolean hidden) {
        openConnection(Connector.WRITE);
        try {
            connection.setHidden(hidden);
        } catch (Throwable t) {}
        closeStore();
    }

    /**
     * When isFilePath rejects the path, the whole tree goes through deleteRecursive, which always
     * reports progress. Otherwise one entry is deleted, with progress and the cancel check only
     * when showProgress is set.
     */
    public final boolean delete(boolean showProgress) {
        try {
            if (!StringUtils.isFilePath(path)) {
                boolean result=deleteRecursive(path);
                closeStore();
                return result;
            }
            if (showProgress) {

                Globals.$initclass();
                Globals.fileOperation.progress.runOnUi(Globals.getText(15), path);
                Globals.$initclass();
                if (Globals.fileOperation.cancelled) {
                    closeStore();
                    return false;
                }
            }
            openConnection(Connector.WRITE);
            boolean result=connection.delete();
            closeStore();
            return result;
        } catch (Throwable t) {
            closeStore();
            return false;
        }
    }

    /**
     * Children are listed with hidden entries included and prefixed with folder, then each is
     * removed before the folder itself. Progress is reported for the folder, for each child and
     * for the folder again. Cancellation or any exception returns false at once, and children
     * already deleted stay deleted.
     */
    private boolean deleteRecursive(String folder) {
        try {
            Globals.$initclass();
            Globals.fileOperation.progress.runOnUi(Globals.getText(15), folder);
            Globals.$initclass();
            if (Globals.fileOperation.cancelled) return false;

            FileConnection con= (FileConnection)Connector.open("file:///"+folder);
            String[] names=StringUtils.withPrefix(con.list("*", true), folder);
            con.close();

            for (int i=0;i<names.length;i++) {
                Globals.$initclass();
                Globals.fileOperation.progress.runOnUi(Globals.getText(15), names[i]);

                Globals.$initclass();
                if (Globals.fileOperation.cancelled) return false;
                con= (FileConnection)Connector.open("file:///"+names[i]);

                if (!StringUtils.isFilePath("file:///"+names[i])) {
                    con.close();
                    if (!deleteRecursive(names[i])) return false;
                } else {
                    con.delete();
                    con.close();
                }
            }

            Globals.$initclass();
            Globals.fileOperation.progress.runOnUi(Globals.getText(15), folder);

            Globals.$initclass();
            if (Globals.fileOperation.cancelled) return false;
            deletePath(folder);
            return true;

        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Drops the first character of each name that withPrefix returns.
     */
    public final String[] listRoots() {
        String[] names=StringUtils.withPrefix(FileSystemRegistry.listRoots(), "");
        for (int i=0;i<names.length;i++) {
            names[i]=names[i].substring(1);
        }
        return names;
    }

    /**
     * Reads the three bytes at the fourth-, third- and second-last positions as a little-endian
     * value and ignores the last byte. For trailing bytes 0x10 0x27 0x00 0x00 this gives 0x10 +
     * (0x27 << 8) = 10000.
     */
    public final long getUncompressedSize() {
        long capacity=0;
        try {
            openConnection(Connector.READ);
            long fileSize=connection.fileSize();
            InputStream in=connection.openInputStream();
            in.skip(fileSize-4);
            capacity=in.read()+(in.read()<<8)+(in.read()<<16);
            in.close();
            closeStore();
        } catch (Throwable t) {
            // On failure closeStore is skipped here. The connection stays open until the next
            // openConnection closes it.
            capacity=-1;
        }
        return capacity;
    }

    public final boolean canRead() {
        boolean result=false;
        openConnection(Connector.READ);
        try {
            result=connection.canRead();
        } catch (Exception e) {}
        closeStore();
        return result;
    }

    public final boolean isWritable() {
        boolean result=false;
        openConnection(Connector.READ);
        try {
            result=connection.canWrite();
        } catch (Throwable t) {}
        closeStore();
        return result;
    }

    public final boolean makeDirectory() {
        boolean result=false;
        openConnection(Connector.WRITE);
        try {
            connection.mkdir();
            result=true;
        } catch (Throwable t) {}
        closeStore();
        return result;
    }

    public final boolean isHidden() {
        boolean result=false;
        openConnection(Connector.READ);
        try {
            result=connection.isHidden();
        } catch (Throwable t) {}
        closeStore();
        return result;
    }

    public final long getDirectorySize(boolean deep) {
        long result=-1;
        openConnection(Connector.READ);
        try {
            result=connection.directorySize(true);
        } catch (Throwable t) {}
        closeStore();
        return result;
    }

    public final long getFileSize() {
        long result=-1;
        openConnection(Connector.READ);
        try {
            result=connection.fileSize();
        } catch (Throwable t) {}
        closeStore();
        return result;
    }

    /**
     * Unlike the methods above, an exception from the call itself is not caught here. The default
     * false or -1 covers only a failed open.
     */
    public final boolean exists() {
        boolean result=false;
        openConnection(Connector.READ);
        if (connection!=null) {
            result=connection.exists();
            closeStore();
        }
        return result;
    }

    public final long getLastModified() {
        long result=-1;
        openConnection(Connector.READ);
        if (connection!=null) {
            result=connection.lastModified();
            closeStore();
        }
        return result;
    }

    public final long getFreeSpace() {
        long result=-1;
        openConnection(Connector.READ);
        if (connection!=null) {
            result=connection.availableSize();
            closeStore();
        }
        return result;
    }

    public final long getTotalSpace() {
        long result=-1;
        openConnection(Connector.READ);
        if (connection!=null) {
            result=connection.totalSize();
            closeStore();
        }
        return result;
    }

    /**
     * Never returns null: a failed open or list gives an empty array. Globals.includeHidden
     * decides whether hidden entries are listed.
     */
    public final String[] list() {
        String[] result=null;
        openConnection(Connector.READ);
        try {
            result=StringUtils.withPrefix(connection.list("*", Globals.includeHidden), "");
        } catch (Throwable t) {
            result=new String[0];
        }
        closeStore();
        return result;
    }

    public final boolean rename(String newName) {
        boolean result=false;
        openConnection(Connector.WRITE);
        try {
            connection.rename(newName);
            result=true;
        } catch (Throwable t) {}
        closeStore();
        return result;
    }

    /**
     * Returns 0 on failure, 1 on success and 3 on cancel, and passes any other askOverwrite answer
     * through. Child names are appended directly, so directory paths must end in a separator: "a/"
     * plus "b.txt" gives "a/b.txt".
     */
    public final int transfer(String from, String to, boolean move) {
        FileConnection con=null;
        FileConnection src;
        try {
            Globals.$initclass();
            Globals.fileOperation.progress.runOnUi(Globals.getText(move?184:173), from);

            Globals.$initclass();
            if (Globals.fileOperation.cancelled) return 3;
            src=(FileConnection)Connector.open("file:///"+from, Connector.READ);
            if (!src.exists()) throw new Exception();

            if (!StringUtils.isFilePath(from)) {
                con=(FileConnection)Connector.open("file:///"+to);
                // An existing file at the target is deleted only when the answer is 1. The
                // directory is then made wherever nothing exists.
                if (con.exists() && StringUtils.isFilePath(to)) {
                    int answer=StringUtils.askOverwrite(from, src.fileSize(), to, con.fileSize());
                    if (answer==1) con.delete();
                    else {
                        closeQuietly(con);
                        closeQuietly(src);
                        return answer;
                    }
                }
                if (!con.exists()) con.mkdir();
                closeQuietly(con);
                closeQuietly(src);

                int result=0;
                try {
                    // The listing uses a fresh connection because the earlier source connection
                    // was already closed.
                    con= (FileConnection)Connector.open("file:///"+from, Connector.READ);
                    String[] names=StringUtils.withPrefix(con.list("*", true), "");
                    con.close();
                    result=1;

                    for (int i=0;i<names.length;i++) {
                        // The loop stops at the first result other than 1 or 2, such as 0 for a
                        // failure or a passed-through answer. With move set, a child is deleted
                        // only when its own transfer returned 1.
                        if (result!=1 && result!=2) break;

                        Globals.$initclass();
                        if (Globals.fileOperation.cancelled) break;

                        result=transfer(from+names[i], to+names[i], move);
                        if (move && result==1) deletePath(from+names[i]);
                    }
                } catch (Exception e) {}

                // With move set, the source directory is deleted even when a child failed. Any
                // children still inside are not removed here.
                if (move) deletePath(from);
                return result;
            }
        } catch (Exception e) {
            return 0;
        }

        // The file branch is reached only when isFilePath accepts from, with src still open from
        // the check above.
        try {
            con=(FileConnection)Connector.open("file:///"+to);
            if (con.exists() && StringUtils.isFilePath(to)) {
                int answer=StringUtils.askOverwrite(from, src.fileSize(), to, con.fileSize());
                if (answer!=1) {
                    closeQuietly(con);
                    closeQuietly(src);
                    return answer;
                }
                // The existing target is cut to zero length and reused, not deleted and recreated.
                con.truncate(0);
            } else con.create();

            InputStream in=src.openInputStream();
            OutputStream out=con.openOutputStream();
            Globals.copy(in, out, (int)src.fileSize());
            out.close();
            in.close();
        } catch (Exception e) {
            closeQuietly(con);
            closeQuietly(src);
            return 0;
        } catch (Throwable t) {
            closeQuietly(con);
            closeQuietly(src);
            throw t;
        }
        closeQuietly(con);
        closeQuietly(src);
        // The source is deleted only after the copy finished and both connections were closed.
        if (move) deletePath(from);
        return 1;
    }

    /**
     * A failed open leaves con null, and closeQuietly ignores the exception that follows.
     */
    public final boolean deletePath(String name) {
        FileConnection con=null;
        try {
            con=(FileConnection)Connector.open("file:///"+name);
            con.delete();
            return true;
        } catch (Exception e) {
            return false;
        }
        finally {
            closeQuietly(con);
        }
    }

    /**
     * The array is sized from fileSize and filled in full, so a file shorter than reported fails
     * and gives null.
     */
    public final byte[] readAll() {
        byte[] data;
        openConnection(Connector.READ);
        try {
            long fileSize=connection.fileSize();
            InputStream in=connection.openInputStream();
            data=new byte[(int)fileSize];
            new DataInputStream(in).readFully(data);
            in.close();
        } catch (Throwable t) {
             data=null;
        }
        closeStore();
        return data;
    }
	
	/**
	 * The connection is left open for the stream's lifetime. The caller closes the stream and then
	 * calls closeStore. A failure gives null.
	 */
	public final InputStream openInputStream() {
		InputStream in=null;
		openConnection(Connector.READ);
		try {
			in=connection.openInputStream();
		} catch (Throwable t) {}
		return in;
	}

	public final OutputStream openOutput(long position) {
		OutputStream out=null;
		try {
			openConnection(Connector.WRITE);
			out=connection.openOutputStream(position);
		} catch (Exception e) {}
		return out;
	}

    /**
     * getUncompressedSize opens and closes its own connection before this reopens the path. If it
     * failed, -1 is passed on as the capacity.
     */
    public final InputStream openInflatedStream() {
        InputStream stream;
        try {
            int capacity= (int)getUncompressedSize();
            openConnection(Connector.READ);
            stream=new SizedInputStream(connection.openInputStream(), capacity);
        } catch (Throwable t) {
            stream=null;
        }
        return stream;
    }

    private static void closeQuietly(FileConnection con) {
        try {
            con.close();
        } catch (Exception e) {}
    }


    /**
     * Independent of path and of the connection field, so the per-call methods never close it.
     */
    private FileConnection targetConnection;

    public final boolean openTarget(String url) throws IOException {
        if ((targetConnection=(FileConnection)Connector.open(url, Connector.READ_WRITE))!=null) return true;
        return false;
    }

    public final long getTargetFreeSpace() {
        return targetConnection.availableSize();
    }

    public final long getTargetSize() throws IOException {
        return targetConnection.fileSize();
    }

    public final boolean targetExists() {
        return targetConnection.exists();
    }

    public final void deleteTarget() throws IOException {
        targetConnection.delete();
    }

    public final void createTarget() throws IOException {
        targetConnection.create();
    }

    public final void closeTarget() throws IOException {
        targetConnection.close();
    }

	public final OutputStream openTargetOutput(long position) throws IOException {
		return targetConnection.openOutputStream();
	}

}
