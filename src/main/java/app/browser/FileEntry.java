package app.browser;

/**
 * The entry the file menus act on: Globals.saveTarget in the local file manager, Globals.uploadTarget
 * in the FTP browser. path is the focused link of the list (a name, folders end with '/').
 */
public final class FileEntry {
    public String path;
    /**
     * Set by the list that owns the entry. onFile: the local file list's menu acts on a file (one is
     * focused, or entries are marked); the FTP browser's ftpOnFile and selectedItem are not set yet.
     */
    public boolean ftpOnFile;
    public boolean onFile;
    public Object selectedItem;

    public final boolean isDirectory() {
        return Globals.endsWith(path, '/');
    }

    /**
     * The entry type as the bookmark records count it: 4 for a folder, 5 for a drive (a folder of
     * the drive list, which is the file list with an empty path), 0 for a file.
     */
    public final int getType() {
        if (!isDirectory()) {
            return 0;
        }
        Globals.$initclass();
        FileList list = Globals.fileList;
        return list != null && list.getPath().length() == 0 ? 5 : 4;
    }
}
