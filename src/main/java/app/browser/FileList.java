package app.browser;

import java.util.Vector;

/**
 * One folder as the file list pages show it: Globals.fileList for the local file manager (page
 * 26189), Globals.ftpList for the FTP browser (page 61441). An empty path stands for the drive list.
 */
public final class FileList {
    /** Entries of the folder; sub-folders end with '/'. */
    public String[] names;
    /** Names marked for an operation, and the folder they were marked in. */
    public Vector marked;
    public String markedDir;
    private final String path;

    public FileList(String path) {
        this.path = path == null ? "" : path;
    }

    public final String getPath() {
        return path;
    }
}
