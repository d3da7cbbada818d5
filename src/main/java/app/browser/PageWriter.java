package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * An OutputStream that is also Runnable. The constructor records the page, url, host and extra
 * values, and the private helpers refresh menu entries from the file or folder selected in
 * MainScreen.
 */
public final class PageWriter extends OutputStream implements Runnable {

    public ByteArrayOutputStream buffer;
    public String label;
    public int cursor;
    public int bytesRead;
    public int bytesWritten;
    public boolean ready;
    private boolean closed;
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
    public static boolean debugMode;
    public boolean verbose;
    public static boolean verbose2;
    private AppController session;
    public BrowserPage page;
    public boolean aborted4;
    private HttpConnection httpConnection;
    private StreamConnection connection;
    private static HttpConnection sharedConnection;
    private static DataInputStream input;
    private InputStream input2;
    private DataOutputStream output;
    private InflateStream cacheEntry;
    private int byteCount;
    private int height;
    public int bufferLength;
    public byte[] data;
    public int[] offsets;
    public short[] commandIds;
    public short[] flags2;
    public int[] cumulative;
    private boolean[] flagsSet;
    public int[] breaks;
    private int[] flags3;
    private int pageCount;
    private int colCount;
    public short selectedIndex;
    private ByteArrayOutputStream buffer2;
    private int imageCount;
    public Image[] images;
    private int[] bufferInts;
    public FontStyle[] sprites;
    private int cursor2;
    private int lastFrame2;
    private FontStyle currentCell;
    private boolean flushed;
    private short lastKey;
    private int cursorX;
    private int alignment;
    private short checksum;
    private String[] names;
    private short[] codes;
    public int[] widths;
    public int buffer4[];
    public short buffer5[];
    public short anchorIds[];
    public FormField[] items;
    private int cursor3;
    private byte[] scratch;
    public Object[] args;
    private String title;
    private int currentColor;
    private int attempts;
    public int imageIndex2;
    public boolean initialized;
    private int timeout;
    private long startTime;
    public boolean flushed2;
    private short anchorIndex;
    private short linkIndex;
    public int frameCount;
    private int lastFrame;
    public String basePath;
    public boolean hasError;
    public int clientLevel;
    public int fontSize;
    public int colorDepth;
    public String lastMessage;
    public boolean indexed;
    public boolean active2;
    public boolean dirty;
    public boolean caseFold;
    public boolean compressed;
    private boolean drawn;
    public boolean focused;
    public boolean enabled;
    public SoftButton activePanel;
    public SoftButton commandRight;
    public boolean flipped;
    public boolean mirrored;
    public byte commandType;
    public String host;
    private int baseLine;
    public int longestLine;
    private int mode;
    private FormField currentItem;
    public boolean enabledOption;
    private int flags;
    private int[] history;
    public Image icon;
    public Image banner;
    private byte encoding;
    private int offset;
    public int phase;
    private int errorKind;
    private String caption;
    private int responseCode;
    public boolean isSuspended;
    private int imageIndex;
    private boolean initialized2;
    private String attributes;
    private Vector items2;
    public int checksum2;
    public static boolean isNetworkError;
    private String message;
    private byte[] buffer3;
    private boolean connected;
    private short angle;
    private boolean aborted2;
    public boolean imageMode;
    private boolean finished;
    public static boolean pending;
    public static boolean busy;
    public boolean aborted;
    public boolean done;
    private boolean finished2;
    public String contentType;
    public String lastTag;
    public String encoding2;
    private boolean reloading;
    public static int cacheKey;
    public static String defaultUrl;
    public static String[] cachedNames;
    public int hourOffset;
    public int bytesSent;
    public static int state;
    public static Thread thread;

    public PageWriter(AppController session, BrowserPage page, String url, String host, String extra, boolean logging) {
        initClass();
        label = "";
        ready = false;
        closed = false;
        cancelled = false;
        cancelled2 = false;
        message = "";
        buffer3 = null;
        connected = false;
        aborted2 = false;
        hourOffset = -1;
        bytesSent = -1;
        // buffer is created only when logging is on and findIndex returns -1 for the url.
        // Otherwise it stays null, so readers must check for null.
        if (logging && MainScreen.findIndex(url) == -1) {
            this.buffer = new ByteArrayOutputStream();
        }
        this.closed2 = false;
        this.cached = false;
        this.ready2 = false;
        this.aborted3 = false;
        this.bytesWritten = -1;
        this.ready = false;
        this.data = null;
        this.cursor2 = 0;
        this.lastFrame2 = -1;
        this.flushed = false;
        this.lastKey = -1;
        this.alignment = 0;
        // Nine slots, but the constructor fills only slot 0 (url) and slot 3 (extra). The other
        // slots start as null.
        this.args = new Object[9];
        this.timeout = 0;
        this.lastFrame = -1;
        this.colorDepth = 0;
        this.dirty = false;
        this.caseFold = false;
        this.compressed = false;
        this.drawn = false;
        this.focused = false;
        this.enabled = false;
        this.flipped = false;
        this.mirrored = false;
        this.commandType = (byte) 0;
        this.mode = 0;
        this.flags = -1;
        this.history = new int[20];
        this.icon = null;
        this.errorKind = 0;
        this.caption = "";
        this.attributes = null;
        this.items2 = null;
        // initCells(13) runs only when logging is on.
        if (logging) {
            initCells(13);
        }
        this.session = session;
        this.page = page;
        this.imageIndex = 0;
        this.aborted4 = false;
        this.input2 = null;
        this.host = host;
        this.initialized = true;
        this.args[0] = url;
        this.args[3] = extra;
        int viewWidth = (page.viewWidth - page.leftInset) - page.rightInset;
        MainScreen.initClass();
        // baseLine is the inner view width minus MainScreen.reservedWidth. For example, 240 - 4 -
        // 4 - 16 = 216. It is not clamped, so it goes negative when the reserved width exceeds the
        // inner width.
        this.baseLine = viewWidth - MainScreen.reservedWidth;
    }

    // Updates the menu entries that depend on the selected file's name
    private void applyFileRules() {
        MainScreen.initClass();
        // The whole name is lowercased, not just its extension. This makes the type checks
        // case-insensitive, and endsWith tests the full name.
        String extension = MainScreen.currentFile.name.toLowerCase();
        boolean isPage = StringUtils.isPage(extension);
        writeMenuItem(26163, 330, !isPage);
        writeMenuItem(26164, 331, !isPage);
        writeMenuItem(26165, 332, !isPage);
        writeShortValue();
        // && binds tighter than ||. The value is true for a non-page, or for a name that is none
        // of archive, image or media.
        writeMenuItem(26167, 334, !isPage || !StringUtils.isArchive(extension) && !StringUtils.isImageFile(extension) && !StringUtils.isMediaFile(extension));
        // Same grouping: the value is true for a non-page, or for a name ending in neither ".oms"
        // nor ".omc".
        writeMenuItem(26168, 335, !isPage || !extension.endsWith(".oms") && !extension.endsWith(".omc"));
        MainScreen.initClass();
        // On deviceType 4, entry 25202 is not written and keeps its previous state.
        if (MainScreen.deviceType != 4) {
            writeMenuItem(25202, 336, !isPage);
        }
    }

    // Updates the menu entries for a row; -1 means no row is selected
    private void applyRowFlags(int flags) {
        writeMenuItem(61453, 514, flags == -1);
        MainScreen.initClass();
        // currentFolder is dereferenced without a null check here, so it must be set before this
        // runs.
        writeMenuItem(61445, 493, !MainScreen.currentFolder.isDirectory());
        writeShortValue();
        // Entry 61449 always gets false, whatever the row flags are.
        writeMenuItem(61449, 143, false);
        writeMenuItem(61450, 16, flags == -1);
        writeMenuItem(61451, 15, flags == -1);
    }

    // Updates the menu entries for the current folder or the current file
    private void applyMenuState(boolean isFolder) {
        String selectedFile;
        if (isFolder) {
            MainScreen.initClass();
            selectedFile = MainScreen.currentFolder.path;
        } else {
            MainScreen.initClass();
            selectedFile = MainScreen.currentFile.name;
        }
        String path = selectedFile;
        // A null name is checked as "". Otherwise the lowercased name is passed to isBlank.
        boolean isBlank = StringUtils.isBlank(selectedFile == null ? "" : path.toLowerCase());
        boolean disableActions = false;
        // A blank name leaves actionsDisabled false. Entries 24885 and 293 take !isBlank instead,
        // so they get true exactly when a name is present.
        if (!isBlank) {
            if (isFolder) {
                MainScreen.initClass();
                if (MainScreen.currentFolder.writable) {
                    disableActions = false;
                } else {
                    disableActions = true;
                }
            } else {
                MainScreen.initClass();
                if (MainScreen.currentFile.locked) {
                    disableActions = false;
                } else {
                    disableActions = true;
                }
            }
        }
        boolean actionsDisabled = disableActions;
        // Folders write entry 61442 and files write entry 24880, so only one of the two changes
        // per call.
        if (isFolder) {
            boolean renameDeleteDisabled;
            if (!actionsDisabled) {
                MainScreen.initClass();
                if (!MainScreen.canModify) {
                    renameDeleteDisabled = false;
                } else {
                    renameDeleteDisabled = true;
                }
            } else {
                renameDeleteDisabled = true;
            }
            writeMenuItem(61442, 171, renameDeleteDisabled);
        } else {
            writeMenuItem(24880, 184, actionsDisabled);
        }
        if (!isFolder) {
            MainScreen.initClass();
            writeMenuItem(24881, 173, MainScreen.deviceType == 4 || actionsDisabled);
        }
        // When offline, entries 24882, 24883 and 293 are not written and keep their previous
        // state.
        if (!this.session.offline) {
            boolean downloadDisabledCheck;
            // For a folder, the value is false only when currentFolder is a directory with a
            // non-null selectedItem.
            if (isFolder) {
                MainScreen.initClass();
                if (MainScreen.currentFolder.isDirectory()) {
                    MainScreen.initClass();
                    if (MainScreen.currentFolder.selectedItem != null) {
                        downloadDisabledCheck = false;
                    } else {
                        downloadDisabledCheck = true;
                    }
                } else {
                    downloadDisabledCheck = true;
                }
            } else {
                MainScreen.initClass();
                // For a file, the value is true only on deviceType 1.
                downloadDisabledCheck = MainScreen.deviceType == 1;
            }
            writeMenuItem(24882, 183, downloadDisabledCheck);
        }
        if (!isFolder && !this.session.offline) {
            writeMenuItem(24883, 304, false);
        }
        writeMenuItem(24884, 15, actionsDisabled);
        writeMenuItem(24885, 306, !isBlank);
        writeMenuItem(24887, 257, actionsDisabled);
        if (!isFolder) {
            if (!this.session.offline) {
                writeShortValue();
                writeMenuItem(293, 554, !isBlank);
            }
            MainScreen.initClass();
            // This null check guards the isDirectory call. Entry 61443 is written only for a
            // non-null directory.
            if (MainScreen.currentFolder != null) {
                MainScreen.initClass();
                if (MainScreen.currentFolder.isDirectory()) {
                    writeShortValue();
                    boolean downloadDisabledCheck2;
                    // Uses the same combination of actionsDisabled and canModify as the folder
                    // branch that writes entry 61442.
                    if (!actionsDisabled) {
                        MainScreen.initClass();
                        if (!MainScreen.canModify) {
                            downloadDisabledCheck2 = false;
                        } else {
                            downloadDisabledCheck2 = true;
                        }
                    } else {
                        downloadDisabledCheck2 = true;
                    }
                    writeMenuItem(61443, 492, downloadDisabledCheck2);
                }
            }
        }
    }
}
