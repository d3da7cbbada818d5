/*
 * Stand-in for the Motorola file API's root registry: JSR-75's roots, each written as the Motorola
 * API writes them, with a leading "/".
 */
package com.motorola.io.file;

import java.util.Enumeration;
import java.util.Vector;

public final class FileSystemRegistry {
    private FileSystemRegistry() {
    }

    public static Enumeration listRoots() {
        Vector roots = new Vector();
        for (Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            roots.addElement("/" + e.nextElement());
        }
        return roots.elements();
    }
}
