package app.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Most operations take no name and act on the last name given to openStore. ac therefore opens a
 * name before each read, write, exists check or size query.
 */
public interface FileStore {

    void openStore(String storeName);
    void closeStore();

    boolean exists2();
    boolean create();
    byte[] readAll();
    boolean writeBytes(byte[] data);
    boolean writeRange(byte[] data, int offset, int length);
    /**
     * This takes the full name, prefix included, independent of the open one.
     */
    boolean deleteRecord(String name);

    String[] listRecords();
    String[] listNames();
    long getSize2();
    long getRecordSize2();
    int addRecord(String source, String target, boolean move);
    boolean renameRecord(String url) throws IOException;
    boolean removeByName(String newName);

    InputStream openInputStream();
    InputStream openStream();
    OutputStream openOutput(long startPosition);
    OutputStream openOutputAt(long position) throws IOException;

    long getFreeMemory();
    long getCapacity();
    /**
     * ac shifts the result right by 10 and compares it with a KB limit.
     */
    long getUsedSpace(boolean includeSubdirs);
    boolean isReadable();
    boolean isWritable();
    boolean setWritable(boolean showProgress);
    boolean isOpen();
    boolean isClosed();

    String getName();
    long getLastModified2();
    long getTimestamp() throws IOException;
    long getVersion();

    void setFlushing(boolean hidden);
    void setAutoFlush(boolean readable);
    void setCompressed(boolean writable);
    boolean isLocked();

    void flush() throws IOException;
    void reset() throws IOException;
    void compact() throws IOException;
}
