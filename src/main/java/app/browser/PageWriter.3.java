package app.browser;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public final class PageWriter extends OutputStream implements Runnable {
    public String label;
    public int cursor;
    public int bytesRead;
    public int bytesWritten;
    public boolean ready;
    boolean cancelled;
    boolean cancelled2;
    public boolean secure;
    public boolean connected2;
    public boolean changed;
    public boolean active;
    public boolean cached;
    public boolean ready2;
    public boolean closed2;
    public boolean aborted3;
    public static boolean sharedFlag;
    public boolean verbose;
    public static boolean verbose2;
    private AppController session;
    public BrowserPage session2;
    public boolean aborted4;
    private HttpConnection httpConnection;
    private StreamConnection connection;
    private static HttpConnection sharedConnection;
    private static DataInputStream input;
    private InputStream input2;
    private InflateStream cacheEntry;
    private int byteCount;
    private int height;
    public int bufferLength;
    public byte data[];
    public int offsets[];
    public short flags2[];
    public int positions[];
    public int sizes[];
    private int readPos;
    private int writePos;
    public short selectedIndex;
    private ByteArrayOutputStream buffer2;
    private int total;
    private int stack[];
    private int stackDepth;
    private short kind;
    private int limit;
    private short itemCount;
    private String names[];
    private short nameIds[];
    public int values[];
    private int valueCount;
    private byte scratch[];
    public Object args[];
    private String text;
    private int start;
    private int timeout;
    private long startTime;
    private short mode;
    public String basePath;
    public int colorDepth;
    public String lastMessage;
    public boolean active2;
    public boolean pending;
    public boolean compressed;
    private boolean drawn;
    public boolean initialized;
    private int offsetX;
    private int offsetY;
    private int extent;
    private int marks[];
    public Image image;
    public int phase;
    private int errorKind;
    private String caption;
    private int responseCode;
    public boolean isSuspended;
    private int attempts;
    public int state;

    /**
     * useCurrent selects the current entry's path, otherwise the previous entry's name. The result
     * is lowercased.
     */
    private static String getHostPrefix(boolean useCurrent) {
        String result;
        if (useCurrent) {
            Globals.initClass();
            result = Globals.currentEntry.path;
        } else {
            Globals.initClass();
            result = Globals.previousEntry.name;
        }
        String value = result;
        // null and ".." map to an empty string
        if (value == null || value.equals("..")) return "";
        return value.toLowerCase();
    }

    /**
     * Only sets the flag. The load stops at its next isAborted() check, which releases its
     * resources.
     */
    public final void abort() {
        aborted4 = true;
        setStatus(10);
    }

    public final String getUrl() {
        return (String)args[0];
    }

    public final String getOriginalUrl() {
        return (String)args[4];
    }

    public final String getCanonicalUrl() {
        // A non-empty server-reported name wins over the requested URL.
        return Globals.canonical(lastMessage != null && lastMessage.length() > 0 ? lastMessage : getUrl(), false);
    }

    public final String getPath() {
        return (String)args[3];
    }

    /**
     * A '/' is inserted only when neither side has one: "a/b" and "c" give "a/b/c", "a/" and "/c"
     * give "a//c". With a null base or path, base is returned alone.
     */
    public final String buildUrl(boolean withHash) {
        String base = getUrl();
        if (withHash && basePath != null && base != null) {
            base = base + "#" + basePath; // append pending fragment
        }
        String path = getPath();
        if (base != null && path != null) {
            if (!Globals.endsWith(base, '/') && !Globals.startsWith(path, '/')) {
                base = base + '/';
            }
            return base + path;
        }
        return base;
    }

    public final String getTitleWithProgress(boolean withProgress) {
        String title = (String)args[1];
        // Counts are added only when args[8] is a Short above 1 and a title exists, e.g. "News
        // (2/5)".
        if (withProgress && args[8] != null && ((Short)args[8]).shortValue() > 1 && args[1] != null) {
            // "Title (current/total)"; total is args[8] (a Short)
            return title + " (" + args[7] + "/" + args[8] + ")";
        }
        return title;
    }

    /**
     * The stream and connection references go into one queued task of kind 26 instead of being
     * handled on this thread. This can run several times per load, e.g. from abort checks in run's
     * finally.
     */
    public final void persistState() {
        ActionTask task = new ActionTask(26);
        task.queue.addElement(input2);
        task.queue.addElement(cacheEntry);
        task.queue.addElement(httpConnection);
        task.queue.addElement(connection);
        Globals.enqueue(task);
        scratch = null;
        // Leaving image mode shows message 505 once.
        if (imageMode) {
            imageMode = false;
            session.showMessage(null, Globals.string(505), null, 0);
        }
        session2.lastActionTime = -1L;
    }

    /**
     * input and sharedConnection are static and shared by every PageWriter.
     */
    public static void releaseStatics() {
        initClass();
        Globals.closeQuietly(input);
        Globals.closeQuietly(sharedConnection);
        input = null;
        sharedConnection = null;
    }

    // When the load was aborted, releases its resources and returns true.
    private boolean isAborted() {
        if (aborted4) {
            persistState();
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for a non-reserved URL while a non-empty session id is present.
     */
    public final boolean hasPendingData() {
        if (!isReservedUrl()) {
            Globals.initClass();
            if (Globals.sessionId != null) {
                Globals.initClass();
                if (Globals.sessionId.length() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // True for empty or se:/sk: URLs, when active2 is set or when lastMessage is empty.
    public final boolean isReservedUrl() {
        String url = Globals.normalize(getUrl());
        String original = Globals.normalize(getOriginalUrl());
        if (!active2 && !Globals.isEmpty(lastMessage) && !Globals.isEmpty(url) && !url.startsWith("se:") && !url.startsWith("sk:") && !original.startsWith("se:") && !original.startsWith("sk:")) {
            return false;
        }
        return true;
    }

    // State 3 reports 100, state 6 the byte count, anything else 0.
    public final int getProgressPercent() {
        if (colorDepth == 3) return 100;
        if (colorDepth == 6) return byteCount;
        return 0;
    }

    // State 3 reports timeout, state 6 the bytes decoded so far by cacheEntry, anything else 0.
    public final int getProgressBytes() {
        if (colorDepth == 3) return timeout;
        if (colorDepth == 6 && cacheEntry != null) return cacheEntry.totalBytes;
        return 0;
    }

    // Page-loader worker thread: builds a local reload prompt page or opens the
    // connection, processes the response and reports failures.
    public final void run() {
        try {
            if (isAborted()) {
                return;
            }
            String pageUrl = getUrl();
            Globals.initClass();
            // With no session id, an imageMode load is abandoned. Any other load continues in
            // phase 2.
            checkSession: {
                if (Globals.sessionId != null) {
                    Globals.initClass();
                    if (Globals.sessionId.length() != 0) {
                        break checkSession;
                    }
                }
                if (imageMode) {
                    abort();
                    return;
                }
                phase = 2;
            }
            closed2 = true;
            try {
                Globals.initClass();
                Globals.blocked = false;
                TagReader reader;
                // A reload with verbose2 and a non-empty URL builds a local prompt page holding
                // the canonical URL instead of opening a connection. Anchor, scroll and focus
                // markers are set to -1.
                if (session2.reloading && verbose2 && !Globals.isEmpty(pageUrl)) {
                    finished = false;
                    session2.anchorLine = -1;
                    session2.scrollOffset = -1;
                    session2.focusIndex = -1;
                    session2.focusLine = -1;
                    String canonicalUrl = Globals.canonical(buildUrl(false), false);
                    ready = true;
                    writeKeyValue(Globals.string(372), null);
                    initCells(13);
                    Globals.initClass();
                    writeIndex(Globals.keyCodes[7]);
                    writeLabel(Globals.string(372), 6);
                    writeByte(66);
                    writeIndex(15132390);
                    writeLabel(Globals.string(373), 3);
                    writeByte(66);
                    writeEntryWithType(canonicalUrl, canonicalUrl, 8);
                    reader = finishPage();
                } else {
                    finished = true;
                    Globals.initClass();
                    boolean useProxy = Globals.proxyEnabled;
                    Globals.initClass();
                    reader = openConnection(pageUrl, useProxy, true, Globals.proxyUrl);
                }
                // Cleared on both paths so that only one load treats itself as a reload.
                session2.reloading = false;
                // A missing reader goes to the outer catch, where errorKind selects the message.
                if (reader == null) {
                    throw new Exception();
                }
                processResponse(reader, false, false);
                Globals.initClass();
                // Vibrates only for a completed, visible load. vibrateArmed is cleared either way.
                if (Globals.vibrateEnabled && vibrateArmed && !aborted4 && !imageMode && !done) {
                    session.display.vibrate(500);
                    Globals.vibrateDone();
                }
                vibrateArmed = false;
            } catch (OutOfMemoryError e) {
                setStatus(9);
                if (!imageMode && session != null) {
                    session.notifyProgress(1, session2);
                }
                abort();
                persistState();
                Globals.releaseMemory();
                session.repaint();
            }
        } catch (Throwable ex) {
            if (imageMode) {
                isNetworkError = ex instanceof SecurityException;
                // 302400000 ms is 84 hours. A SecurityException marks the failure as a network
                // error.
                long past = System.currentTimeMillis() - 302400000L;
                Globals.initClass();
                Globals.lastSeen = past;
            }
            String errMsg = formatError(ex.getMessage());
            // Capacity is twice the message length, since a prefix is added in front.
            StringBuffer message = new StringBuffer(errMsg.length() << 1);
            switch (errorKind) {
                case 1:
                    session.showError(Globals.string(39));
                    break;

                case 2:
                    session.showError(message.append(Globals.string(68)).append(' ').append(errMsg).toString());
                    break;

                case 15:
                    session.showError(message.append(Globals.string(69)).append(' ').append(errMsg).toString());
                    break;

                // Kinds 0 and 8 show no error.
                case 0:
                case 8:
                    break;

                case 6:
                    session.showError(Globals.prefix(109, message.append(Globals.string(37)).append(" > ").append(Globals.string(36)).append(" > ").append(Globals.string(63)).append(' ').toString()) + errMsg);
                    break;

                default:
                    session.showError(message.append(Globals.string(66)).append(" c:").append(errMsg).toString());
                    break;
            }
            abort();
            message.setLength(0);
            Globals.initClass();
            // After a failure the saved proxy replaces the current one before state is saved.
            if (Globals.restoreProxy) {
                Globals.initClass();
                String savedProxy = Globals.savedProxy;
                Globals.initClass();
                Globals.proxyUrl = savedProxy;
            }
            Globals.saveState();
            return;
        } finally {
            session2.lastActionTime = -1L;
            closed2 = false;
            if (isAborted()) {
                setStatus(10);
            }
            session2.busy = false;
            done = false;
        }
    }

    public final String formatError(String msg) {
        // With no proxy URL, or an empty one, only "no url proxy" is returned. Otherwise caption
        // must not be null. msg is included only when caption is empty.
        Globals.initClass();
        if (Globals.proxyUrl == null) {
            return "no url proxy";
        } else {
            Globals.initClass();
            if (Globals.proxyUrl.length() > 0) {
                StringBuffer buffer = (new StringBuffer("(msg: ")).append((caption.length() > 0) ? "" : msg).append(" ex=").append(caption).append(" cd=").append(errorKind).append(" resp=").append(responseCode).append(" host=");
                Globals.initClass();
                return buffer.append(Globals.hostOf(Globals.proxyUrl)).append("). ").toString();
            } else {
                return "no url proxy";
            }
        }
    }

    // Skips tags until a header tag arrives, then reads the page header and the body tags
    // (title, key updates, refresh requests and content), and finally fills pending input fields.
    public final void processResponse(TagReader reader, boolean fromCache, boolean recursive) {
        // Only the outermost call records whether the content came from cache, so nested calls
        // keep the caller's active2.
        if (!recursive) {
            active2 = fromCache;
        }
        boolean compressedBody = false;
        try {
            if (reader == null) {
                abort();
                return;
            }
            boolean headersDone = false;
            // The loop first skips tags until one of '1', '2' or '3' sets headersDone. A '0' tag
            // before that stores reader.level as timeout. The loop also stops once isAborted()
            // reports an abort.
            do {
                if (headersDone) {
                    // Fixed header layout in stream order. The unnamed reads skip fields, so
                    // removing any of them shifts every later field.
                    reader.flagBits = reader.input.readInt();
                    reader.depth = reader.input.readUnsignedShort();
                    reader.input.readUnsignedShort();
                    reader.mark = reader.input.readUnsignedShort();
                    reader.gap = reader.input.readUnsignedShort();
                    reader.input.readUnsignedShort();
                    reader.input.readInt();
                    reader.startIndex = reader.input.readUnsignedShort();
                    reader.level = reader.input.readUnsignedShort();
                    reader.extra = reader.input.readUnsignedShort();
                    reader.input.readUnsignedShort();
                    reader.blockSize = reader.input.readUnsignedShort();
                    // The fields from here on are present only from a given reader.format: limit
                    // above 4, tag above 5, intValue above 12 (65535 otherwise) and textLength
                    // above 19 (0 otherwise). The name string always comes last.
                    if (reader.format > 4) {
                        reader.limit = reader.input.readUnsignedShort();
                    }
                    if (reader.format > 5) {
                        reader.tag = reader.input.readByte();
                    }
                    if (reader.format > 12) {
                        reader.intValue = reader.input.readUnsignedShort();
                    } else {
                        reader.intValue = 65535;
                    }
                    if (reader.format > 19) {
                        reader.textLength = reader.input.readUnsignedShort();
                    } else {
                        reader.textLength = 0;
                    }
                    reader.name = reader.input.readUTF();
                    if (aborted3 && reader.name != null && reader.name.length() > 0) {
                        String url = reader.name;
                        args[0] = url;
                    }
                    if (!ready2) {
                        setStatus(5);
                    }
                    if (reader.intValue == 0) {
                        initialized = false;
                    }
                    if (!imageMode) {
                        lastMessage = reader.name;
                    }
                    setTag(lastMessage);
                    byteCount = reader.dataOffset;
                    if (!active2 && !ready) {
                        // Without ready2, twice flagBits is requested, e.g. 4000 for flagBits
                        // 2000.
                        waitForMemory(!ready2 ? reader.flagBits << 1 : reader.flagBits);
                        height = reader.flagBits;
                    }
                    if (!active2 && !ready2) {
                        setStatus(6);
                    }
                    boolean initSuccess = false;
                    // Up to four init attempts (retry 0 to 3), with reset() and a progress notice
                    // between them. If all four fail, the load is treated as out of memory.
                    for (int retry = 0; retry <= 3; retry++) {
                        if (initSuccess = init(reader)) {
                            break;
                        }
                        reset();
                        if (session != null) {
                            session.notifyProgress(retry, session2);
                        }
                    }

                    if (!initSuccess) {
                        throw new OutOfMemoryError();
                    }
                    if (!ready2) {
                        session.notifyPageReady(session2);
                        startTime = System.currentTimeMillis();
                    }
                    if (!compressed && !drawn && !isSuspended) {
                        initHeader(reader);
                    }
                    while (true) {
                        readBody: {
                            if (reader.compressed) {
                                TagReader child;
                                try {
                                    child = reader.next();
                                    if (isAborted()) {
                                        // This unlabeled break leaves the while loop, not
                                        // readBody, so an aborted load skips page finishing and
                                        // the '1'/'2'/'3' handling and exits the do loop.
                                        break;
                                    }
                                } catch (Exception e) {
                                    if (!ready2) {
                                        Globals.saveState();
                                        if (aborted4) {
                                            session.showError(Globals.string(40));
                                        } else if (e instanceof EOFException) {
                                            session.showError(Globals.string(41));
                                        } else if (!aborted3) {
                                            session.showError(Globals.string(42));
                                        }
                                    }
                                    // A read failure ends the body but still finishes the page
                                    // with what was read. The error is shown only before ready2:
                                    // string 40 if aborted, 41 on end of stream, 42 otherwise
                                    // unless aborted3.
                                    break readBody;
                                } catch (OutOfMemoryError e) {
                                    setStatus(9);
                                    // Out of memory while reading a child only sets status 9 and
                                    // tries the next child.
                                    continue;
                                }
                                if (child.hasChildren && child.tagType == 'T') {
                                    String title = new String(child.textData, 0, child.textLength);
                                    args[1] = title;
                                    Globals.initClass();
                                    if (Globals.showTitle && session.currentPage == session2) {
                                        session.setTitle(title);
                                    }
                                    continue;
                                }
                                if (child.tagType == 'n') {
                                    // Record layout: UTF url, one level byte, an unsigned-short
                                    // length, then that many bytes. A merge result of -1 leaves
                                    // lastName and lastTag unchanged, and any read error also sets
                                    // hashA to -1.
                                    DataInput input = child.input;
                                    try {
                                        String url = input.readUTF();
                                        byte level = input.readByte();
                                        byte hash[] = new byte[input.readUnsignedShort()];
                                        input.readFully(hash, 0, hash.length);
                                        Globals.initClass();
                                        int newHash = Globals.merge(Globals.hashA, hash, hash.length);
                                        Globals.initClass();
                                        Globals.hashA = newHash;
                                        if (newHash != -1) {
                                            Globals.initClass();
                                            Globals.lastName = url;
                                            Globals.initClass();
                                            Globals.lastTag = level;
                                            Globals.saveState();
                                            session.refreshView();
                                            session.repaint();
                                            session.syncView();
                                        }
                                    } catch (Throwable t) {
                                        Globals.initClass();
                                        Globals.hashA = -1;
                                    }
                                } else
                                if (child.tagType == 'w') {
                                    // Record layout: UTF url, a level byte, then two
                                    // length-prefixed byte blocks merged into hashB and hashC. The
                                    // first buffer is reused for the second block when it is large
                                    // enough. Either result being -1 goes to the catch, which sets
                                    // pendingReset and both hashes to -1.
                                    DataInput input = child.input;

                                    try {
                                        String url = input.readUTF();
                                        byte level = input.readByte();
                                        byte data[] = new byte[input.readUnsignedShort()];
                                        input.readFully(data, 0, data.length);
                                        Globals.initClass();
                                        int hashA2 = Globals.merge(Globals.hashB, data, data.length);
                                        Globals.initClass();
                                        Globals.hashB = hashA2;
                                        int dataLen2 = input.readUnsignedShort();
                                        if (dataLen2 > data.length) {
                                            data = new byte[dataLen2];
                                        }
                                        input.readFully(data, 0, dataLen2);
                                        Globals.initClass();
                                        int hashB3 = Globals.merge(Globals.hashC, data, dataLen2);
                                        Globals.initClass();
                                        Globals.hashC = hashB3;
                                        Globals.initClass();
                                        Globals.initClass();
                                        if (hashB3 == -1 || Globals.hashB == -1) {
                                            throw new Exception();
                                        }
                                        Globals.initClass();
                                        Globals.lastLabel = url;
                                        Globals.initClass();
                                        Globals.lastTag2 = level;
                                        Globals.saveState();
                                        Globals.initClass();
                                        Globals.pendingReset = false;
                                        Globals.initClass();
                                        Globals.images[0] = null;
                                    } catch (Throwable t) {
                                        Globals.initClass();
                                        Globals.pendingReset = true;
                                        Globals.initClass();
                                        Globals.hashC = -1;
                                        Globals.initClass();
                                        Globals.hashB = -1;
                                    }
                                } else
                                if (child.tagType == '~') {
                                    // Goes back without adding a history entry.
                                    session.needsRefresh = true;
                                    session2.skipHistoryPush = true;
                                    session2.navigateBack(false);
                                } else
                                if (child.tagType != '-') {
                                    try {
                                        writeCommand(child);
                                    } catch (OutOfMemoryError e) {
                                        if (session != null) {
                                            session.notifyProgress(0, session2);
                                        }
                                        setStatus(9);
                                        break readBody;
                                    }

                                    // After more than 500 ms of writing, and only for a
                                    // non-cached, non-cancelled load, the thread sleeps 30 ms and
                                    // calls finish(), so partial content gets shown.
                                    if (System.currentTimeMillis() - startTime > 500L && !active2 && !cancelled) {
                                        Thread.sleep(30L);
                                        finish();
                                        startTime = System.currentTimeMillis();
                                    }
                                }
                                continue;
                            }
                        }
                        if (!compressed) {
                            initHeader(reader);
                        }
                        finish();
                        // Records the end offset of the selected entry from the bytes written so
                        // far.
                        offsets[selectedIndex + 1] = buffer2.size();
                        buffer2 = null;
                        int currentHash = Globals.hashOf(getUrl());
                        Globals.initClass();
                        // && binds tighter than ||, so a hash of 98 matches even when every stored
                        // input is empty.
                        if (Globals.inputOne.length() > 0 && currentHash == 26189 || Globals.inputTwo.length() > 0 && currentHash == 61441 || Globals.inputThree.length() > 0 && currentHash == 97 || currentHash == 98 || Globals.inputFour.length() > 0 && currentHash == 53265 || Globals.inputFive.length() > 0 && currentHash == 53269) {
                            PageWriter page = session2.currentPage;
                            String target;
                            // The stored input is picked by cancelled, cancelled2, changed and
                            // secure, in that order, with inputFour as the fallback. A trailing
                            // '/' is dropped from inputThree and inputFour.
                            if (cancelled) {
                                Globals.initClass();
                                target = Globals.inputOne;
                            } else if (cancelled2) {
                                Globals.initClass();
                                target = Globals.inputTwo;
                            } else if (changed) {
                                Globals.initClass();
                                target = Globals.inputFive;
                            } else if (secure) {
                                Globals.initClass();
                                if (Globals.endsWith(Globals.inputThree, '/')) {
                                    Globals.initClass();
                                    target = Globals.inputThree.substring(0, Globals.inputThree.length() - 1);
                                } else {
                                    Globals.initClass();
                                    target = Globals.inputThree;
                                }
                            } else {
                                Globals.initClass();
                                if (Globals.endsWith(Globals.inputFour, '/')) {
                                    Globals.initClass();
                                    target = Globals.inputFour.substring(0, Globals.inputFour.length() - 1);
                                } else {
                                    Globals.initClass();
                                    target = Globals.inputFour;
                                }
                            }
                            page.loadElement(target, 0, true, true);
                            session2.scrollBy(0, session2.viewHeight >> 1, true);
                            // The input cleared afterwards is chosen by its own flag order, which
                            // includes connected2 and the 53269 hash.
                            if (cancelled) {
                                Globals.initClass();
                                Globals.inputOne = "";
                            } else if (secure) {
                                Globals.initClass();
                                Globals.inputThree = "";
                            } else if (connected2) {
                                Globals.initClass();
                                Globals.inputFour = "";
                            } else if (cancelled2) {
                                Globals.initClass();
                                Globals.inputTwo = "";
                            } else if (currentHash == 53269) {
                                Globals.initClass();
                                Globals.inputFive = "";
                            }
                            session.currentPage.needsLayout = true;
                            session.repaint();
                        }
                        // A page no taller than the view is reset to the top.
                        if (session2.currentPage.bufferLength <= session2.viewHeight) {
                            session2.scrollOffset = 0;
                        }
                        if (!imageMode && !cached) {
                            setStatus(8);
                            if (!active2) {
                                AppController.initClass();
                                if (!AppController.fullScreen) {
                                    Globals.initClass();
                                    if (Globals.imagesEnabled) {
                                        label = getTitleWithProgress(true);
                                    }
                                } else {
                                    label = getTitleWithProgress(true);
                                }
                                if (!aborted3) {
                                    AppController.initClass();
                                    AppController.refreshNeeded = true;
                                }
                            }
                        }
                        break;
                    }
                    break;
                }
                switch (reader.next().tagType) {
                    default:
                        break;

                    case 48: // '0'
                        timeout = reader.level;
                        break;

                    case 49: // '1'
                    case 50: // '2'
                    case 51: // '3'
                        headersDone = true;
                        break;
                }
            } while (!isAborted());
            // Once the server reports a name, args[4] keeps the requested URL, args[0] takes the
            // reported one and args[3] is cleared, so buildUrl no longer appends the old path.
            if (lastMessage != null && lastMessage.length() > 0) {
                args[4] = args[0];
                args[0] = lastMessage;
                args[3] = null;
            }
            // Set only when the tag loop finished without throwing. The imageMode cleanup in
            // finally depends on it.
            compressedBody = true;
            if (aborted4) {
                return;
            }
            if (session2 != null) {
                session2.onPageShown();
            }
            return;
        } catch (Throwable ex2) {
            // Out of memory is passed on after releaseMemory, so run() reports it as status 9
            // instead of showing an error dialog.
            if (ex2 instanceof OutOfMemoryError) {
                Globals.releaseMemory();
                throw (OutOfMemoryError) ex2;
            }
            if (!recursive) {
                if (imageMode) {
                    return;
                }
                session.showError(new StringBuffer(Globals.string(66)).append(" b:").append(ex2).toString());
                // An IOException whose message mentions SymbianOS releases resources and reruns
                // the whole load on this thread.
                if (ex2 instanceof IOException && ex2.getMessage() != null && ex2.getMessage().indexOf("SymbianOS") != -1) {
                    persistState();
                    run();
                }
            }
        } finally {
            // Only the outermost call (recursive false) does the final cleanup and persistState. A
            // recursive call instead ends the page and closes cacheEntry.
            if (!recursive) {
                if (imageMode) {
                    Globals.initClass();
                    isNetworkError = Globals.offline;
                    abort();
                    Globals.initClass();
                    // In imageMode, a completed body while online stamps lastSeen with now and
                    // then flushes and clears. When aborted2 is false, the next check sets
                    // lastSeen 302400000 ms (84 hours) back, and that later assignment wins.
                    if (!Globals.offline && compressedBody) {
                        long now = System.currentTimeMillis();
                        Globals.initClass();
                        Globals.lastSeen = now;
                        Globals.flushAll();
                        Globals.clearAll();
                    }
                    Globals.initClass();
                    if (!Globals.offline && !aborted2) {
                        long past = System.currentTimeMillis() - 302400000L;
                        Globals.initClass();
                        Globals.lastSeen = past;
                    }
                } else if (done) {
                    abort();
                    // A PagedTextBox on screen with pageBase 1 is emptied unless finished2 is set,
                    // and finished2 is reset for the next load.
                    if (!finished2 && session.display.getCurrent() instanceof PagedTextBox && ((PagedTextBox)session.display.getCurrent()).pageBase == 1) {
                        ((PagedTextBox)session.display.getCurrent()).setText("");
                    }
                    finished2 = false;
                }
                persistState();
            } else {
                session.endPage(true, session2);
                Globals.closeQuietly(cacheEntry);
            }
            session.updateMenus();
        }
    }

    public static boolean isNetworkError;
    private boolean aborted2;
    public boolean imageMode;
    private boolean finished;
    public boolean done;
    private boolean finished2;
    private boolean vibrateArmed;
    public static int cacheKey;
    public int bytesSent;
}
