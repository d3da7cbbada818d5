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

    /** The names of the marked entries, or else of the focused one. */
    public final String[] names() {
        if (!hasItems) {
            return new String[] {currentName};
        }
        String[] names = new String[items.size()];
        items.copyInto(names);
        return names;
    }

    /**
     * Applies the attributes of the file info form to the marked entries, or to the focused one:
     * hidden, read-only and (where the file system has it) not readable.
     */
    public final void setSort(boolean hidden, boolean readOnly, boolean unreadable) {
        Globals.$initclass();
        FileStore store = Globals.fileStore;
        String[] names = names();
        for (int i = 0; i < names.length; i++) {
            store.openStore(prefix + names[i]);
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
