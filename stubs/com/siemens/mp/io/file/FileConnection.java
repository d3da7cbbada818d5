/*
 * Stand-in for the Siemens file API (com.siemens.mp.io.file), which no registry serves. Its members
 * are those of JSR-75's FileConnection, so it is that interface under the vendor's name. No
 * connection the emulator opens implements it: on this host the JSR-75 store is the one in use.
 */
package com.siemens.mp.io.file;

public interface FileConnection extends javax.microedition.io.file.FileConnection {
}
