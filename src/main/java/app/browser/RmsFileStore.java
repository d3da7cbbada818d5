/*
 * Implements FileStore over MIDP record stores: one static index, held in memory as a Vector of
 * [key, path] pairs and persisted in the FatRms store, maps each path (the part after "RMS:/") to
 * a key, and each key names a record store holding that entry's content as a single record. An
 * instance keeps a current path set by setPath or openTarget, and file operations strip "RMS:/",
 * look the path up with findEntryKey, then open the keyed store. Writes add an index entry only
 * after the content is stored. Deletes, renames and moves edit the index and save it whole, so
 * renames and moves never touch content stores.
 */
package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import runtime.CommandRouter;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// 将文件系统数据以 RMS 记录形式持久化存储。
// 使用名为 FatRms 的 RecordStore 保存条目索引（id → 路径），
// 每个目录或文件作为独立 RecordStore 存储其内容。
// id 取自当前时间毫秒值。
public final class RmsFileStore implements FileStore {

    private String path;           // 当前操作路径（以 RMS:/ 开头）
    private String folderPrefix;     // 当前路径经 Globals.getDirectory 处理并去掉 "RMS:/" 后的部分

    // 条目索引持久化在名为 FatRms 的 RecordStore 中。
    private static Vector entries; // 条目索引，存储 [id, 路径] 对
    /**
     * Only findEntryKey sets this, so delete, removeEntry and rename read it right after their own
     * lookup, before another lookup overwrites it.
     */
    private int entryIndex;        // 最近一次查找到的条目在 entries 中的索引，-1 表示未命中

    // 清空内存中的条目索引；下次使用时重新从 RMS 读取。
    public static void clearCache() {
        // $initclass runs first so class setup is done before the static index is touched; the
        // constructor and findEntryKey reload from FatRms whenever they find entries null.
        $initclass();
        if (entries != null) {
            entries.removeAllElements();
            entries = null;
        }
    }

    public RmsFileStore() {
        $initclass();
        entryIndex = -1;
        if (entries == null) loadEntries();
        // setPath or openTarget must run before file operations: with "" the substring(5) calls in
        // exists, readAll and the others throw StringIndexOutOfBoundsException.
        path = "";
        folderPrefix = "";
    }

    // 设置当前路径，并据此计算 folderPrefix。
    public final void setPath(String storePath) {
        path = storePath;
        // The first five characters are dropped, the length of "RMS:/", so storePath is expected to
        // carry that prefix.
        folderPrefix = Globals.getDirectory(path).substring(5);
    }

    public final String getName() {
        return path;
    }

    public final void closeStore() {
        return;
    }

    // 返回 FatRms 存储的可用空间。
    public final long getFreeSpace() {
        long available;
        RecordStore store;
        store = null;
        available = -1;
        try {
            // Opened without create, so when FatRms does not exist yet the exception is swallowed
            // and -1 is returned; the finally hands store, possibly still null, to
            // Globals.closeQuietly.
            store = CommandRouter.openRecordStore("FatRms", false, 18, 1);
            available = store.getSizeAvailable();
        } catch (RecordStoreException rse) {
        } finally {
            Globals.closeQuietly(store);
        }
        return available;
    }

    public final boolean create() {
        // A zero-length payload still makes writeRange store a 5-byte record (marker byte plus
        // length 0) and index the path if it is new.
        return writeBytes(new byte[0]);
    }

    // 删除当前条目；为目录时删除所有以该路径开头的条目。
    public final boolean delete(boolean showProgress) {
        boolean result;
        int i;
        boolean deleted;
        boolean matched;
        String name;
        if (entries == null) loadEntries();
        // For a directory path such as "RMS:/docs/", entryPath is "docs/" and each indexed path
        // starting with it is removed together with its store.
        String entryPath = path.substring(5);
        result = false;
        deleted = false;
        matched = false;
        i = 0;
        try {
            if (isDirectory()) {
                do {
                    name = (String) ((Object []) entries.elementAt(i))[1];
                    if (name.startsWith(entryPath)
                            && !(name = findEntryKey(name)).equals("-")) {
                        deleted = Globals.deleteRecordStore(name);
                        if (entryIndex != -1
                                && entryIndex < entries.size()) {
                            entries.removeElementAt(entryIndex);
                            entries.trimToSize();
                            i--;
                        }
                        matched = true;
                        // result ends as the outcome of the last store deletion in the loop.
                        result = deleted;
                    }
                    i++;
                } while (i < entries.size());
                // The index is written to FatRms once, after the loop, and only if some entry
                // matched.
                if (matched) saveEntries();
                return result;
            } else {
                return removeEntry(entryPath);
            }
        } catch (Throwable t) {
            // Any exception, such as elementAt(0) on an empty index, gives false.
            return false;
        }
    }

    // 删除指定记录（委托 removeEntry）。The name comes with its "RMS:/", which the index leaves out.
    public final boolean deletePath(String recordPath) {
        return removeEntry(recordPath.substring(5));
    }

    /**
     * Deletes the keyed store, then the index slot found by the lookup, saving the index at once;
     * the slot is removed even when the store deletion reports failure, and an unknown path gives
     * false with nothing changed.
     */
    private boolean removeEntry(String key) {
        boolean deleted;
        key = findEntryKey(key);
        if (!key.equals("-")) {
            deleted = Globals.deleteRecordStore(key)
                    & true;
            if (entryIndex != -1
                    && entryIndex < entries.size()) {
                entries.removeElementAt(entryIndex);
                saveEntries();
                return deleted;
            }
            return deleted;
        } else {
            return false;
        }
    }

    /**
     * 获取目录已用空间：累加各子文件 RecordStore 的大小，失败时返回 -1。
     */
    public final long getDirectorySize(boolean includeSubdirs) {
        // Returns -1 for a missing path or a file, and also when listing or a size read throws.
        long sum, total;
        sum = 0;
        total = -1;
        if (!exists() || !isDirectory())
            return total;
        // The path and prefix are saved because the loop repoints this object at each child;
        // list() is called before the first setPath so it reads the folder's own folderPrefix.
        String dir = path, prefix = folderPrefix;
        try {
            String[] names = list();
            int i, n;
            n = names.length;
            i = n;
            do {
                if (--i < 0)
                    break;
                String name = names[i];
                // setPath repoints this object at each child, named from the folder's own prefix;
                // the folder is opened again at the end.
                setPath(new StringBuffer().append("RMS:/").append(prefix).append(name).toString());
                // Names ending in '/' are subfolders and add nothing, so only files directly in
                // this folder are summed.
                if (name.charAt(name.length() - 1) != '/')
                    sum += this.getFileSize();
            } while (true);
            total = sum;
        } catch (Exception ex) {
        }
        // Runs after success and after a caught exception alike, so the object ends back on the
        // folder either way.
        setPath(dir);
        return total;
    }

    // 检查当前条目对应的 RecordStore 是否存在。
    public final boolean exists() {
        boolean exists;
        RecordStore store;
        if (entries == null) loadEntries();
        exists = false;
        store = null;
        // A path exists only if it is indexed and its keyed store opens without being created; an
        // index entry whose store is gone gives false.
        String key = path.substring(5);
        if ((key = findEntryKey(key)).equals("-"))
            return false;
        try {
            store = CommandRouter.openRecordStore(key, false, 18, 1); // not create
            exists = store != null;
        } catch (RecordStoreException rse) {
        } finally {
            Globals.closeQuietly(store);
        }
        return exists;
    }

    // 返回当前条目 RecordStore 的大小。
    public final long getFileSize() {
        if (entries == null) loadEntries();
        RecordStore store = null;
        long size = -1;
        // The result is the space the store occupies as RMS reports it, not the payload length
        // kept in the record header.
        String key = path.substring(5);
        if ((key = findEntryKey(key)).equals("-"))
            return -1;
        try {
            store = CommandRouter.openRecordStore(key, false, 18, 1); // not create
            size = store.getSize();
        } catch (RecordStoreException ex) {
        } finally {
            Globals.closeQuietly(store);
        }
        return size;
    }

    // 当前路径是否为目录。
    private boolean isDirectory() {
        // Decided from the path string alone through StringUtils.isFilePath; any path it does not
        // take as a file path counts as a directory, indexed or not.
        if (StringUtils.isFilePath(path)) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isHidden() {
        return false;
    }

    public final boolean canRead() {
        return true;
    }

    // 记录始终可写。
    public final boolean isWritable() {
        return true;
    }

    // 返回当前条目 RecordStore 的最后修改时间。
    public final long getLastModified() {
        // Same lookup, open and close pattern as getFileSize; -1 when the path is not indexed or
        // the store cannot be opened.
        if (entries == null) loadEntries();
        RecordStore store = null;
        long modified = -1;
        String key = path.substring(5);
        if ((key = findEntryKey(key)).equals("-"))
            return -1;
        try {
            store = CommandRouter.openRecordStore(key, false, 18, 1); // not create
            modified = store.getLastModified();
        } catch (RecordStoreException ex) {
        } finally {
            Globals.closeQuietly(store);
        }
        return modified;
    }

    // 列出当前目录下的直接子项（子目录名以 '/' 结尾），重复项只保留一个。
    public final String[] list() {
        if (entries == null) loadEntries();
        int n = entries.size();
        // Sized to the whole index as an upper bound, then copied down to count at the end.
        String[] result = new String[n];
        int count = 0;
        for (int i = 0; i < n; i++) {
            String name = (String) ((Object []) entries.elementAt(i))[1];
            // With folderPrefix "docs/", the entry "docs/img/a.png" yields the segment "img/", and
            // "docs/readme" yields "readme".
            if (Globals.getDirectory(name).startsWith(folderPrefix)) {
                String rel = name.substring(folderPrefix.length());
                int slash = rel.indexOf('/');
                String seg = (slash == -1) ? rel : rel.substring(0, slash + 1);
                // An entry equal to folderPrefix gives an empty segment and is skipped.
                if (seg.length() > 0) {
                    boolean dup = false;
                    if (seg != null && result.length >= 1) {
                        // The duplicate scan covers only the count slots filled so far;
                        // "docs/img/a" and "docs/img/b" both give "img/", which is kept once.
                        for (int k = count; --k >= 0; ) {
                            if (result[k] != null && seg.equals(result[k])) {
                                dup = true;
                                break;
                            }
                        }
                    }
                    if (!dup) {
                        result[count++] = seg;
                    }
                }
            }
        }
        String[] trimmed = new String[count];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }

    public final String[] listRoots() {
        return new String[]{"RMS:/"};
    }

    // 若当前路径所在目录尚无条目，则为其创建 RecordStore 并登记。
    public final boolean makeDirectory() {
        if (entries == null) loadEntries();
        boolean ok = false;
        RecordStore store = null;
        // The name indexed is Globals.getDirectory of the path without "RMS:/", the same form
        // setPath uses for folderPrefix, so list and rename match it.
        String name = Globals.getDirectory(path).substring(5);
        if (findEntryKey
                (name)
                .equals("-")) {
            String key = newKey();
            Object[] entry = new Object[2];
            entry[0] = key;
            entry[1] = name;
            try {
                store = CommandRouter.openRecordStore(key, true, 18, 1); // create
                if (store != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(out);
                    // The new store gets one record holding only marker byte 70, the marker the
                    // index record uses rather than the 80 of file contents, so readAll on it
                    // returns null.
                    dos.writeByte(70);
                    store.addRecord(out.toByteArray(), 0, out.size());
                    ok = true;
                }
            } catch (Throwable t) {
                Globals.closeQuietly(store);
                return false;
            }
            // The index entry is added only after the store holds its record; on failure the catch
            // has already returned false with the index unchanged.
            if (ok) {
                saveEntry(entry, -1);
            }
            Globals.closeQuietly(store);
        } else {
            // Already indexed: nothing is created and true is returned.
            ok = true;
        }
        return ok;
    }

    public final long getUncompressedSize() {
        return -1;
    }

    public final byte[] readAll() {
        if (entries == null) loadEntries();
        RecordStore store = null;
        byte[] bytes = null;
        // Returns null when the path is not indexed, the store has no records or the record does
        // not start with marker 80.
        String key = path.substring(5);
        if ((key = findEntryKey(key)).equals("-"))
            return null;
        try {
            store = CommandRouter.openRecordStore(key, false, 18, 1); // not create
            store.getSizeAvailable();
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Only the first record is read. writeRange keeps exactly one record in the store,
            // record 1.
            if (records.hasNextElement()) {
                byte[] record = records.nextRecord();
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                if (dis.readUnsignedByte() == 80) {
                    // Layout written by writeRange: marker byte, 4-byte big-endian length, then
                    // that many bytes; "abc" is stored as the 8 bytes 80, 0, 0, 0, 3 and the three
                    // characters.
                    bytes = new byte[dis.readInt()];
                    if (dis.read(bytes) == bytes.length) {
                        return bytes;
                    }
                }
            }
        } catch (Throwable t) {
        } finally {
            Globals.closeQuietly(store);
        }
        return bytes;
    }

    public final boolean writeBytes(byte[] data) {
        return writeRange(data, 0, data.length);
    }

    public final boolean writeRange(byte[] buf, int offset, int size) {
        if (entries == null) loadEntries();
        String entryPath, key;
        Object[] entry = null;
        int isNew = 0;
        boolean ok = false;
        entryPath = path.substring(5);
        // An unindexed path gets a fresh key from newKey, but its entry is saved only after the
        // write succeeds, so a failed write adds no index entry.
        if ((key = findEntryKey(entryPath)).equals("-")) {
            isNew = 1;
            key = newKey();
            entry = new Object[2];
            entry[0] = key;
            entry[1] = entryPath;
        }
        // 已有条目：其唯一的记录 1 被原地改写，写入失败时旧内容仍在
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeByte(80);
            dos.writeInt(size);
            // size bytes are copied from buf starting at offset; an offset or size outside buf
            // makes write throw and the method return false.
            dos.write(buf, offset, size);
            dos.flush();
            ok = Globals.storeRecord(key, out.toByteArray());
        } catch (Throwable t) {
            return false;
        }
        if (ok && isNew != 0) {
            saveEntry(entry, -1);
        }
        return ok;
    }

    // 以下方法为空操作。

    public final void setHidden(boolean flag) {
    }

    public final void setReadable(boolean flag) {
    }

    public final void setWritable(boolean flag) {
    }

    public final long getTotalSpace() {
        RecordStore store = null;
        int size = -1;
        try {
            store = CommandRouter.openRecordStore("FatRms", true, 18, 1);
            size = store.getRecordSize(1);
        } catch (Throwable t) {
        } finally {
            Globals.closeQuietly(store);
        }
        return size;
    }

    // 重命名当前条目；为目录时更新所有以该目录开头的条目路径。
    public final boolean rename(String newName) {
        String key;
        Object[] entry;
        if (entries == null) loadEntries();
        // For a directory, newName replaces the last segment of folderPrefix in every path beneath
        // it.
        if (isDirectory()) {
            if (entries == null) loadEntries();
            // The new name of a folder is given without its '/', as to the other stores.
            renameEntries(folderPrefix, newName + '/', true);
            return true;
        }
        // For a file the key stays the same and only the indexed path changes to folderPrefix plus
        // newName; with folderPrefix "docs/", renaming to "b.txt" replaces the slot at entryIndex
        // with [key, "docs/b.txt"], leaving the content store untouched.
        key = path.substring(5);
        if (!(key = findEntryKey(key)).equals("-")) {
            entry = new Object[2];
            entry[0] = key;
            entry[1] = new StringBuffer().append(folderPrefix).append(newName).toString();
            // entryIndex comes from the findEntryKey call just above; saveEntry removes that slot
            // before appending the new pair.
            saveEntry(entry, entryIndex);
            return true;
        } else {
            return false;
        }
    }

    // 将以 oldPrefix 开头的条目路径替换为新前缀；
    // inParent 为 true 时新前缀为 oldPrefix 的上级目录加 newName，否则为 newName 本身。
    private void renameEntries(String oldPrefix, String newName, boolean inParent) {
        // With inParent, oldPrefix "docs/img/" and newName "pics/" give newPrefix "docs/pics/" (up
        // to the '/' found before the trailing one), so "docs/img/a.png" becomes
        // "docs/pics/a.png"; a top-level "img/" has no earlier '/', so the prefix is newName
        // alone.
        String newPrefix = null;
        int oldLen = 0;
        if (inParent) {
            newPrefix
                    = new StringBuffer().append(((oldPrefix == null) || (oldPrefix.length() < 1)) ? ""
                            : oldPrefix.substring(0, oldPrefix.lastIndexOf('/', oldPrefix.length() - 2) + 1))
                    .append(newName).toString();
            oldLen = oldPrefix.length();
        }
        Vector newEntries = new Vector(0);
        StringBuffer sb = new StringBuffer(0);
        int i = entries.size();
        // Walks the index from the end into a new Vector, leaving the old one as it was until the
        // replacement is assigned; each key is fetched again by path through findEntryKey, which
        // also moves entryIndex, and paths outside oldPrefix are copied unchanged.
        while (--i >= 0) {
            String name = (String) ((Object []) entries.elementAt(i))[1];
            String key = findEntryKey(name);
            if (name.startsWith(oldPrefix)) {
                sb.setLength(0);
                if (inParent) {
                    name = sb.append(newPrefix).append(name.substring(oldLen)).toString();
                } else {
                    name = sb.append(newName).append(name.substring(oldPrefix.length())).toString();
                }
            }
            Object[] entry = new Object[2];
            entry[0] = key;
            entry[1] = name;
            newEntries.addElement(entry);
        }
        // The rebuilt Vector goes through Globals.sortByPath, then replaces the index before the
        // whole index is saved.
        Globals.sortByPath(newEntries, 0, newEntries.size());
        entries = newEntries;
        saveEntries();
    }

    /**
     * A move only rewrites index paths through renameEntries with inParent false: oldPath
     * "RMS:/a/" and newPath "RMS:/b/" turn "a/x" into "b/x"; no store contents are read or copied.
     */
    public final int transfer(String oldPath, String newPath, boolean move) {
        // A copy (move false) is not supported: nothing is done and 0 is returned.
        if (!move)
            return 0;
        if (entries == null) loadEntries();
        renameEntries(oldPath.substring(5), newPath.substring(5), false);
        return 1;
    }

    // The id of a new store: the time in ms, but never one given before (two files in one ms).
    private static long lastKey;

    /**
     * Three calls within millisecond 5000 give "5000", "5001", "5002"; lastKey is static and
     * $cleanup does not reset it, so keys keep increasing across instances.
     */
    private static String newKey() {
        lastKey = Math.max(System.currentTimeMillis(), lastKey + 1);
        return String.valueOf(lastKey);
    }

    /**
     * With index other than -1 the pair replaces that slot, removed first, so the index must come
     * from a fresh lookup; the pair is appended, the Vector goes through Globals.sortByPath and
     * the whole index is written to FatRms.
     */
    private static void saveEntry(Object[] entry, int index) {
        if (index != -1) {
            entries.removeElementAt(index);
        }
        entries.addElement(entry);
        Globals.sortByPath(entries, 0, entries.size());
        saveEntries();
    }

    public final InputStream openInputStream() {
        InputStream in = null;
        // When readAll returns null the ByteArrayInputStream constructor throws
        // NullPointerException, which is caught, so a missing or unreadable file gives null rather
        // than an empty stream.
        try {
            in = new ByteArrayInputStream(readAll());
        } catch (Exception ex) {
        }
        return in;
    }

    // As the other stores: the content, inflated when it is gzip data.
    public final InputStream openInflatedStream() {
        // The size handed to SizedInputStream comes from getUncompressedSize, which here is always
        // -1.
        InputStream in = null;
        try {
            in = new SizedInputStream(openInputStream(), (int) getUncompressedSize());
        } catch (Exception ex) {
        }
        return in;
    }

    public final OutputStream openOutput(long position) {
        OutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
        } catch (Throwable t) {
        } finally {
        }
        return out;
    }

    /**
     * The index is replaced by an empty Vector before reading, so a missing FatRms, a first byte
     * other than 70 or a read error leaves it empty or partly filled; pairs are read as key then
     * path, held as String[2], which the Object[] casts elsewhere accept.
     */
    private static void loadEntries() {
        RecordStore store;
        store = null;
        entries = new Vector();

        // 从 FatRms 读取条目索引
        try {
            store = CommandRouter.openRecordStore("FatRms", false, 18, 1);
            store.getSizeAvailable();
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                byte[] record = records.nextRecord();
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                if (dis.readUnsignedByte() == 70) {
                    int count = dis.readInt();
                    for (int i = 0; i < count; i++) {
                        String[] pair = new String[2];
                        pair[0] = dis.readUTF();
                        pair[1] = dis.readUTF();
                        entries.addElement(pair);
                    }
                }
            }
        } catch (Throwable ex) {
        } finally {
            Globals.closeQuietly(store);
        }
    }

    /**
     * Record layout: marker byte 70, 4-byte count, then each pair's key and path as writeUTF
     * strings; one pair ["1000", "docs/"] takes 1 + 4 + (2 + 4) + (2 + 5) = 18 bytes.
     */
    private static void saveEntries() {
        if (entries != null) {
            // The store holds exactly one record, the one loadEntries reads first; it is rewritten
            // in place, so a failed write leaves the index as it was.
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(out);
                dos.writeByte(70);
                int total = entries.size();
                dos.writeInt(total);
                for (int i = 0; i < total; i++) {
                    Object[] entry = (Object[]) entries.elementAt(i);
                    // Values pass through Globals.nonNull on save but are read back unchanged
                    // on load.
                    dos.writeUTF(Globals.nonNull((String) entry[0]));
                    dos.writeUTF(Globals.nonNull((String) entry[1]));
                }
                Globals.storeRecord("FatRms", out.toByteArray());
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Linear search from the end for an exact path match; returns the sentinel "-" that callers
     * compare against when nothing matches, and sets entryIndex to the matched slot or -1, so with
     * duplicate paths the highest slot wins.
     */
    private String findEntryKey(String path) {
        if (entries == null) loadEntries();
        String key;
        key = "-";
        int j = entryIndex = -1;
        if (entries != null) {
            j = entries.size();
            while (--j >= 0) {
                Object[] entry = (Object[]) entries.elementAt(j);
                if (((String) entry[1]).equals(path)) {
                    entryIndex = j;
                    key = (String) entry[0];
                    break;
                }
            }
        }
        return key;
    }

    /**
     * Only repoints this object; nothing is checked or opened before true is returned.
     */
    public final boolean openTarget(String newPath) {
        setPath(newPath);
        return true;
    }

    public final boolean targetExists() {
        return exists();
    }

    public final void deleteTarget() {
        // Delegates to delete, which deletes the current entry and, for a directory, every
        // entry beneath it.
        delete(false);
    }

    public final void createTarget() {
        create();
    }

    public final long getTargetSize() {
        return getFileSize();
    }

    public final long getTargetFreeSpace() {
        return getFreeSpace();
    }

    public final OutputStream openTargetOutput(long position) {
        return null;
    }

    public final void closeTarget() {
    }

    /**
     * One-time class setup guarded by $state: 2 means done and 1 means in progress. A call returns
     * at once when done or when made from the thread already running it, other threads wait on the
     * class monitor while state is 1, and state 3 makes the call throw.
     */
    public static void $initclass() {
        try {
            if ($state == 2) {
                return;
            }
            if ($thread == Thread.currentThread()) {
                return;
            }
            Class cls = Class.forName("app.browser.RmsFileStore");
            synchronized (cls) {
                while ($state == 1) {
                    try {
                        cls.wait();
                    } catch (InterruptedException e) {}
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
            if ($state == 3) {
                synchronized (cls) {
                    $thread = null;
                    cls.notifyAll();
                }
                throw new RuntimeException();
            }
            // State 2 is published and waiters are woken under the same monitor they wait on,
            // before CommandRouter.classInitialized is told.
            synchronized (cls) {
                $state = 2;
                cls.notifyAll();
            }
            CommandRouter.classInitialized(43, 18, 1);
            $thread = null;
        } catch (Throwable undeclared$) {
            // Checked exceptions, such as a ClassNotFoundException from Class.forName, pass
            // through rethrow$ unchanged.
            throw rethrow$(undeclared$);
        }
    }

    public static int $state = 0;
    public static Thread $thread;

    /**
     * Drops the static index and resets the init state, so the next $initclass runs setup again
     * and the next use reloads the index from FatRms.
     */
    public static void $cleanup() {
        entries = null;
        $state = 0;
        $thread = null;
    }

    /**
     * Throws the given Throwable as the unchecked type T, so checked exceptions escape without a
     * throws clause; the RuntimeException return type only lets callers write throw rethrow$(t).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
