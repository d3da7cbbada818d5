package app.browser;

import java.util.Vector;

/**
 * What the local file manager has selected (Globals.fileSelection): the focused entry, the marked
 * entries and the folder they are in. The file info page (53262) reads it and sets attributes
 * through it.
 */
public final class FileSelection {
    /** The focused entry; ".." is the parent folder. */
    public String currentName;
    /** True while several entries are marked; marked then holds their names. */
    public boolean hasMarked;
    public Vector marked;
    private final String prefix;

    public FileSelection(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    /** The folder of the entries, ending with '/'. */
    public final String getPrefix() {
        return prefix;
    }

    /** The names of the marked entries, or else of the focused one. */
    public final String[] names() {
        if (!hasMarked) {
            return new String[] {currentName};
        }
        String[] names = new String[marked.size()];
        marked.copyInto(names);
        return names;
    }

    /**
     * Applies the attributes of the file info form to the marked entries, or to the focused one:
     * hidden, read-only and (where the file system has it) not readable.
     */
    public final void setAttributes(boolean hidden, boolean readOnly, boolean unreadable) {
        Globals.$initclass();
        FileStore store = Globals.fileStore;
        String[] names = names();
        for (int i = 0; i < names.length; i++) {
            store.setPath(prefix + names[i]);
            // FileStore names: setHidden sets hidden, setWritable writable, setReadable readable.
            store.setHidden(hidden);
            store.setWritable(!readOnly);
            Globals.$initclass();
            if (Globals.platform == 3) {
                store.setReadable(!unreadable);
            }
        }
    }
}
