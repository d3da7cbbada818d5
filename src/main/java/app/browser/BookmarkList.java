package app.browser;

import java.util.Vector;

/**
 * Editable in-memory list of bookmark records in folders (Globals.bookmarks, Globals.notes), with
 * the folder shown and the selected records.
 */
public final class BookmarkList {
    public PagedTextBox current;
    public Vector records = new Vector(0);
    public Vector selected = new Vector(0);
    public Vector rowIndexes;
    public int rootId;
    public String filter = "";
    public String selectionFolder;
    public String editedFolder;
    public String currentPath = "/";
    private String rootLabel;
    public boolean hasSelection;
    public boolean parentRowDue;
    public boolean modified;
    public boolean showHidden;
    public boolean loaded;
    public boolean editingFolder;
    public boolean moving;
    public boolean expired;
    public boolean checked;
    public boolean refreshStoreSpace;
    public byte sortOrder;
    public int editedFlags;

    /** Creates a listing whose root is shown with the given localized label. */
    public BookmarkList(int rootId, int defaultNameId) {
        this.sortOrder = -1;
        this.editedFlags = -1;
        this.rootId = rootId;
        rootLabel = Globals.getText(defaultNameId);
    }

    /**
     * Strips at most one slash from each end. For "/docs/a/" this returns "docs/a"; for "/" the
     * result is empty, so the root label is returned instead.
     */
    public final String getPath() {
        String path = this.currentPath;
        if (Globals.startsWithChar(path, '/')) {
            // Drop the leading slash.
            path = path.substring(1);
        }
        if (Globals.endsWith(path, '/')) {
            path = path.substring(0, path.length() - 1);
        }
        // The root is shown with its label.
        if (path.length() == 0) return rootLabel;
        return path;
    }

    /**
    * Removes the last segment from the current path and returns it.
    */
    public final String popName() {
        // The search starts before the last character, so a trailing slash is skipped. "/a/b/"
        // yields "b/" and leaves "/a/"; "/a/" yields "a/" and resets to "/". At "/" it returns "/"
        // and the path stays "/".
        int i = currentPath.lastIndexOf('/', currentPath.length() - 2);
        String name = currentPath.substring(i + 1);
        if (i > 0) currentPath = currentPath.substring(0, i + 1);
        else currentPath = "/";
        return name;
    }

    /**
    * Removes the record at the given slot, together with any records already
    * pending, from the listing. Directories also drop every record below them.
    */
    public final void deleteAt(int slot) {
        Object[] entry = null;
        // The slot's record is queued only while hasSelection is false. Once records were queued with
        // hasSelection set, the slot is ignored and only the queue is removed.
        if (!hasSelection && (entry = entryAt(slot)) != null) {
            selected.addElement(entry);
            hasSelection = true;
        }

        // Perform delete.
        for (int i = 0; i < this.selected.size(); i++) {
            entry = (Object[])this.selected.elementAt(i);
            if (records == null || entry == null) {
                continue;
            }
            // Arrays compare by identity, so only the first occurrence of this very record object
            // is removed.
            records.removeElement(entry);
            this.modified = true;

            // Remove children if it's a directory.
            int itemType = Globals.entryFlags(entry);
            if (itemType == 4) {
                // For a type 4 record, every record whose field 4 starts with the current path
                // plus this record's field 1 is dropped too.
                String targetPath = this.currentPath + entry[1];
                for (int j = 0; j < records.size(); j++) {
                    Object[] child = (Object[])records.elementAt(j);
                    if (((String)child[4]).startsWith(targetPath)) {
                        records.removeElementAt(j);
                        // Step back so the element shifted into position j is checked.
                        j--;
                    }
                }
            }
        }

        // Clean up the pending deletion data.
        this.clearSelection();
    }

    /**
    * Stores an object into a vector at the index behind the given slot.
    */
    public final void storeAt(Vector list, Object[] entry, int slot) {
        int index = indexAt(slot);
        if (list == null || index == -1) {
            return;
        }
        // Grows the vector with null entries. Index 5 in a vector of size 3 makes it size 6, with
        // elements 3 and 4 null.
        if (index + 1 > list.size()) {
            list.setSize(index + 1);
        }
        list.setElementAt(entry, index);
        this.modified = true;
    }

    /**
    * Gets a record index by using the current directory navigation index.
    */
    public final int indexAt(int slot) {
        int index = -1;
        if (this.rowIndexes != null && slot != -1) {
            if (currentPath.equals("/")) {
                // At the root, the slot is the stored index position.
                if (slot >= 0 && slot < this.rowIndexes.size()) {
                    index = ((Integer)this.rowIndexes.elementAt(slot)).intValue();
                }
            } else {
                // Below the root, slot zero is the parent entry.
                slot--;
                if (slot >= 0 && slot < this.rowIndexes.size()) {
                    index = ((Integer)this.rowIndexes.elementAt(slot)).intValue();
                }
            }
        }
        return index;
    }

    /**
    * Gets a record from the vector using the current directory navigation
    * index.
    */
    public final Object[] entryAt(int slot) {
        if (this.rowIndexes == null || this.records == null || slot < 0) {
            return null;
        }
        int index;
        if (currentPath.equals("/")) {
            index = slot;
        } else {
            index = slot - 1;
            if (index == -1) return null;
        }
        // A slot past the end of rowIndexes makes elementAt throw ArrayIndexOutOfBoundsException.
        return (Object[])this.records.elementAt(((Integer)this.rowIndexes.elementAt(index)).intValue());
    }

    /**
    * Replaces the prefix oldPrefix with newPrefix in every record path.
    */
    public final void renamePrefix(String oldPrefix, String newPrefix) {
        if (records == null) {
            return;
        }
        int size = records.size();
        // The record arrays are changed in place and reused in the new vector; only the vector
        // object is replaced. With oldPrefix "/a/" and newPrefix "/b/", "/a/x" becomes "/b/x".
        Vector renamed = new Vector(size);
        for (int i = 0; i < size; i++) {
            String folder = (String)((Object[])records.elementAt(i))[4];

            if (folder.startsWith(oldPrefix)) {
                folder = newPrefix + folder.substring(oldPrefix.length());
            }
            Object[] entry = (Object[])records.elementAt(i);
            entry[4] = folder;
            renamed.addElement(entry);
        }
        records = renamed;
        this.modified = true;
    }

    /**
     * Clears the selected records and the selection folder.
     */
    public final void clearSelection() {
        // With a null queue nothing is reset, including selectionFolder and hasSelection.
        if (this.selected != null) {
            this.selected.removeAllElements();
            this.selectionFolder = null;
            this.hasSelection = false;
        }
    }
}
