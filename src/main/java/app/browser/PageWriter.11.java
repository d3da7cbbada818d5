package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.lcdui.Image;

// Writes a downloaded page into its buffers. This part covers page buffer setup, style
// initialisation, status updates and waiting for free memory.
public final class PageWriter extends OutputStream implements Runnable {
    public ByteArrayOutputStream buffer;
    private DataOutputStream output;
    private BrowserCanvas session;
    public PageOwner session2;
    private InflateStream cacheEntry;

    public int bufferLength;
    public byte[] data;
    public int[] cumulative;
    private short checksum;

    public short[] commandIds;
    public short[] flags2;
    public int[] offsets;

    private boolean[] flagsSet;

    public int[] widths;
    public int[] buffer4;
    public short[] elementWidths;
    public short[] anchorIds;

    private ByteArrayOutputStream buffer2;
    private int[] bufferInts;
    private int imageCount;

    public Image[] images;

    private String[] names;
    private short[] codes;
    public FormField[] items;

    public FontStyle[] sprites;
    private FontStyle currentStyle;
    private int cursor2;
    private int cursor;
    private short lastKey;

    private byte[] scratch;
    public Object[] args;
    private int counter;
    private long startTime;

    public boolean imageMode;
    public boolean ready2;
    public boolean finished;
    public boolean done;
    public String label;
    public int frameCount;
    private int lastFrame;

    public int[] breaks;
    private int[] flags3;
    private int pageCount;
    public short selectedIndex;
    public String basePath;
    public int bytesRead;
    public int colorDepth;
    private byte encoding;
    private int offset;

    public int hourOffset;
    public int bytesSent;

    // Unless writing in bulk, pauses every 1024 bytes so progress can be shown and the write aborted
    private boolean writeChunk(DataOutputStream output, byte[] bytes, boolean bulk) throws IOException {
        // Null or empty input writes nothing and returns false, the same result as an aborted
        // write.
        if ((bytes == null) || (bytes.length == 0)) {
            return false;
        }
        hourOffset = bytes.length;

        if (bulk) {
            bytesSent = hourOffset;
            session.updateProgress();
            output.write(bytes);
        } else {
            for (int i = 0; i < hourOffset; i++) {
                output.writeByte(bytes[i]);
                bytesSent = i;

                // This is also true for i == 0, so the first byte already triggers a progress
                // update, pause and abort check. 10240 bytes give ten 30 ms pauses.
                if (i % 1024 == 0) {
                    session.updateProgress();

                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException ie) {
                    }

                    if (isAborted()) {
                        // An aborted write is not added to the byte totals, and hourOffset and
                        // bytesSent keep their last values.
                        return false;
                    }
                }
            }
        }
        AppState.initClass();
        AppState.sessionBytes = AppState.sessionBytes + hourOffset;
        AppState.initClass();
        AppState.totalBytes = AppState.totalBytes + hourOffset;
        // Both fields go back to -1 only after the bytes are counted, just before the final
        // progress update.
        hourOffset = -1;
        bytesSent = -1;
        session.updateProgress();
        return true;
    }

    public final void setStatus(int n) {
        // Statuses 1 and 10 are applied even in image mode or after the page is done. Other
        // statuses are applied only while neither holds.
        if ((!imageMode && !done) || n == 1 || n == 10) {
            if (getUrl() != null) {
                String rq = getUrl();
                AppState.initClass();

                // Any of statuses 10, 8, 6 or 9 on the home URL clears the pending home flag.
                if (rq.equals(AppState.homeUrl) &&
                        (n == 10 || n == 8 || n == 6 || n == 9)) {
                    AppState.initClass();
                    AppState.homePending = false;
                }
            }
            colorDepth = n;

            if (session2 != null) {
                session2.onStatusChanged(this);
            }
        }
    }

    private void finish() {
        int offset = 0;

        // Running total of commandIds over visible ranges only, up to and including selectedIndex,
        // which must be below commandCount. Example: commandIds {3, 5, 2} with range 1 hidden
        // gives cumulative {3, 3, 5} and bufferLength 5 when selectedIndex is 2.
        for (int i = 0; i <= selectedIndex; i++) {
            if (isRangeVisible(i)) {
                offset += commandIds[i];
            }
            cumulative[i] = offset;
        }
        bufferLength = cumulative[selectedIndex];
        data = buffer2.toByteArray();

        if (session2 != null) {
            // Mode 1 starts at frameCount. Mode 2, set by setTag for a '#' reference, starts at
            // lastFrame.
            if (session2.mode == 1) {
                session2.startOffset = frameCount;
            } else if (session2.mode == 2) {
                session2.startOffset = lastFrame;
            }
        }

        if (session != null) {
            session.onPageReady(session2);
        }
        // startTime is taken after the canvas has been told the page is ready.
        startTime = System.currentTimeMillis();
    }

    public final int getHeight2(int id) {
        // Ids from 0 to checksum inclusive are looked up, and any other id gives -1.
        return ((id <= checksum) && (id >= 0)) ? anchorIds[id] : -1;
    }

    public final int getWidth(int id) {
        return ((id <= checksum) && (id >= 0)) ? elementWidths[id] : -1;
    }

    private void initHeader(Form2 wsobj) {
        wsobj.kind = 'V';
        wsobj.active = false;
        writeCommand(wsobj);
    }

    public final void setTag(String s) {
        if (s == null) {
            return;
        }

        if (AppState.startsWith(s, '#')) {
            // "#top" becomes basePath "top". Strings without a leading '#' are ignored.
            basePath = s.substring(1);

            if (session2 != null) {
                session2.mode = 2;
            }
        }
    }

    public final void reset() {
        // widths, flags2, breaks, sprites and data stay referenced after this.
        buffer2 = null;
        output = null;
        buffer4 = null;
        elementWidths = null;
        anchorIds = null;
        names = null;
        codes = null;
        items = null;
        images = null;
        bufferInts = null;
        offsets = null;
        commandIds = null;
        cumulative = null;
        flagsSet = null;
        buffer = null;
        AppState.collectGarbage();
    }

    private boolean init(Form2 wsobj) {
        if (wsobj == null) {
            return false;
        }

        if ((wsobj.dataSize < 0) || (wsobj.elementCount < 0) ||
                (wsobj.fieldCount < 0) || (wsobj.imageCount < 0) ||
                (wsobj.nameCount < 0) || (wsobj.commandCount < 0) ||
                (wsobj.pageCount < 0) || (wsobj.styleCount < 0)) {
            return false;
        }

        try {
            int nitems = wsobj.elementCount + wsobj.fieldCount;

            // Each count is already known to be non-negative, so a negative sum means the int
            // addition overflowed.
            if (nitems < 0) {
                return false;
            }
            buffer2 = new ByteArrayOutputStream(wsobj.dataSize);
            output = new DataOutputStream(buffer2);
            widths = new int[nitems];
            buffer4 = new int[nitems];
            elementWidths = new short[nitems];
            anchorIds = new short[nitems];
            encoding = wsobj.encoding;
            items = new FormField[wsobj.fieldCount];
            imageCount = wsobj.imageCount;
            AppState.initClass();

            // images stays null when images are disabled, while bufferInts is always allocated.
            if (AppState.imagesEnabled) {
                images = new Image[imageCount];
            }
            bufferInts = new int[imageCount];
            names = new String[wsobj.nameCount];
            codes = new short[wsobj.nameCount];
            offsets = new int[wsobj.commandCount];
            commandIds = new short[wsobj.commandCount];
            flags2 = new short[wsobj.commandCount];
            cumulative = new int[wsobj.commandCount];
            pageCount = wsobj.pageCount;
            flagsSet = new boolean[pageCount];

            for (int i = 0; i < pageCount; i++) {
                flagsSet[i] = false;
            }
            AppState.initClass();

            // Indexes 0 and 1 are written, so this needs at least two pages. It only applies to
            // the home URL.
            if (!AppState.skipHomeFlags && (pageCount > 1) &&
                    (getUrl().equals(AppState.homeUrl))) {
                AppState.initClass();
                flagsSet[0] = AppState.firstSectionFlag;
                AppState.initClass();
                flagsSet[1] = AppState.secondSectionFlag;
            }
            breaks = new int[pageCount];
            flags3 = new int[pageCount];
            // args needs at least nine slots, and both parameters are cut to short.
            args[7] = new Short((short) wsobj.firstParam);
            args[8] = new Short((short) wsobj.secondParam);
            // offset must be set before initCells, which places its first nine built-in styles
            // after the page's own styleCount styles.
            offset = wsobj.styleCount;
            initCells(wsobj.styleCount + 13);

            if (wsobj.styleCount > 0) {
                cursor2 = 0;
            } else {
                cursor2 = 13;
            }

            if (offsets.length > 0) {
                offsets[0] = buffer2.size();
            }
            lastKey = -1;
            scratch = new byte[1536];
            return true;
        } catch (OutOfMemoryError eom) {
            if (session != null) {
                session.onError(0, session2);
            }
            return false;
        }
    }

    private void initCells(int count) {
        sprites = new FontStyle[count];
        AppState.initClass();
        int color = AppState.defaultFontSize;
        sprites[0 + offset] = new FontStyle(64, 0, color, 0, 0);
        sprites[1 + offset] = new FontStyle(64, 1, color, 0, 0);
        AppState.initClass();
        sprites[2 + offset] =
                new FontStyle(64, 0, color, AppState.palette[47], 0);
        sprites[3 + offset] = new FontStyle(64, 1, color, 0, 0);
        sprites[4 + offset] = new FontStyle(64, 0, color, 8421504, 0);
        AppState.initClass();
        sprites[5 + offset] =
                new FontStyle(64, 0, color, AppState.palette[48], 0);
        sprites[6 + offset] =
                new FontStyle(64, 1, color, 16777215, 0);
        sprites[7 + offset] = new FontStyle(64, 0, color, 18858, 0);
        sprites[8 + offset] = new FontStyle(64, 1, color, 18858, 0);
        AppState.initClass();
        sprites[9] =
                new FontStyle(64, 0, color, AppState.palette[38], 0);
        AppState.initClass();
        sprites[10] =
                new FontStyle(64, 0, color, AppState.palette[37], 0);
        sprites[11] = new FontStyle(64, 1, color, 10485760, 0);
        sprites[12] = new FontStyle(64, 1, color, 32896, 0);
    }

    // Keeps asking the canvas to release memory until enough is free or it gives up
    public final void waitForMemory(int minSize) {
        AppState.collectGarbage();
        long mem = Runtime.getRuntime().freeMemory();
        boolean cont = true;

        // Stops once releaseMemory returns false, even if free memory is still below minSize.
        while (cont && (mem < minSize)) {
            cont = session.releaseMemory(session2, false);
            mem = Runtime.getRuntime().freeMemory();
        }
    }
}
