package app.browser;
import runtime.CommandRouter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Output stream that lays the parsed page out into a compact line map
 * and keeps the anchors, collapsible ranges and attributes of the page.
 */
public final class PageWriter extends OutputStream implements Runnable  {

    public int cursor;
    public int bytesRead;
    public int bytesWritten;
    public boolean connected2;
    public boolean changed;
    public boolean ready2;
    public boolean aborted3;
    public static boolean debugMode;
    /**
     * When set, block lengths in the map take two bytes instead of four.
     */
    public boolean verbose;
    public static boolean verbose2;
    /**
     *  The interface for the current screen.
     */
    private BrowserCanvas session;
    public PageOwner session2;
    private static HttpConnection sharedConnection;
    private static DataInputStream input;
    private DataOutputStream output;
    /**
     * Total height of the laid out lines.
     */
    public int bufferLength;
    /**
     * Coded map.
     */
    public byte[] data;
    /**
     * Where, in the compressed map (data), the various lines start.
     */
    public int[] offsets;
    /**
     * Height of every line.
     */
    public short[] flags2;
    /**
     * X offset of every line: 0 when left aligned, half the free width
     * when centred, the whole free width when right aligned.
     */
    public short[] lineOffsets;
    /**
     * For every line, the y position at which the line ends.
     */
    public int[] cumulative;
    /**
     * Expanded state of every collapsible range.
     */
    private boolean[] flagsSet;
    /**
     * First line of every collapsible range.
     */
    public int[] breaks;
    /**
     * Last line of every collapsible range.
     */
    private int[] flags3;
    private int pageCount;
    /**
     * Index of the current line.
     */
    public short selectedIndex;
    private ByteArrayOutputStream buffer2;
    /**
     * The images map through this array.
     */
    public Image[] images;
    private int[] bufferInts;
    public FontStyle[] sprites;
    /**
     * Pending style written by flushStyle, or -1 for none.
     */
    private int lastFrame2;
    private FontStyle currentCell;
    private boolean flushed;
    private short lastKey;
    private int cursorX;
    private int alignment;
    /**
     * Count of recorded anchors, which is also the next free slot in widths.
     */
    private short checksum;
    private String[] names;
    private short[] codes;
    public int[] widths;
    public int[] buffer4;
    public short[] elementWidths;
    public short[] anchorIds;
    public FormField[] items;
    private byte[] scratch;
    public boolean flushed2;
    private short anchorIndex;
    public int frameCount;
    public boolean hasError;
    public int clientLevel;
    public String lastMessage;
    public boolean caseFold;
    /**
     * Line width used for wrapping and alignment.
     */
    private int baseLine;
    public int longestLine;
    private int mode;
    /**
     * Count of leading anchors that nextAnchor skips when skipEarly is set.
     */
    private byte encoding;
    /**
     * NUL separated name=value pairs.
     */
    private String attributes;
    public static boolean isNetworkError;
    private boolean finished;
    public static boolean pending;
    public static boolean busy;
    public static int cacheKey;
    public static String defaultUrl;
    public static String[] cachedNames;
    public static int initState;
    public static Thread initThread;

    /**
     * Copies the length prefixed block stored after the named entry
     * at the given index, or returns null if it is missing or broken.
     */
    public final byte[] getResourceBytes(int index) {
        if (index >= 0 && index < bufferInts.length) {
            try {
                // The entry's name length is read 8 bytes past its start, and the block length
                // follows the name. For an entry at 100 with a 5-byte name, the block length sits
                // at 115 and the data starts at 119, or at 117 when verbose.
                short nameLength = Globals.readShort(data, bufferInts[index] + 1 + 7);
                int length;
                if (!verbose) {
                    length = Globals.readInt(data, bufferInts[index] + 1 + 7 + 2 + nameLength);
                } else {
                    length = Globals.readShort(data, bufferInts[index] + 1 + 7 + 2 + nameLength);
                }
                int lengthSize = 4;
                if (verbose) {
                    lengthSize = 2;
                }
                int start;
                // Rejects a negative start, an empty or negative length, and any block that would
                // run to or past the end of the map.
                if ((start = bufferInts[index] + 1 + 7 + 2 + nameLength + lengthSize) < 0 || length < 1 || start + length >= data.length) {
                    return null;
                }
                byte[] bytes = new byte[length];
                System.arraycopy(data, start, bytes, 0, length);
                return bytes;
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Records an anchor at the given map position on the current line.
     */
    private void addAnchor(int position) {
        // The four anchor arrays grow together, 10 slots at a time, so one index stays valid in
        // all of them.
        if (checksum >= widths.length) {
            widths = Globals.resizeInts(widths, widths.length + 10);
            elementWidths = Globals.resizeShorts(elementWidths, elementWidths.length + 10);
            anchorIds = Globals.resizeShorts(anchorIds, anchorIds.length + 10);
            buffer4 = Globals.resizeInts(buffer4, buffer4.length + 10);
        }
        widths[checksum] = position;
        // elementWidths and anchorIds both hold the line on which the anchor was recorded.
        elementWidths[checksum] = selectedIndex;
        anchorIds[checksum] = selectedIndex;
        anchorIndex = checksum;
        checksum++;
    }

    /**
     * Writes text into the map, wrapping it at the line width.
     */
    private void writeText(char code, char[] chars, int offset, int length, boolean styled, boolean raw) throws IOException {
        // A leading space is dropped only at the start of a line. Raw text keeps every character.
        if (cursorX == 0 && chars[offset] == ' ' && !raw) {
            offset++;
            length--;
        }
        // Holds the negative starting x, so that startX + cursorX below is the width this piece
        // advanced.
        int startX = -cursorX;
        int fitted;
        fit: {
            if (raw) {
                fitted = length;
            } else {
                int pos = offset;
                int remaining = length;
                if (cursorX <= baseLine) {
                    while (remaining > 0) {
                        int wordLength;
                        // A word runs up to and including the next hyphen, or the next space
                        // unless that space is the last character.
                        for (wordLength = chars[pos] != ' ' ? 0 : 1; wordLength < remaining; wordLength++) {
                            if (chars[pos + wordLength] == '-' || chars[pos + wordLength] == ' ' && wordLength < remaining - 1) {
                                wordLength++;
                                break;
                            }
                        }
                        int wordWidth = textWidth(chars, pos, wordLength);
                        cursorX += wordWidth;
                        if (cursorX > baseLine) {
                            // The word alone overflows an empty line, so it is cut by characters
                            // instead of moved down.
                            if (cursorX == wordWidth) {
                                // A single word wider than the line: split it by characters.
                                cursorX -= wordWidth;
                                // Estimate: 20 chars, 250 wide, line width 100 gives 100*100/250 =
                                // 40, so 20*40/100 = 8 chars. The loops below then adjust the
                                // count one character at a time.
                                int count = wordLength * (baseLine * 100 / wordWidth) / 100;
                                int width;
                                if ((width = textWidth(chars, pos, count)) < cursorX) {
                                    while (true) {
                                        count++;
                                        if (width >= baseLine) {
                                            break;
                                        }
                                        width += textWidth(chars, pos + count - 1, 1);
                                    }
                                } else {
                                    while (true) {
                                        count--;
                                        if (width < baseLine) {
                                            break;
                                        }
                                        width -= textWidth(chars, pos + count + 1, 1);
                                    }
                                }
                                cursorX += width;
                                fitted = count - 1;
                                break fit;
                            }
                            cursorX -= wordWidth;
                            // Only the words before the overflowing one are written. A result of 0
                            // forces a line break and a retry.
                            fitted = length - remaining;
                            break fit;
                        }
                        remaining -= wordLength;
                        pos += wordLength;
                    }
                    fitted = length;
                } else {
                    // The line is already past its width, so nothing fits until a new line starts.
                    fitted = 0;
                }
            }
        }
        int width = startX + cursorX;
        if (fitted == 0) {
            if (!raw) {
                newLine();
            }
        } else {
            if (currentCell != null && currentCell.font != null) {
                raiseLineHeight(Globals.fontHeight(currentCell.font, caseFold));
                alignment = currentCell.align;
            }
            if (styled) {
                flushStyle();
            }
            // Raw text is written under a fixed tag rather than the caller's code.
            output.write(raw ? 85 : code);
            int size = Globals.encodeChars(chars, offset, raw ? length : fitted, scratch, 3, false);
            // Record layout after the tag: one byte of width capped at 255, a two-byte encoded
            // size, then the encoded chars from offset 3.
            scratch[0] = (byte) Globals.min(width, 255);
            Globals.putShort((short) size, scratch, 1);
            output.write(scratch, 0, size + 3);
            offset += fitted;
        }
        if (fitted < length) {
            // The rest goes on with styled false. A break inside the retry calls newLine, which
            // writes the style again for the new line.
            writeText(code, chars, offset, length - fitted, false, raw);
        }
    }

    private int textWidth(char[] chars, int offset, int length) {
        // With no font every width is 0, so all text fits on the current line.
        if (currentCell == null) {
            return 0;
        }
        if (currentCell.font == null) {
            return 0;
        }
        return Globals.charsWidth(currentCell.font, chars, offset, length, caseFold);
    }

    /**
     * Writes the pending style change once per line.
     */
    private void flushStyle() throws IOException {
        // lastFrame2 of -1 means no style. flushed limits the style to one write per line and is
        // cleared in newLine.
        if (lastFrame2 != -1 && !flushed) {
            // Values up to 255 take one byte after their tag; larger ones take a short.
            if (lastFrame2 <= 255) {
                output.write(89);
                output.writeByte(lastFrame2);
            } else {
                output.write(121);
                output.writeShort(lastFrame2);
            }
            flushed = true;
        }
    }

    private void raiseLineHeight(int height) {
        // Line height only grows, so the tallest font used on a line sets it.
        if (flags2[selectedIndex] < height) {
            flags2[selectedIndex] = (short) height;
        }
    }

    /**
     * Closes the current line and starts a new one.
     */
    private void newLine() throws IOException {
        // An empty line is never closed, so repeated breaks add no blank lines.
        if (cursorX == 0) {
            return;
        }
        if (cursorX > longestLine) {
            longestLine = cursorX;
        }
        flushed = false;
        // The arrays grow while one slot is still free, because offsets[selectedIndex + 1] is
        // written after the increment below.
        if (selectedIndex == flags2.length - 1) {
            flags2 = Globals.resizeShorts(flags2, selectedIndex + 10);
            lineOffsets = Globals.resizeShorts(lineOffsets, selectedIndex + 10);
            offsets = Globals.resizeInts(offsets, selectedIndex + 10);
            cumulative = Globals.resizeInts(cumulative, selectedIndex + 10);
        }
        // mode is added once to the height of every closed line.
        flags2[selectedIndex] += mode;
        switch (alignment) {
            case 0:
                lineOffsets[selectedIndex] = 0;
                break;
            case 1:
                // Line width 200 and text width 150 give 25 when centred; 327 gives 50 when right
                // aligned.
                lineOffsets[selectedIndex] = (short) (baseLine - cursorX >> 1);
                break;
            case 2:
                lineOffsets[selectedIndex] = (short) (baseLine - cursorX);
                break;
            // Any other alignment leaves the line's earlier offset as it is.
            default:
                break;
        }
        selectedIndex++;
        // The new line starts at the current size of buffer2, and lineIndexOf searches these
        // values.
        offsets[selectedIndex] = buffer2.size();
        cursorX = 0;
        flushStyle();
        if (output != null) {
            output.write(68);
            output.writeShort(lastKey);
        }
    }

    /**
     * Finds the line shown at the given position, or -1.
     */
    public final int lineAtPosition(int position) {
        int y = Globals.toPageY(position);
        int top = 0;
        for (int line = 0; line <= selectedIndex; line++) {
            int bottom = cumulative[line];
            // Both ends are inclusive, so a y on a boundary belongs to the upper line.
            if (y >= top && y <= bottom) {
                return line;
            }
            top = bottom;
        }
        return -1;
    }

    /**
     * Finds the first visible anchor after the given map position, or -1.
     */
    public final int nextAnchor(int position, boolean wrap, boolean skipEarly) {
        if (buffer4 == null) {
            return -1;
        }
        for (int index = 0; index < checksum; index++) {
            int anchor;
            // widths is kept in map order, so the first match is the nearest. skipEarly skips the
            // first encoding anchors. Anchors inside collapsed ranges are passed over.
            if ((anchor = widths[index]) > position && (!skipEarly || index >= encoding) && isRangeVisible(lineIndexOf(anchor))) {
                return anchor;
            }
        }
        if (wrap) {
            // The wrap search runs once from the top with wrap off, so it cannot recurse again.
            return nextAnchor(0, false, skipEarly);
        }
        return -1;
    }

    public final int anchorIndexOf(int position) {
        if (data != null && position >= 0 && position <= data.length) {
            // widths is searched as a sorted list of the first checksum entries. position may
            // equal data.length.
            return Globals.searchSorted(widths, checksum, position);
        }
        return -1;
    }

    /**
     * Finds the last visible anchor before the given map position, or -1.
     */
    public final int previousAnchor(int position, boolean wrap) {
        int index = this.checksum;
        while (--index >= 0) {
            int anchor;
            if ((anchor = widths[index]) < position && isRangeVisible(lineIndexOf(anchor))) {
                return anchor;
            }
        }
        if (wrap && data != null) {
            // The wrap search runs once from the end with wrap off.
            return previousAnchor(data.length, false);
        }
        return -1;
    }

    /**
     * Decodes the text stored at a text element, or returns null.
     */
    public final String getString(int address) {
        if (this.data != null && address >= 0 && address < this.data.length && (this.data[address] == 76 || this.data[address] == 87
                || this.data[address] == 94 || this.data[address] == 80 || this.data[address] == 109 || this.data[address] == 90)) {
            // Globals.charBuffer is shared, so decoding holds this object's lock.
            synchronized (this) {
                try {
                    Globals.$initclass();
                    char[] chars = Globals.charBuffer;
                    byte[] bytes = this.data;
                    // Two-byte length at address + 1, encoded text from address + 3.
                    short length = Globals.readShort(this.data, address + 1);
                    Globals.$initclass();
                    return new String(chars, 0, Globals.decodeChars(bytes, address + 3, length, Globals.charBuffer, 0));
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Reads the string values of the text element at the given address.
     *
     * @param address the element's position in the map.
     * @return the strings found, or <i>null</i> for other elements or any error.
     */
    public final String[] getStrings(int address) {
        if (address >= 0 && address < data.length) {
            if (data[address] == 76 ||
                    data[address] == 87 ||
                    data[address] == 94 ||
                    data[address] == 80 ||
                    data[address] == 109 ||
                    data[address] == 90) {
                synchronized(this) {
                    try {
                        return (String[])
                                Globals.readElement
                                (address,
                                 this,
                                 false,
                                 512,
                                 null,
                                 false,
                                 false, false).firstElement();
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }
    /**
     *
     * Looks up a name in the page's codes table.
     *
     * @param elementName the entry name.
     * @return the code, or -1 if not found.
     */
    public final int indexOfName(final String elementName) {
        if (elementName != null) {
            if (elementName.length() > 0 && names != null && codes != null) {
                int i = 0;
                for (; i < names.length; ++i) {
                    // Returns the first match. names and codes are parallel arrays.
                    if (names[i].equals(elementName)) {
                        return codes[i];
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Searches the element at the given address and jumps to the line
     * holding the position found.
     *
     * @return true if a line was jumped to.
     */
    private boolean loadElement(final String disposition, int i, final boolean caption, boolean disperse) {
        if (disposition != null && disposition.length() > 0 && i >= 0 && i < data.length) {
            try {
                Object result;
                // When caption is false, the disposition is escaped before the search.
                if ((result = Globals.readElement(i, this, true, 512, caption ? disposition : Globals.escape(disposition), caption, disperse, false).firstElement()) instanceof String) {
                    int position = Globals.parseInt((String) result, 0);
                    for (int line = 0; line < offsets.length - 1; line++) {
                        // A line matches when its start equals the position, or when the position
                        // lies between its neighbours' starts.
                        if (offsets[line] == position || (offsets[line > 1 ? line - 1 : 0] < position
                                && offsets[line < offsets.length - 2 ? line + 1 : offsets.length - 1] > position)) {
                            i = line;
                            break;
                        }
                    }
                    if (i > 0) {
                        session2.goToLine(i);
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            } finally {
                // Runs on every path, including success and exceptions, so the busy state is
                // always cleared.
                Globals.loader.setBusy(false, this.session2);
            }
        }
        return false;
    }

    public final int getByte(int index) {
        if (data != null && index >= 0 && index < data.length) {
            // Bytes come back sign-extended, from -128 to 127.
            return (data[index]);
        }
        return -1;
    }

    /**
     *
     * Finds the line whose map data holds the given offset.
     *
     * @param wordIndex offset in the map.
     * @return a valid line index.
     *
     */
    public final int lineIndexOf(int wordIndex) {
        int min = 0;
        int max = selectedIndex;
        // Binary search over line starts 0..selectedIndex. The result always stays in that range,
        // and with selectedIndex 0 it is 0.
        for (int k = (min + max) >> 1; max - min > 1; k = (min + max) >> 1) {
            if (offsets[k] < wordIndex) {
                min = k;
            } else {
                max = k;
            }
        }
        // An offset equal to a line start resolves to min, not max.
        return (offsets[max] < wordIndex)
                ? max
                : min;
    }
    /**
     *
     * Appends a name=value pair to the attribute list.
     *
     */
    private void appendAttribute(final String name, final String value) {
        if (name != null && value != null && value.length() != 0) {
            // The whole list is rebuilt on each call. Pairs are NUL separated, and empty or null
            // values are never added.
            StringBuffer attrib = new StringBuffer(0);
            if (attributes != null) {
                attrib.append(attributes).append((char) 0);
            }
            attributes = attrib.append(name).append("=").append(value).toString();
        }
    }

    /**
     *
     * Appends a key=value pair to the attribute list.
     *
     */
    private void appendCharAttribute(final char key, final String value) {
        if (value != null && value.length() != 0) {
            StringBuffer attrib = new StringBuffer(0);
            if (attributes != null) {
                attrib.append(attributes).append((char) 0);
            }
            attributes = attrib.append(key).append("=").append(value).toString();
        }
    }

    /**
     *
     * Appends a name=value pair after encoding the value.
     *
     */
    private void appendEncoded(final String name, final String value) {
        String v = Globals.encodeValue(value);
        if (v != null && v.length() != 0) {
            appendAttribute(name, v);
        }
    }

    /**
     *
     * Appends a key=value pair after encoding the value.
     *
     */
    private void appendEncodedChar(final char key, final String value) {
        String v = Globals.encodeValue(value);
        if (v != null && v.length() != 0) {
            appendCharAttribute(key, v);
        }
    }

    /**
     * Bytes written through the stream interface are discarded.
     */
    public final void write(int c) {
    }

    /**
     * Finds the collapsible range holding the given line, or -1.
     */
    private int findRange(int idx) {
        for (int i = 0; i < pageCount; i++) {
            // Bounds are inclusive, and the first matching range wins.
            if (idx >= breaks[i] && idx <= flags3[i]) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isRangeVisible(int lineIdx) {
        int idx = findRange(lineIdx);
        if (idx == -1) {
            // Lines outside any range are always visible.
            return true;
        }
        return flagsSet[idx];
    }
    /**
     *
     * Expands or collapses the range holding the given line.
     *
     * @param catcher <i>true</i> for expanded, <i>false</i> for collapsed.
     */
    public final void setRangeVisible(int lineIdx, boolean catcher) {
        int idx = findRange(lineIdx);
        if (idx == -1) {
            return;
        }
        if (flagsSet[idx] == catcher) {
            return;
        }
        flagsSet[idx] = catcher;
        // Shift the end positions of all lines down to the last one.
        int end = flags3[idx];
        int count = 0;
        // Example: range lines 2..4 with heights 10, 12, 8 collapsing. Lines 2, 3 and 4 lose 10,
        // 22 and 30, and every later line loses 30, so the collapsed lines take no height.
        for (int i = breaks[idx]; i <= selectedIndex; i++) {
            if (i <= end) {
                count +=
                        catcher
                        ? flags2[i]
                        : -flags2[i];
            }
            cumulative[i] += count;
        }
        bufferLength = cumulative[selectedIndex];
        // If the whole page now fits in the view, the scroll goes back to the top.
        if (bufferLength <= session2.viewHeight) {
            session2.scrollY = 0;
        }
        session.repaint();
    }

    public final boolean isFinished() {
        return finished;
    }

    public static void initStatics() {
        verbose2 = false;
        sharedConnection = null;
        input = null;
        cachedNames = null;
    }

    /**
     * Runs the static initialisation once, waiting while another thread runs it.
     */
    public static void $initclass() {
        try {
            // States: 0 not run, 1 running, 2 done, 3 failed.
            if (initState == 2) {
                return;
            }
            // The thread running the initialisation returns at once, so a call made from inside it
            // does not wait on itself.
            if (initThread == Thread.currentThread()) {
                return;
            }
            Class cls = Class.forName("app.browser.PageWriter");
            synchronized (cls) {
                // Other threads wait on the class monitor until the running thread sets 2 or 3 and
                // notifies.
                while (initState == 1) {
                    try {
                        cls.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (initState == 2) {
                return;
            }
            if (initState == 3) {
                // A failed initialisation is never retried. Only resetStatics, which sets
                // initState to 0, allows another run.
                throw new Exception();
            }
            initState = 1;
            initThread = Thread.currentThread();
            try {
                initStatics();
            } catch (Exception ex) {
                initState = 3;
                ex.printStackTrace();
            }
            if (initState == 3) {
                // Waiters are woken on failure too, and then see state 3.
                synchronized (cls) {
                    initThread = null;
                    cls.notifyAll();
                }
                throw new RuntimeException();
            }
            synchronized (cls) {
                initState = 2;
                cls.notifyAll();
            }
            CommandRouter.classInitialized(0x26, 0x12, 1);
            initThread = null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    /**
     * Reset static fields.
     */
    public static void resetStatics() {
        debugMode = false;
        verbose2 = false;
        sharedConnection = null;
        input = null;
        isNetworkError = false;
        pending = false;
        busy = false;
        cacheKey = 0;
        defaultUrl = null;
        cachedNames = null;
        // Returning to state 0 makes the next $initclass run the initialisation again.
        initState = 0;
        initThread = null;
    }

    /**
     * Throws any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets checked throwables pass without a throws clause. The return
        // type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
