/*
 * Stand-in for the Motorola file API (com.motorola.io.file), which no registry serves: the members
 * MotorolaFileStore calls. It differs from JSR-75 in delete(), which answers whether it deleted,
 * and in the name setWriteable. No connection the emulator opens implements it: on this host the
 * JSR-75 store is the one in use.
 */
package com.motorola.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    long availableSize();

    long totalSize();

    long directorySize(boolean includeSubDirs) throws IOException;

    long fileSize() throws IOException;

    long lastModified();

    boolean canRead();

    boolean canWrite();

    boolean isHidden();

    boolean exists();

    void setHidden(boolean hidden) throws IOException;

    void setWriteable(boolean writable) throws IOException;

    Enumeration list(String filter, boolean includeHidden) throws IOException;

    void create() throws IOException;

    void mkdir() throws IOException;

    boolean delete() throws IOException;

    void rename(String newName) throws IOException;

    void truncate(long byteOffset) throws IOException;

    OutputStream openOutputStream(long byteOffset) throws IOException;
}
