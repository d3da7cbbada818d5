package app.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Most operations take no name and act on the last name given to setPath. PageCache therefore sets a
 * name before each read, write, exists check or size query.
 */
public interface FileStore {

    void setPath(String storeName);
    void closeStore();

    boolean exists();
    boolean create();
    byte[] readAll();
    boolean writeBytes(byte[] data);
    boolean writeRange(byte[] data, int offset, int length);
    /**
     * This takes the full name, prefix included, independent of the open one.
     */
    boolean deletePath(String name);

    String[] list();
    String[] listRoots();
    long getLastModified();
    long getTotalSpace();
    int transfer(String source, String target, boolean move);
    boolean openTarget(String url) throws IOException;
    boolean rename(String newName);

    InputStream openInputStream();
    InputStream openInflatedStream();
    OutputStream openOutput(long startPosition);
    OutputStream openTargetOutput(long position) throws IOException;

    long getFileSize();
    long getUncompressedSize();
    /**
     * PageCache shifts the result right by 10 and compares it with a KB limit.
     */
    long getDirectorySize(boolean includeSubdirs);
    boolean makeDirectory();
    boolean isWritable();
    boolean delete(boolean showProgress);
    boolean canRead();
    boolean targetExists();

    String getName();
    long getFreeSpace();
    long getTargetSize() throws IOException;
    long getTargetFreeSpace();

    void setHidden(boolean hidden);
    void setReadable(boolean readable);
    void setWritable(boolean writable);
    boolean isHidden();

    void deleteTarget() throws IOException;
    void createTarget() throws IOException;
    void closeTarget() throws IOException;
}
