package app.browser;

import java.util.Vector;

/**
 * What the local file manager has selected (Globals.currentListing): the focused entry, the marked
 * entries and the folder they are in. The file info page (53262) reads it and sets attributes
 * through it.
 */
public final class FileSelection {
    /** The focused entry; ".." is the parent folder. */
    public String currentName;
    /** True while several entries are marked; items then holds their names. */
    public boolean hasItems;
    public Vector items;
    private final String prefix;

    public FileSelection(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    /** The folder of the entries, ending with '/'. */
    public final String getPrefix() {
        return prefix;
    }

    /**
     * Applies the attributes of the file info form to the marked entries, or to the focused one:
     * hidden, read-only and (where the file system has it) not readable.
     */
    public final void setSort(boolean hidden, boolean readOnly, boolean unreadable) {
        Globals.$initclass();
        FileStore store = Globals.fileStore;
        int count = hasItems ? items.size() : 1;
        for (int i = 0; i < count; i++) {
            String name = hasItems ? (String) items.elementAt(i) : currentName;
            store.openStore(prefix + name);
            // FileStore names: setFlushing sets hidden, setCompressed writable, setAutoFlush readable.
            store.setFlushing(hidden);
            store.setCompressed(!readOnly);
            Globals.$initclass();
            if (Globals.platform == 3) {
                store.setAutoFlush(!unreadable);
            }
        }
    }
}
