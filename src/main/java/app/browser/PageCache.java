package app.browser;

import runtime.CommandRouter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Page cache kept in a FileStore. One index record holds every entry as key, url, original url and
 * last-used time. Each page sits in its own record named storageFolder plus key. A history Vector
 * holds view state in memory only. entries and history stay null until run() has done its state-1
 * setup.
 */
public final class PageCache implements Runnable {

    public static String storageFolder;
    public static int maxCacheKb;
    public int offset;
    public static int pendingAction;
    public boolean hasMarks;
    public Vector marked;

    // Private instance fields
    private FileStore store;
    /**
     * The timestamp is refreshed on every match in matchEntry, and evictOldest removes the
     * smallest one first.
     */
    private Vector entries;   // each entry: Object[4] {key, url, originalUrl, timestamp Long}
    private Vector history;   // each: Object[4] {key, args, items, ints[]}
    private boolean dirty;
    private int state;         // 1=init running, 0=done

    // Static initializer pattern
    public static int $state;
    public static Thread $thread;

    // Constructor
    public PageCache() {
        $initclass();
        // State 1 makes the first run() open the store and load the index.
        state = 1;
        marked = new Vector();
        Globals.registerCache(this);
    }

    // Load entries from persistent store
    private synchronized void loadEntries() {
        // A read failure ends loading. Entries read before it stay, and a missing or empty record
        // gives no entries.
        try {
            store.setPath(new StringBuffer().append(storageFolder).append("dcache4.url").toString());
            byte[] data = store.readAll();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            // The layout is an int count, then three UTF strings and a long per entry. It must
            // match saveEntries.
            int count = dataIn.readInt();
            for (int i = 0; i < count; i++) {
                Object[] entry = new Object[4];
                entry[0] = dataIn.readUTF();
                entry[1] = dataIn.readUTF();
                entry[2] = dataIn.readUTF();
                entry[3] = new Long(dataIn.readLong());
                entries.addElement(entry);
            }
            dataIn.close();
            byteIn.close();
        } catch (Throwable t) {
            // silently ignore load errors
        }
    }

    // Save entries to persistent store
    public final synchronized boolean saveEntries() {
        try {
            store.setPath(new StringBuffer().append(storageFolder).append("dcache4.url").toString());
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            int count = entries.size();
            dataOut.writeInt(count);
            for (int i = 0; i < count; i++) {
                Object[] entry = (Object[]) entries.elementAt(i);
                dataOut.writeUTF(Globals.nonNull((String) entry[0]));
                dataOut.writeUTF(Globals.nonNull((String) entry[1]));
                dataOut.writeUTF(Globals.nonNull((String) entry[2]));
                dataOut.writeLong(((Long) entry[3]).longValue());
            }
            store.writeBytes(byteOut.toByteArray());
            dataOut.close();
            byteOut.close();
            // dirty is cleared only when nothing threw. On any exception it stays set, so isDirty
            // still reports unsaved changes.
            dirty = false;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // Check if index needs saving
    public final boolean isDirty() {
        return dirty;
    }

    // Get all cache entries
    public final Vector getEntries() {
        return entries;
    }

    // Update history entry from PageWriter
    public final boolean updateHistory(PageWriter page) {
        try {
            // findKey goes through matchEntry, which also refreshes the matched entry's time and
            // sets dirty.
            String key = findKey(page.buildUrl(false), page.getOriginalUrl());
            Object[] histEntry = new Object[4];
            histEntry[0] = key;
            histEntry[1] = page.args;
            histEntry[2] = page.items;
            // readPage restores slots 0, 2 and 3 of this array into state, rows and columns.
            histEntry[3] = new int[]{page.page.focusedItemIndex, page.page.scrollY, page.page.scrollX, page.page.viewWidth};

            int foundIdx = -1;
            for (int i = 0; i < history.size(); i++) {
                Object[] existing = (Object[]) history.elementAt(i);
                if (((String) existing[0]).equals(key)) {
                    foundIdx = i;
                    // Replacing in place keeps the entry's position in history order.
                    history.setElementAt(histEntry, foundIdx);
                    break;
                }
            }

            // trim history beyond max
            Globals.$initclass();
            // Trimming before adding caps history at cacheSize after a new entry is appended; an
            // entry replaced in place adds none.
            while (foundIdx == -1 && history.size() >= Globals.cacheSize) {
                history.removeElement(history.firstElement());
            }

            if (foundIdx == -1) {
                history.addElement(histEntry);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Cache a page
    public final boolean cachePage(PageWriter page) {
        try {
            String url = page.buildUrl(false);
            String originalUrl = page.getOriginalUrl();
            // A null key means no entry matches the url, or an empty-url entry with this original url.
            String key = findKey(url, originalUrl);
            boolean saved;
            if (key == null) {
                // generate a new unique key and write it
                key = this.makeKey();
                saved = this.writePage(page, key);
                Object[] newEntry = new Object[4];
                newEntry[0] = key;
                newEntry[1] = url;
                // Stored as the index reads it back: matchEntry compares it as a string.
                newEntry[2] = Globals.nonNull(originalUrl);
                newEntry[3] = new Long(System.currentTimeMillis());
                entries.addElement(newEntry);
                saved = saveEntries();
            } else {
                saved = writePage(page, key);
            }
            // The page info (77) shows the record's size and key.
            page.cacheRecordKey = key;
            page.cachedSize = page.rawResponse.size();
            // Evict oldest while over size limit
            do {
                store.setPath(storageFolder);
            } while (store.getDirectorySize(true) >> 10 > maxCacheKb && evictOldest());
            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    // Helper: allocate a unique page key not yet present in this cache
    private String makeKey() {
        // Names are "opr", four lowercase hex digits and ".omc". Indices are tried from 0 upward,
        // and the first name findEntry does not know is returned.
        StringBuffer nameBuf = new StringBuffer();
        int idx = 0;
        StringBuffer hexBuf = new StringBuffer();
        do {
            hexBuf.setLength(0);
            hexBuf.append("000");
            hexBuf.append(Integer.toHexString(idx).toLowerCase());
            // This keeps the last four chars, so "000" plus "1a" gives "0001a" and then "001a".
            hexBuf = hexBuf.delete(0, hexBuf.length() - 4);
            nameBuf.setLength(0);
            nameBuf.append("opr");
            nameBuf.append(hexBuf);
            nameBuf.append(".omc");
        } while (this.findEntry(nameBuf.toString()) != null && ++idx < 65535);
        return nameBuf.toString();
    }

    // Find a cached page by URL and original URL
    public final PageData findPage(final String url, final String originalUrl) {
        try {
            // This is null when nothing matches, and also when reading the record throws.
            return readPage(matchEntry(url, originalUrl));
        } catch (Exception e) {
            return null;
        }
    }

    // Get a cached page by index
    public final PageData getPage(int idx) {
        // An out-of-range index, or a call before init, gives null.
        if (idx >= 0 && entries != null && idx < entries.size()) {
            Object[] entry = (Object[]) entries.elementAt(idx);
            // This goes through matchEntry, so reading a page also refreshes its time and marks
            // the index dirty.
            return this.findPage((String) entry[1], (String) entry[2]);
        }
        return null;
    }

    // Remove a page from cache by URL
    public final boolean removePage(String url, String originalUrl, boolean force) {
        boolean result = false;
        Object[] entry = matchEntry(url, originalUrl);
        if (entry != null) {
            // The index is rewritten only if both the list removal and the record deletion
            // succeed.
            if (entries.removeElement(entry) && deleteRecord((String) entry[0])) {
                result = saveEntries();
            }
            // remove from history too
            for (int i = 0; i < history.size(); i++) {
                Object[] histEntry = (Object[]) history.elementAt(i);
                if (((String) histEntry[0]).equals(entry[0])) {
                    history.removeElementAt(i);
                    result = true;
                }
            }
        }
        return result;
    }

    // Write a PageWriter to persistent store
    private synchronized boolean writePage(PageWriter page, String key) throws IOException {
        store.setPath(new StringBuffer().append(storageFolder).append(key).toString());
        // An existing record is rewritten only for a finished page. An unfinished page is stored
        // only when no record exists yet.
        if (page.isFinished() || !store.exists()) {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            if (page.label == null || page.label.length() == 0) {
                // The title falls back to args[1]. readPage's fallback puts the label back into
                // args[1].
                page.label = (String) page.args[1];
            }

            char[] titleChars = page.label.toCharArray();
            // The first call, with a null target, gives the encoded size used to size the array.
            // The second call fills it.
            int encodedLen = Globals.encodeChars(titleChars, 0, titleChars.length, null, 0, true);
            byte[] encodedTitle = new byte[encodedLen];
            Globals.encodeChars(titleChars, 0, titleChars.length, encodedTitle, 0, false);

            // The record is a short title length, title bytes, fragment, host, int data length,
            // then data. readPage reads it in this order. A null is written as "null" and read
            // back as null, so a real "null" string also comes back as null.
            dataOut.writeShort(encodedLen);
            dataOut.write(encodedTitle);
            dataOut.writeUTF(page.fragment == null ? "null" : page.fragment);
            dataOut.writeUTF(page.host == null ? "null" : page.host);
            dataOut.writeInt(page.rawResponse.size());
            dataOut.write(page.rawResponse.toByteArray(), 0, page.rawResponse.size());
            store.writeBytes(byteOut.toByteArray());
            dataOut.close();
            byteOut.close();
        }

        // Update or insert history entry
        Object[] histEntry = new Object[4];
        histEntry[0] = key;
        histEntry[1] = page.args;
        histEntry[2] = page.items;
        histEntry[3] = new int[]{page.page.focusedItemIndex, page.page.scrollY, page.page.scrollX, page.page.viewWidth};

        // Unlike updateHistory, the old entry is removed and the new one appended, so it moves to
        // the newest end.
        for (int i = 0; i < history.size(); i++) {
            Object[] existing = (Object[]) history.elementAt(i);
            if (((String) existing[0]).equals(key)) {
                history.removeElementAt(i);
                break;
            }
        }

        // trim history beyond max
        Globals.$initclass();
        while (history.size() >= Globals.cacheSize) {
            history.removeElement(history.firstElement());
        }

        history.addElement(histEntry);
        return true;
    }

    // Read a PageData from stored record
    private synchronized PageData readPage(Object[] entry) throws IOException {
        if (entry == null) {
            return null;
        } else {
            String key = (String) entry[0];
            store.setPath(new StringBuffer().append(storageFolder).append(key).toString());
            DataInputStream dataIn = new DataInputStream(store.openInputStream());
            PageData page = new PageData();
            // page.storeKey holds the store key, not the page's web address.
            page.storeKey = key;

            int titleLen = dataIn.readShort();
            byte[] titleBytes = new byte[titleLen];
            dataIn.readFully(titleBytes);
            char[] titleChars = new char[titleLen];
            int decodedLen = Globals.decodeChars(titleBytes, 0, titleBytes.length, titleChars, 0);
            page.title = new String(titleChars, 0, decodedLen);

            page.hint = dataIn.readUTF();
            if ("null".equals(page.hint)) {
                page.hint = null;
            }

            page.summary = dataIn.readUTF();
            if ("null".equals(page.summary)) {
                page.summary = null;
            }

            int dataLen = dataIn.readInt();
            byte[] dataBytes = new byte[dataLen];
            dataIn.readFully(dataBytes);
            page.buffer.write(dataBytes);
            dataIn.close();
            store.closeStore();

            // Look up history entry to restore full state
            int histIdx = -1;
            int count = history.size();
            for (int i = 0; i < count; i++) {
                Object[] histEntry = (Object[]) history.elementAt(i);
                if (histEntry[0].equals(key)) {
                    histIdx = i;
                    page.args = (Object[]) histEntry[1];
                    page.items = (FormField[]) histEntry[2];
                    page.state = ((int[]) histEntry[3])[0];
                    page.rows = ((int[]) histEntry[3])[2];
                    page.columns = ((int[]) histEntry[3])[3];
                    break;
                }
            }

            // With no history, a 9-slot args is built with url at 0, title at 1 and the stored
            // original url at 4.
            if (histIdx == -1) {
                page.args = new Object[9];
                page.args[0] = entry[1];
                page.args[1] = page.title;
                page.args[4] = entry[2];
            }
            return page;
        }
    }

    // Find a raw entry in entries by key string
    public final Object[] findEntry(String key) {
        if (entries != null && !entries.isEmpty()) {
            int count = entries.size();
            for (int i = 0; i < count; i++) {
                Object[] entry = (Object[]) entries.elementAt(i);
                String entryKey = (String) entry[0];
                if (entryKey != null && entryKey.equals(key)) {
                    return entry;
                }
            }
        }
        return null;
    }

    // Match by URL (or empty URL+original URL) and update timestamp
    private Object[] matchEntry(String url, String originalUrl) {
        // Null is treated as empty, so a null url matches entries stored with an empty url.
        if (url == null) {
            url = "";
        }
        if (originalUrl == null) {
            originalUrl = "";
        }

        Globals.$initclass();
        // Normalization is applied to both sides, so comparisons stay consistent.
        if (Globals.normalizeKeys) {
            url = Globals.normalizeKey(url, true);
            originalUrl = Globals.normalizeKey(originalUrl, true);
        }

        Object[] fallback = null;
        int count = entries.size();

        for (int i = 0; i < count; i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            String entryUrl = (String) entry[1];
            String entryOriginalUrl = (String) entry[2];

            Globals.$initclass();
            if (Globals.normalizeKeys) {
                entryUrl = Globals.normalizeKey(entryUrl, true);
                entryOriginalUrl = Globals.normalizeKey(entryOriginalUrl, true);
            }

            // An exact url match wins at once, even over an earlier original-url fallback.
            if (entryUrl.equals(url)) {
                entry[3] = new Long(System.currentTimeMillis());
                entries.setElementAt(entry, i);
                dirty = true;
                return entry;
            }

            // Only the first empty-url entry with an equal original url becomes the fallback. Its
            // time is refreshed even if a later url match is returned.
            if (entryOriginalUrl.equals(originalUrl) && fallback == null && entryUrl.length() == 0) {
                entry[3] = new Long(System.currentTimeMillis());
                entries.setElementAt(entry, i);
                dirty = true;
                fallback = entry;
            }
        }
        return fallback;
    }

    // Return the opaque key for a matched entry, or null
    private String findKey(String url, String originalUrl) {
        Object[] entry = matchEntry(url, originalUrl);
        if (entry != null) {
            return (String) entry[0];
        }
        return null;
    }

    // Remove the oldest cache entry to free space
    private synchronized boolean evictOldest() {
        int count = entries.size();
        Object[] oldest = null;
        // Starting at the current time means only entries strictly older than now can be chosen.
        // If none are older, false ends the eviction loop.
        long oldestTime = System.currentTimeMillis();

        for (int i = 0; i < count; i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry != null) {
                long ts = ((Long) entry[3]).longValue();
                if (oldestTime > ts) {
                    oldestTime = ts;
                    oldest = entry;
                }
            }
        }

        if (oldest != null && removePage((String) oldest[1], (String) oldest[2], true)) {
            return true;
        }
        return false;
    }

    // Delete a named record from the file store
    public final synchronized boolean deleteRecord(String key) {
        return store.deletePath(new StringBuffer().append(storageFolder).append(key).toString());
    }

    // Clear all entries, optionally deleting their store records
    public final synchronized void clear(boolean deleteFiles) {
        // Page records are deleted first, then the index record.
        if (deleteFiles) {
            int i = entries.size();
            while (--i >= 0) {
                Object[] entry = (Object[]) entries.elementAt(i);
                deleteRecord((String) entry[0]);
            }
            store.deletePath(new StringBuffer().append(storageFolder).append("dcache4.url").toString());
        }
        entries.removeAllElements();
        history.removeAllElements();
        // The index is recreated if missing, then reloaded. Without deleteFiles this restores the
        // last saved entries, so only unsaved changes and history are lost.
        store.setPath(new StringBuffer(storageFolder).append("dcache4.url").toString());
        if (!store.exists()) {
            store.create();
        }
        loadEntries();
    }

    // Read size of a named cache record
    public final long sizeOf(String key) {
        store.setPath(new StringBuffer().append(storageFolder).append(key).toString());
        return store.getLastModified();
    }

    // Background init thread
    public final void run() {
        // Setup runs only in state 1. Any other state just handles the pending action.
        try {
            switch (state) {
                case 1:
                    store = Globals.prepareFile(store);
                    // The Error is caught below, so state is still cleared and the pending action
                    // still runs.
                    if (store == null) {
                        AppController.$initclass();
                        AppController.active = false;
                        Globals.quit();
                        throw new Error();
                    }
                    store.setPath(new StringBuffer(storageFolder).append("dcache4.url").toString());
                    if (!store.exists()) {
                        store.create();
                    }
                    // These must exist before loadEntries, which appends to entries.
                    entries = new Vector(0);
                    history = new Vector(0);
                    loadEntries();
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            // ignore errors
        }

        // This is cleared even if setup failed.
        state = 0;

        // Process any deferred pending action
        switch (pendingAction) {
            case 0:
                break;
            case 1:
                Globals.$initclass();
                Globals.ui.display.callSerially(Globals.ui);
                break;
            case 2:
                Globals.$initclass();
                Globals.ui.openPendingRequest(Globals.pendingRequest);
                break;
            case 3:
                Globals.$initclass();
                Globals.ui.currentPage.refresh(false);
                break;
            default:
                break;
        }
        pendingAction = 0;
    }

    // Add or remove an entry label ("3.key", as the history list writes it) from marked
    public final void toggleMark(String label) {
        if (marked.contains(label)) {
            marked.removeElement(label);
        } else {
            marked.addElement(label);
        }
        hasMarks = !marked.isEmpty();
    }

    // Clear all marks
    public final void clearMarks() {
        marked.removeAllElements();
        hasMarks = false;
    }

    // Toggle the marks of all entries
    public final void toggleAllMarks() {
        StringBuffer sb = new StringBuffer(0);
        for (int i = 0; i < entries.size(); i++) {
            sb.setLength(0);
            Object[] entry = (Object[]) entries.elementAt(i);
            // Labels are 1-based, as in "1." plus key. Because this toggles, building twice
            // removes the same labels again.
            toggleMark(sb.append(i + 1).append('.').append((String) entry[0]).toString());
        }
    }

    // ---- Static initializer ----

    public static void $clinit() {
        // Defaults are an empty storageFolder and a 100 KB cap.
        storageFolder = "";
        maxCacheKb = 100;
    }

    /**
     * $state is 0 before init, 1 while running, 2 when done and 3 after failure. The initializing
     * thread re-entering returns at once. Other threads wait on the lock until $state leaves 1.
     */
    public static void $initclass() {
        try {
            if ($state == 2) {
                return;
            }
            if ($thread == Thread.currentThread()) {
                return;
            }
            Class lock = Class.forName("app.browser.PageCache");
            synchronized (lock) {
                while ($state == 1) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
            if ($state == 2) {
                return;
            }
            if ($state == 3) {
                throw new Exception();
            }
            $state = 1;
            $thread = Thread.currentThread();
            try {
                $clinit();
            } catch (Exception e) {
                $state = 3;
                e.printStackTrace();
            }
            // Waiters are woken so they see state 3 and throw.
            if ($state == 3) {
                synchronized (lock) {
                    $thread = null;
                    lock.notifyAll();
                }
                throw new RuntimeException();
            }
            synchronized (lock) {
                $state = 2;
                lock.notifyAll();
            }
            CommandRouter.classInitialized(40, 18, 1);
            $thread = null;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Resetting $state to 0 makes the next $initclass rerun $clinit.
     */
    public static void $cleanup() {
        storageFolder = null;
        maxCacheKb = 0;
        pendingAction = 0;
        $state = 0;
        $thread = null;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so any Throwable propagates unchanged. The return type lets
        // callers write "throw".
        throw (T) thrown;
    }
}
